/*
 * Supplies one PaginationEventsListFragment page for each entry in the activity's moments list,
 * reading the activity's fields on every call rather than caching them.
 */
package net.bradetec.ui.sharepix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.bradetec.ui.PerformanceFragmentPagerAdapter;

class SharepixPagerAdapter extends PerformanceFragmentPagerAdapter {

	final SharepixMomentActivity activity;

	public SharepixPagerAdapter(SharepixMomentActivity activity, FragmentManager fm) {
		super(fm);

		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.moments.size();
	}

	@Override
	public Fragment getItem(int position) {
		PaginationEventsListFragment f = PaginationEventsListFragment.newInstance(position, activity.selectionMode);
		// Only the page at the activity's current index is activated at creation; all other pages
		// start inactive.
		if (activity.currentIndex == position) {
			f.activate();
		}
		return f;
	}
}
