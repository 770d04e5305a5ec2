/*
 * Reports whether a ViewPager can move to another page from its current item.
 */
package net.bradetec.ui.slidemenu;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

class ViewPagerScrollChecker implements ScrollChecker {

	@Override
	public boolean canScroll(View v, int direction) {
		ViewPager vp = (ViewPager) v;
		PagerAdapter adapter = vp.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		int currentItem = vp.getCurrentItem();
		// Negative direction needs a later page, positive an earlier one: with 3 pages, item 2
		// answers true only for positive and item 0 only for negative.
		return (direction < 0 && currentItem < adapter.getCount() - 1)
				|| (direction > 0 && currentItem > 0);
	}

}
