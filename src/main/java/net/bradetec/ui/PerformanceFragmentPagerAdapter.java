/*
 * PagerAdapter that hosts fragments, gathering adds and removes into one FragmentTransaction
 * opened lazily and committed in finishUpdate. It tracks live fragments in a set, and every
 * fragment must implement SizeProvider: getItemPosition returns its getColumnCount and
 * findFragment matches a position against its getRowCount. Only the primary fragment has its menu
 * shown and user-visible hint set. No pager state is saved or restored.
 */
package net.bradetec.ui;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import net.bradetec.util.Logger;

public abstract class PerformanceFragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction currentTransaction = null;

	private Fragment primaryFragment = null;
	/**
	 * Fragments added and not yet destroyed; findFragment and removeAllFragments work from this
	 * set.
	 */
	private HashSet<Fragment> fragments = new HashSet<Fragment>();

	public PerformanceFragmentPagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		
	}

	private void addFragment(Fragment f) {
		// The cast throws for a fragment that is not a SizeProvider, so such a fragment is never
		// tracked.
		SizeProvider sp = (SizeProvider) f;
		fragments.add(f);
	}
	
	public Fragment findFragment(int pos){
		// Linear scan returning the first match in the set's unspecified order, or null when no
		// fragment reports pos.
		for(Fragment f:fragments){
			if(pos == ((SizeProvider)f).getRowCount())
				return f;
		}
		return null;
	}
	
	private void removeFragment(Fragment f) {
		fragments.remove(f);
	}
	
	@Override
	public int getItemPosition(Object object) {
		SizeProvider sp = (SizeProvider)object;
		return sp.getColumnCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// One transaction collects every change until finishUpdate commits it.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		addFragment(fragment);
		Logger.info("el", "instantiateItem: position: " + position + " pos: " + ((SizeProvider)fragment).getRowCount());
		currentTransaction.add(container.getId(), fragment);

		// New pages start hidden unless already primary; setPrimaryItem shows the current one.
		if (fragment != primaryFragment) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		currentTransaction.remove((Fragment) object);
		removeFragment((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// The callback runs only when the primary fragment actually changes to a non-null one.
		if (fragment != primaryFragment) {
			if (primaryFragment != null) {
				primaryFragment.setMenuVisibility(false);
				primaryFragment.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primaryFragment = fragment;
			
			if (primaryFragment != null)
				onPrimaryFragmentChanged(position, primaryFragment);
		}
	}

	protected void onPrimaryFragmentChanged(int position, Fragment primaryFragment) {
		
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			// Allowing state loss avoids a throw when committing after state is saved, and pending
			// transactions run at once so fragment views exist right away.
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();

		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page's view is the fragment's own root view.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so after recreation getItem builds every page again.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * Removes every tracked fragment and commits at once, even in the middle of an update, then
	 * empties the set.
	 */
	public void removeAllFragments() {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		for (Fragment f : fragments)
			currentTransaction.remove(f);

		currentTransaction.commitAllowingStateLoss();
		currentTransaction = null;
		fragments.clear();
	}
}
