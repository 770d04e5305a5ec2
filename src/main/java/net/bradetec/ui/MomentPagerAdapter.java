/*
 * Supplies one PaginateMomentEventsListFragment for each entry in the activity's moments list,
 * built from the page position and the activity's selectionMode.
 */
package net.bradetec.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class MomentPagerAdapter extends PerformanceFragmentPagerAdapter {

    final PaginateMomentEventsListActivity activity;

    public MomentPagerAdapter(PaginateMomentEventsListActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.moments.size();
    }

    @Override
    public Fragment getItem(int position) {

        // Fragments for other pages are not activated here. Only the one whose position matches
        // activity.currentIndex is.
        PaginateMomentEventsListFragment fragment = PaginateMomentEventsListFragment.newInstance(position, activity.selectionMode);

        if (activity.currentIndex == position) {
            // the fragment of the current page
            fragment.activate();
        }

        return fragment;
    }
}
