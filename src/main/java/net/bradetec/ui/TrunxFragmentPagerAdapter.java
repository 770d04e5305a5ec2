package net.bradetec.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * FragmentPagerAdapter that can look up the fragment it added for a page.
 */
public abstract class TrunxFragmentPagerAdapter extends FragmentPagerAdapter {
	private final FragmentManager fragmentManager;

	public TrunxFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragmentManager = fm;
	}

	/**
	 * Null while the page has not been created. The tag is the one FragmentPagerAdapter gives its
	 * fragments.
	 */
	public Fragment findFragment(int viewPagerId, int position) {
		return fragmentManager.findFragmentByTag("android:switcher:" + viewPagerId + ":" + getItemId(position));
	}
}
