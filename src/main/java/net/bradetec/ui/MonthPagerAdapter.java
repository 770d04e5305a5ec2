/*
 * Pages through one AddNewTagMonthFragment for each entry counted by MomentStore.getStatInfoCount,
 * created in the CalendarFragment's child fragment manager. The page that matches the fragment's
 * currentPage is activated as it is created.
 */
package net.bradetec.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import net.bradetec.eventbus.MomentStore;

class MonthPagerAdapter extends PerformanceFragmentPagerAdapter {
	
	final CalendarFragment fragment;
	
	public MonthPagerAdapter(CalendarFragment fragment, FragmentManager fm) {
		super(fragment.getChildFragmentManager());
		this.fragment = fragment;
	}
	@Override
	public int getCount() {
		int monthCount = MomentStore.getInstance().getStatInfoCount();
		return monthCount;
	}

	@Override
	public Fragment getItem(int position) {
		// Each page receives its position and the fixed second argument 1.
		AddNewTagMonthFragment f = AddNewTagMonthFragment.newInstance2(position, 1);
		if (fragment.currentPage == position) f.activate();
		return f;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
