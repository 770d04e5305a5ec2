/*
 * Full-screen activity that pages through moments, with a PaginateMomentEventsListFragment for
 * each page. It asks SLLib to reserve moments around the start time passed in the intent, builds
 * MomentItems for offsets 5 down to -5, moves the pager to the one at offset 0 and activates its
 * fragment. A page change deactivates the old fragment, updates currentIndex and the date and
 * location header, activates the new fragment and reserves moments around the new start time. It
 * also forwards SharepixHandler page events and MomentStore media changes to the current fragment.
 */
package net.bradetec.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.ui.sharepix.SharepixHandler;
import net.bradetec.ui.sharepix.SharepixPageListener;

public class PaginateMomentEventsListActivity extends TrunxEventListActivity implements View.OnClickListener {
	private MomentPagerAdapter pagerAdapter;
	private ImageCache imageCache;
	private ViewPager pager;

	/**
	 * Index into moments of the page shown; getCurrentPage finds the fragment by this value.
	 */
	int currentIndex;
	int momentStartTime;
	/**
	 * Ordered from offset 5 down to offset -5, skipping missing moments, so it holds at most
	 * eleven items.
	 */
	ArrayList<MomentItem> moments = new ArrayList<MomentItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		imageCache = ImageCache.getInstance(this);
		imageCache.setPlaceholder(R.drawable.gridmode_elem_placeholder);
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new MomentPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		final int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
		pager.setPageMargin(pageMargin);
		// One page is kept alive on each side of the current one.
		pager.setOffscreenPageLimit(1);
		setupPager();
		momentStartTime = getIntent().getIntExtra("moment_startTime", -1);

		// A missing start time closes the activity before any listener is registered.
		if (momentStartTime == -1) {
			finish();
			return;
		}
		SharepixHandler.getInstance().setPageListener(sharePixListener);
		MomentStore.getInstance().addMomentListener(mediaListener);
		trackExportClick(momentStartTime);
	}

	/**
	 * Reserves moments around startTime and then rebuilds the page list from them.
	 */
	private void trackExportClick(int startTime) {
		SLLib.reserveMomentsForGridView_deprecated(startTime, -5, 6);
		getCurrentSelectable();
	}

	/**
	 * Only reserves, without rebuilding the list, so a page change leaves the pager's pages in
	 * place.
	 */
	final void trackMoreClick(int startTime) {
		SLLib.reserveMomentsForGridView_deprecated(startTime, -5, 6);
	}

	SharepixPageListener sharePixListener = new SharepixPageListener() {
		@Override
		public void onPageSelected(int selectionMode) {
			// Only selection mode 0 is handled; the moment at offset 0 is fetched again, and if it
			// is gone the current time in seconds is used.
			if (selectionMode != 0)
				return;
			SPPartialMoment selectable = SLLib.getMomentForGridView_deprecated(momentStartTime, 0);
			if (selectable != null) {
				momentStartTime = selectable.getStartTime();
				trackExportClick(momentStartTime);
			} else
				trackExportClick((int) (System.currentTimeMillis() / 1000));
		}

		@Override
		public void onPageDeselected(int selectionMode) {
			if (selectionMode != 0)
				return;
			// Leaving selection mode makes the current page reload its events.
			PaginateMomentEventsListFragment fragment = (PaginateMomentEventsListFragment) getCurrentPage();
			if (fragment != null)
				fragment.reload();
		}
	};

	private void getCurrentSelectable() {
		moments.clear();
		for (int offset = 5; offset >= -5; offset--) {
			SPPartialMoment item = SLLib.getMomentForGridView_deprecated(momentStartTime, offset);
			if (item == null)
				continue;
			MomentItem mp = new MomentItem(this);
			mp.offset = offset;
			mp.momentStartTime = item.mStartTime;
			mp.setMoment(item);
			moments.add(mp);
		}
		trackAddSharedpixClick();

		// Falls back to index 0 when no item matches the start time at offset 0.
		currentIndex = findMomentIndex(momentStartTime);
		// Notified before moving so the pager sees the new list; existing pages reposition through
		// getItemPosition.
		pagerAdapter.notifyDataSetChanged();
		if (currentIndex != pager.getCurrentItem()) {
			pager.setCurrentItem(currentIndex, true);
		}

		selectMoment(currentIndex);
		// Activated here because the pager fires no page change when the index was already
		// current.
		PaginateMomentEventsListFragment fragment = (PaginateMomentEventsListFragment) getCurrentPage();
		if (fragment != null)
			fragment.activate();
	}

	private void trackAddSharedpixClick() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (imageCache != null) {
		}
	}

	private void setupPager() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Deactivated before currentIndex changes, since getCurrentPage looks up the
				// fragment by currentIndex.
				PaginateMomentEventsListFragment f = (PaginateMomentEventsListFragment) getCurrentPage();
				if (f != null)
					f.deactivate();
				currentIndex = position;
				selectMoment(position);

				f = (PaginateMomentEventsListFragment) getCurrentPage();
				if (f != null) {
					updateSelectAllText();
					f.onPageSelected(selectionMode);
					f.activate();
				}

				// The new page's start time becomes the centre, and moments around it are reserved
				// without rebuilding the list.
				MomentItem mp = moments.get(position);
				if (mp != null) {
					momentStartTime = mp.getMomentStartTime();
					trackMoreClick(momentStartTime);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	final void selectMoment(int i) {
		// Indexes past the end of the list are ignored.
		if (i < moments.size()) {
			MomentItem mp = moments.get(i);
			if (mp != null)
				setDateAndLocation(mp.getMomentStartTime(), getShortNames(mp.getLocation()));
		}
	}

	@Override
	protected void onContentViewReady(ViewGroup layout) {
		View.inflate(this, R.layout.moment_detail_pager, layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharepixHandler.getInstance().removePageListener(sharePixListener);
		MomentStore.getInstance().removeMomentListener(mediaListener);
	}

	@Override
	public ImageCache getImageCache() {
		return imageCache;
	}

	/**
	 * Fragments call this from getColumnCount; -1 means their item is no longer in the list.
	 */
	public int positionOf(MomentItem item) {
		return moments.indexOf(item);
	}

	/**
	 * Gives the item at pos, or null when pos is out of range; fragments use it in onCreate to
	 * bind their moment.
	 */
	public MomentItem showExportProgress(int pos) {
		return (pos >= 0 && pos < moments.size()) ? moments.get(pos) : null;
	}

	@Override
	protected PageListener getCurrentPage() {
		// Matches currentIndex against each live fragment's getRowCount.
		return (PageListener) pagerAdapter.findFragment(currentIndex);
	}

	private MomentListenerAdapter mediaListener = new MomentListenerAdapter() {
		@Override
		public void onMediaChanged(MemMedia media) {
			// Major media changes are ignored; others go to the current page.
			if (media.isMajor())
				return;
			PaginateMomentEventsListFragment f = (PaginateMomentEventsListFragment) getCurrentPage();
			if (f != null)
				f.onMediaChanged(media);
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View arg0) {
		// Toggles the pager between low-profile and visible system UI.
		if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Only an item at offset 0 can match, so the pager lands on the centred moment.
	 */
	private int findMomentIndex(int startTime) {
		for (int i = 0; i < moments.size(); i++) {
			MomentItem item = moments.get(i);
			if (item.getMomentStartTime() == startTime && item.getOffset() == 0)
				return i;
		}

		return 0;
	}

}
