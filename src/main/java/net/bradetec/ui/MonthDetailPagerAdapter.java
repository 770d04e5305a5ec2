/*
 * Supplies one month-list page per stat entry in MomentStore, creating a fresh fragment for each
 * position and activating the one at the activity's current position. When the primary page
 * changes and the activity has flagged needsRefresh, the new page is selected and activated, and
 * its date is shown in the activity header.
 */
package net.bradetec.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.StatInfo;
import net.bradetec.util.DateFormatter;

class MonthDetailPagerAdapter extends PerformanceFragmentPagerAdapter {
    final StatMonthDetailActivity activity;

    public MonthDetailPagerAdapter(StatMonthDetailActivity activity, FragmentManager fGM) {
        super(fGM);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return MomentStore.getInstance().getStatInfoCount();
    }

    @Override
    public Fragment getItem(int position) {
        PaginateMonthEventsListFragment fragment = PaginateMonthEventsListFragment.newInstance(position, activity.selectionMode);
        if (position == activity.currentPosition) {
            fragment.activate();
        }
        return fragment;
    }

    @Override
    protected void onPrimaryFragmentChanged(int position, Fragment fragment) {
        if (fragment != null && fragment instanceof PaginateMonthEventsListFragment && activity.needsRefresh) {
            // The flag is cleared first, so later primary-page callbacks do nothing until the
            // activity sets it again.
            activity.needsRefresh = false;
            PaginateMonthEventsListFragment f = (PaginateMonthEventsListFragment) fragment;
            f.onPageSelected(activity.selectionMode);

            f.activate();

            StatInfo statInfo = ((PaginateMonthEventsListFragment) fragment).getStatInfo();
            if (statInfo != null) {
                activity.setDateAndLocation(DateFormatter.format(statInfo.time), "");
            }
        }
    }
}
