/*
 * Shows one pager page of events in a grid and keeps a window of events reserved around the
 * visible rows as the user scrolls. Subclasses supply the event source through getEventAt,
 * getEventCount, reserveRange and getLabel, whose base versions return nothing. Scrolling down or
 * up works out reserve and keep bounds from the first visible row in steps of pageSize and passes
 * them to reserveRange. In mode 1 a tap toggles that event in the activity's shared EventIndex
 * under this page's label, while begin and end add or remove every event at once. loadData runs
 * when the page becomes active and either selects everything, when the activity reports select-all
 * for the label, or reserves the window.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.EventIndex;
import net.bradetec.core.Lifecycle;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.Logger;

public class PaginateEventsListFragment extends LifeCycleFragment implements Lifecycle, PageListener {
	/**
	 * Page index read from the "pos" argument; getRowCount reads it again, and subclass
	 * getColumnCount rewrites it when the page moves.
	 */
	protected int position2;
	EventIndex<MemEvent> eventRepository;
	ImageCache imageCache;

	GridView gridView;
	/**
	 * A value of 1 makes a tap toggle selection; any other value opens the event through
	 * onEventClicked.
	 */
	protected int mode = 0;
	private PaginatedEventsAdapter adapter;
	/**
	 * Event count from getEventCount; the bound helpers clamp window ends to it.
	 */
	int totalCount;
	private ArrayList<MemEvent> loadedEvents;
	/**
	 * reserveFrom to reserveTo is the range requested and keepFrom to keepTo the wider range
	 * retained; reload passes the last stored values again.
	 */
	private int reserveFrom = 0;
	private int reserveTo;
	private int keepFrom;
	private int keepTo;
	/**
	 * Unit of every window bound: scrolling down to row 100 with at least 196 events reserves 100
	 * to 164 and keeps 68 to 196.
	 */
	private int pageSize = 32;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both position and mode default to 0.
		position2 = (getArguments() != null) ? getArguments().getInt("pos") : 0;
		mode = getArguments() != null ? getArguments().getInt("mode") : 0;
		// The host must be a TrunxEventListActivity; the image cache and the shared selection
		// index come from it.
		TrunxEventListActivity activity = (TrunxEventListActivity) getActivity();
		imageCache = activity.getImageCache();
		eventRepository = activity.getSelectedEvents();
	}

	@Override
	public void onPageSelected(int mode) {
		// Only a real change of mode redraws the grid.
		boolean isModeChanged = this.mode != mode;
		this.mode = mode;
		if (isModeChanged)
			onRefresh();
	}

	@Override
	public void onRefresh() {
		// Before onCreateView the adapter is null, and a page that is not resumed skips the
		// redraw.
		if (isResumed() && adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		gridView = (GridView) View.inflate(getActivity(), R.layout.moment_detail_fragment, null);
		setupItemClick();
		setupScrollListener();
		adapter = new PaginatedEventsAdapter(this, getActivity());
		gridView.setAdapter(adapter);
		return gridView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only an active page loads here; other pages load when activate is called.
		if (isActive())
			loadData();
	}

	private void setupItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getEventAt can return null, for example when the page has no moment or month,
				// and such taps are ignored.
				MemEvent e = getEventAt(position);
				if (e != null) {
					if (mode == 1) {
						// The checked state after the toggle decides whether the event is added to
						// or removed from the index under this page's label.
						MdEventItem mdEventItem = (MdEventItem) view;
						mdEventItem.toggleChecked();
						if (mdEventItem.isChecked())
							eventRepository.addToKey(getLabel(), e);
						else
							eventRepository.removeFromKey(getLabel(), e);
						((TrunxEventListActivity) getActivity()).updateToolBarState();
						updateSelectAllState();
						gridView.postInvalidate();
						// Update selection ui
					} else
						onEventClicked(e);
				}
			}
		});
	}

	protected void onEventClicked(MemEvent e) {
		// Overridden by subclasses to open the clicked event
	}

	@Override
	public void begin() {
		// An empty page is counted as one item, so the loop still calls getEventAt(0), which then
		// adds nothing if it returns null.
		int count = getEventCount();
		if (count == 0) {
			count = 1;
		}
		totalCount = count;
		// Reserve and keep both span the whole page before every index is read.
		reserveRange(0, count, 0, count);
		loadedEvents = new ArrayList<MemEvent>(count);
		for (int i = 0; i < count; i++) {
			MemEvent e;
			e = getEventAt(i);
			// Null events are skipped, so loadedEvents can be shorter than count;
			// updateSelectAllState compares against its size.
			if (e != null)
				loadedEvents.add(e);

		}
		getEventRepository().addAllToKey(getLabel(), loadedEvents);
		onRefresh();
		((TrunxEventListActivity) getActivity()).updateToolBarState();
	}

	@Override
	public void end() {
		// end removes exactly the events begin added and clears the list, so a second call removes
		// nothing.
		if (loadedEvents != null) {
			getEventRepository().removeAllFromKey(getLabel(), loadedEvents);
			loadedEvents.clear();
		}
		onRefresh();
		((TrunxEventListActivity) getActivity()).updateToolBarState();
	}

	protected void updateSelectAllState() {
		boolean isSelectAll;
		// With 10 loaded events and 10 selected under this label select-all is true; deselecting
		// one makes it false.
		int size = getEventRepository().sizeForKey(getLabel());
		// Before begin() has run, or after end() has emptied it, there is no loaded list, so the
		// comparison falls back to totalCount.
		if (loadedEvents != null && !loadedEvents.isEmpty())
			isSelectAll = (size == loadedEvents.size());
		else
			isSelectAll = (size == totalCount);

		((TrunxEventListActivity) getActivity()).setSelectAllState(getLabel(), isSelectAll);
	}

	@Override
	public String getLabel() {
		// Base pages have no label; subclasses return a key built from their moment or month.
		return null;
	}

	protected MemEvent getEventAt(int i) {
		return null;
	}

	protected int getEventCount() {
		// With a count of 0, begin still treats the page as one item and the bound helpers fall
		// back to multiples of pageSize.
		return 0;
	}

	/**
	 * Does nothing here; subclasses forward the four bounds to SLLib for their moment or month.
	 */
	protected void reserveRange(int reserveFrom, int reserveTo, int keepFrom, int keepTo) {

	}

	/**
	 * Redraws only when the media time lies between the events tagged on the first and last
	 * visible children, with times falling from first to last: first 500 and last 300 redraw for
	 * 400 but return for 600 or 200.
	 */
	public void onMediaChanged(MemMedia media) {
		// With no children lastPos is -1 and both lookups give null, so the method returns early.
		int lastPos = gridView.getChildCount() - 1;
		View firstChild = gridView.getChildAt(0);
		View lastChild = gridView.getChildAt(lastPos);
		MemEvent firstEvent = firstChild != null ? (MemEvent) firstChild.getTag() : null;
		MemEvent lastEvent = lastChild != null ? (MemEvent) lastChild.getTag() : null;
		if (firstEvent == null || lastEvent == null || media.time > firstEvent.getTime() || media.time < lastEvent.getTime())
			return;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadData() {
		totalCount = getEventCount();
		// The earlier of the previous window start and the first visible row becomes keepFrom, so
		// already loaded rows are retained while the new window starts at the first visible row.
		keepFrom = reserveFrom;
		reserveFrom = (gridView == null) ? 0 : gridView.getFirstVisiblePosition();
		keepFrom = Math.min(keepFrom, reserveFrom);
		// Uses the scroll-down sizes: first visible row 0 with 100 events reserves 0 to 64 and
		// keeps 0 to 96.
		reserveTo = downReserveEnd(reserveFrom);
		keepTo = downKeepEnd(reserveFrom);
		// True when the activity has select-all checked for this label, in which case begin
		// selects every event instead of reserving a window.
		boolean isCached = isCached();
		Logger.info("month", "loadData is working--------------------------: " + isCached);
		if (isCached) {
			begin();
		} else {
			reserveRange(reserveFrom, reserveTo, keepFrom, keepTo);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike loadData, reuses the stored window bounds instead of working them out from the grid
	 * again.
	 */
	public void reload() {
		totalCount = getEventCount();
		if (isCached()) {
			begin();
		} else {
			reserveRange(reserveFrom, reserveTo, keepFrom, keepTo);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getRowCount() {
		// Reads the argument that getColumnCount rewrites when a page moves; the pager adapter's
		// findFragment matches pages by this value, and arguments must already be set.
		position2 = getArguments().getInt("pos");
		return position2;
	}

	/**
	 * First visible row seen by the last onScroll call that changed it, starting at 0.
	 */
	int lastScrollPos;

	private void setupScrollListener() {
		if (gridView != null) {
			AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Only a change of first visible row moves the window; repeated calls on the
					// same row do nothing.
					if (firstVisibleItem - lastScrollPos > 0) {
						lastScrollPos = firstVisibleItem;
						onScrollDown(firstVisibleItem);
					} else if (firstVisibleItem - lastScrollPos < 0) {
						lastScrollPos = firstVisibleItem;
						onScrollUp(firstVisibleItem);
					}
				}
			};
			gridView.setOnScrollListener(onScrollListener);
		}
	}

	final void onScrollDown(int firstVisibleItem) {
		Logger.info("sma", "whenScrollDown is working: pos: " + getRowCount());
		// Down window: reserve pos to pos+64, keep pos-32 to pos+96; at row 40 with 100 events
		// that gives reserve 40 to 100 and keep 8 to 100.
		int toIndex = downReserveEnd(firstVisibleItem);
		int fromIndex = firstVisibleItem;
		int reserveFrom = fromIndex;
		int reserveTo = toIndex;
		int keepFrom = downKeepStart(firstVisibleItem);
		int keepTo = downKeepEnd(firstVisibleItem);
		updateRange(reserveFrom, reserveTo, keepFrom, keepTo);
	}

	final void onScrollUp(int firstVisibleItem) {
		Logger.info("sma", "whenScrollUp is working: pos: " + getRowCount());
		// Up window: reserve pos-32 to pos+32, keep pos-64 to pos+64; at row 40 with 100 events
		// that gives reserve 8 to 72 and keep 0 to 100.
		int toIndex = upReserveEnd(firstVisibleItem);
		int fromIndex;
		fromIndex = upReserveStart(firstVisibleItem);
		int reserveFrom = fromIndex;
		int reserveTo = toIndex;
		int keepFrom = upKeepStart(firstVisibleItem);
		int keepTo = upKeepEnd(firstVisibleItem);
		updateRange(reserveFrom, reserveTo, keepFrom, keepTo);
	}

	private void updateRange(int reserveFrom, int reserveTo, int keepFrom, int keepTo) {
		Logger.info("sma", "whenScroll is working: pos: " + getRowCount() + " toIndex: " + reserveTo + " fromIndex: " + reserveFrom);
		// Stored so reload can reuse the same bounds.
		this.reserveFrom = reserveFrom;
		this.reserveTo = reserveTo;
		this.keepFrom = keepFrom;
		this.keepTo = keepTo;
		totalCount = getEventCount();
		reserveRange(this.reserveFrom, this.reserveTo, this.keepFrom, this.keepTo);
	}

	private int downKeepStart(int pos) {
		int keepFrom = pos - pageSize;
		// Window starts never go below row 0.
		if (keepFrom < 0)
			keepFrom = 0;
		return keepFrom;
	}

	private int downKeepEnd(int pos) {
		int keepTo = pos + pageSize * 3;
		// Ends are clamped to the event count; when that is 0 the end falls back to 64.
		if (keepTo > totalCount)
			keepTo = totalCount;
		if (keepTo <= 0)
			keepTo = pageSize * 2;
		return keepTo;
	}

	private int downReserveEnd(int pos) {
		int reserveTo = pos + pageSize * 2;
		if (reserveTo > totalCount)
			reserveTo = totalCount;
		if (reserveTo <= 0)
			reserveTo = pageSize;
		return reserveTo;
	}

	private int upKeepStart(int pos) {
		int keepFrom = pos - pageSize * 2;
		if (keepFrom < 0)
			keepFrom = 0;
		return keepFrom;
	}

	private int upKeepEnd(int pos) {
		int keepTo = pos + pageSize * 2;
		if (keepTo > totalCount)
			keepTo = totalCount;
		if (keepTo <= 0)
			keepTo = pageSize * 2;
		return keepTo;
	}

	private int upReserveStart(int pos) {
		int reserveFrom = pos - pageSize;
		if (reserveFrom < 0)
			reserveFrom = 0;
		return reserveFrom;
	}

	private int upReserveEnd(int pos) {
		int reserveTo = pos + pageSize;
		if (reserveTo > totalCount)
			reserveTo = totalCount;
		if (reserveTo <= 0)
			reserveTo = pageSize;
		return reserveTo;
	}

	@Override
	public int getColumnCount() {
		// The pager adapter returns this from getItemPosition, so a base page counts as removed on
		// every pager data change.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public void activate() {
		super.activate();
		// load data
		loadData();

	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	public EventIndex<MemEvent> getEventRepository() {
		// Fetched from the activity again while still null.
		if (eventRepository == null)
			eventRepository = ((TrunxEventListActivity) getActivity()).getSelectedEvents();
		return eventRepository;
	}

	public boolean isCached() {
		TrunxEventListActivity activity = (TrunxEventListActivity) getActivity();
		// A detached page reports false.
		return activity != null ? activity.isSelectAllChecked(getLabel()) : false;
	}
}
