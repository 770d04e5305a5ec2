/*
 * Shows one moment's events in a grid and either opens an event or checks it into a selection. The
 * moment is looked up in the host activity by the "pos" argument, and each event is fetched by
 * index from SLLib for that moment. As the user scrolls, a window of indices around the first
 * visible item is reserved through SLLib, sized in multiples of pageSize. Checked events go into
 * the activity's EventIndex under getLabel, and begin and end add or remove every loaded event
 * there. The host is cast to both SharepixMomentActivity and TrunxEventListActivity, so it must be
 * an instance of each.
 */
package net.bradetec.ui.sharepix;

import android.content.Intent;
import android.os.Bundle;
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
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.MdEventItem;
import net.bradetec.ui.PageListener;
import net.bradetec.ui.TrunxEventListActivity;
import net.bradetec.util.Logger;

public class PaginationEventsListFragment extends LifeCycleFragment implements Lifecycle, PageListener {

	private GridView gridView;
	EventIndex eventStore;
	/**
	 * First visible item seen at the last scroll callback; how it changes decides the window
	 * direction.
	 */
	int lastScrollPos;
	private int windowStart = 0;
	ImageCache momentCache;
	SharepixMomentInfo momentInfo;
	private PaginationEventsAdapter adapter;
	int eventTotal;
	private ArrayList<MemEvent> loadedEvents;
	/**
	 * The moment's index in the host's list. getColumnCount sets it to -2 once the moment can no
	 * longer be found.
	 */
	protected int position3;
	/**
	 * 0 opens an event on click; 1 toggles its check.
	 */
	protected int mode = 0;
	/**
	 * Every window size below is a multiple of this value.
	 */
	private int pageSize = 32;
	/**
	 * These four fields hold the last arguments passed to reserveEventsInMoment, so reloadData can
	 * repeat that same reservation.
	 */
	private int windowCount;
	private int windowSize;
	private int windowOffset;

	public static PaginationEventsListFragment newInstance(int pos, int mode) {
		PaginationEventsListFragment fragment = new PaginationEventsListFragment();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to position 0 and mode 0.
		this.position3 = getArguments() != null ? getArguments().getInt("pos") : 0;
		this.mode = getArguments() != null ? getArguments().getInt("mode") : 0;
		momentInfo = getMomentInfo();
		SharepixMomentActivity activity = (SharepixMomentActivity) getActivity();
		eventStore = activity.getSelectedEvents();
		momentCache = activity.getImageCache();
	}


	@Override
	public void onPageSelected(int mode) {
		// Only a real change of mode triggers a redraw.
		int oldMode = this.mode;
		this.mode = mode;
		if (oldMode != this.mode) {
			onRefresh();
		}
	}
	
	@Override
	public void onRefresh() {
		// Does nothing before the view exists or while the fragment is not resumed.
		if (isResumed() && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		gridView = (GridView) View.inflate(getActivity(), R.layout.moment_detail_fragment, null);
		

		setupItemClick();
		setupScrollListener();
		adapter = new PaginationEventsAdapter(this, getActivity());
		gridView.setAdapter(adapter);
		return gridView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activate also calls loadData, so here data loads only if the fragment is already active.
		if (isActive()) {
			loadData();
		}
	}

	private void setupItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position is passed straight to SLLib as the event's index within the
				// moment.
				if (mode == 1) {
					MdEventItem item = (MdEventItem) view;
					MemEvent event = SLLib.getEventInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), position);
					if (event == null) {
						return;
					}
					item.toggleChecked();
					if (item.isChecked()) {
						eventStore.addToKey(getLabel(), event);
					} else {
						eventStore.removeFromKey(getLabel(), event);
					}
					// Updates the toolbar and the select-all state to match the new selection.
					TrunxEventListActivity activity = (TrunxEventListActivity) getActivity();

					activity.updateToolBarState();
					updateSelectAllState();
				} else {
					MemEvent event = SLLib.getEventInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), position);
					if (event != null) {
						openEventDetail(event);
					}
				}
			}
		});
	}

	protected void openEventDetail(MemEvent event) {
			        Intent intent = new Intent(getActivity().getApplicationContext(), SharepixFullViewActivity.class);
			        intent.putExtra("extra_time", event.getTime());
			        intent.putExtra("extra_hash", event.getHash());
			        intent.putExtra("extra_roomid", momentInfo.getIndex());
			        // Copies two host intent extras with defaults false and -1; the room server id
			        // goes out under a different key.
			        intent.putExtra("is_owner", getActivity().getIntent().getBooleanExtra("is_owner", false));
			        intent.putExtra("room_server_id", getActivity().getIntent().getIntExtra("sharepix_room_server_id", -1));
			        getActivity().startActivity(intent);
	}

	@Override
	public void begin() {
		int count = getEventCount();
		 if(count == 0)
		 count = 1;
		if (count == 0)
			return;
		// Reserves the whole range before fetching, so each index up to count can be read; null
		// events are left out of loadedEvents.
		reserveEvents(0, count, 0, count);
		loadedEvents = new ArrayList<MemEvent>(count);
		for (int i = 0; i < count; i++) {
			MemEvent m = getEventAt(i);
			if (m != null) {
				loadedEvents.add(m);
			}
		}
		getEventCache().addAllToKey(getLabel(), loadedEvents);
		onRefresh();
		((TrunxEventListActivity) getActivity()).updateToolBarState();
	}
	

	@Override
	public void end() {
		// loadedEvents is null if begin never ran; then only the redraw and toolbar update happen.
		if (loadedEvents != null) {
			getEventCache().removeAllFromKey(getLabel(), loadedEvents);
			loadedEvents.clear();
		}
		onRefresh();
		((TrunxEventListActivity) getActivity()).updateToolBarState();
	}


	protected MemEvent getEventAt(int position) {
		return SLLib.getEventInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), position);
	}

	protected int getEventCount() {
		int total = SLLib.getEventCountInMoment(momentInfo.getIndex(), momentInfo.getStartTime());
		return total;
	}

	protected void reserveEvents(int start, int count, int offset, int offsetCount) {
		SLLib.reserveEventsInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), start, count, offset, offsetCount);
	}

	protected void updateSelectAllState() {
		// For example, 40 loaded and 40 under the label gives checkAll true; unchecking one leaves
		// 39 and gives false. Nothing is reported when no events are loaded.
		if (loadedEvents != null && !loadedEvents.isEmpty()) {
			boolean checkAll = getEventCache().sizeForKey(getLabel()) == loadedEvents.size();
			((TrunxEventListActivity) getActivity()).setSelectAllState(getLabel(), checkAll);
		}
	}
	
	@Override
	public String getLabel() {
		// The key is unique per moment start time, so each moment's selection is kept apart.
		return "sharedpix" + momentInfo.getStartTime();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Resets the window to start 0. For example, with eventTotal 50, windowCount is min(64, 50) =
	 * 50 and windowSize is min(96, 50) = 50; an empty moment gets 32 and 64. If select-all is
	 * checked for this label, begin selects everything again.
	 */
	private void loadData() {
		momentInfo = getMomentInfo();
		Logger.info("sma", "loadData is working: mInfo: " + momentInfo);
		if (momentInfo != null) {
			eventTotal = SLLib.getEventCountInMoment(momentInfo.getIndex(), momentInfo.getStartTime());
			windowStart = 0;
			windowOffset = 0;
			windowCount = getWindowCount(windowStart);
			windowSize = getWindowEnd(windowStart);
			boolean isListLoaded = isEventListLoaded();
			Logger.info("month", "loadData is working--------------------------: " + isListLoaded);
			if (isListLoaded) {
				begin();
			} else {
				SLLib.reserveEventsInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), windowStart, windowCount, windowOffset, windowSize);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Unlike loadData, keeps the current window and repeats the last reservation.
	 */
	public void reloadData() {
		momentInfo = getMomentInfo();
		if (momentInfo == null) {
			return;
		}
		eventTotal = SLLib.getEventCountInMoment(momentInfo.getIndex(), momentInfo.getStartTime());
		boolean isListLoaded = isEventListLoaded();
		Logger.info("month", "reloadData is working--------------------------: " + isListLoaded);
		if (isListLoaded) {
			begin();
		} else {
			SLLib.reserveEventsInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), windowStart, windowCount, windowOffset, windowSize);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getRowCount() {
		// Re-reads "pos", which getColumnCount rewrites when the moment moves.
		this.position3 = getArguments().getInt("pos");
		return this.position3;
	}

	private void setupScrollListener() {
		if (gridView != null) {
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Only the sign matters. Repeated callbacks at the same item give 0 and
					// reserve nothing.
					int scrollOffset = firstVisibleItem - lastScrollPos;
					if (scrollOffset > 0) {
						lastScrollPos = firstVisibleItem;
						loadNextWindow(firstVisibleItem);
					} else if (scrollOffset < 0) {
						lastScrollPos = firstVisibleItem;
						loadPreviousWindow(firstVisibleItem);
					}
				}

			});
		}
	}

	/**
	 * For example, with pos 100 and eventTotal 500: count is 164, offset start 68 and offset end
	 * 196, so reserveWindow(100, 164, 68, 196).
	 */
	final void loadNextWindow(int pos) {
		int winCount = getWindowCount(pos);
		int offsetStart = getWindowStart(pos);
		int offsetEnd = getWindowEnd(pos);
		reserveWindow(pos, winCount, offsetStart, offsetEnd);
	}

	/**
	 * For the same pos 100 and eventTotal 500: leading start is 68, leading count 132, offset
	 * start 36 and offset end 164.
	 */
	final void loadPreviousWindow(int pos) {
		int leadingCount = getLeadingCount(pos);
		int leadingStart = getLeadingStart(pos);
		int offsetStart = getOffsetStart(pos);
		int offsetEnd = getOffsetEnd(pos);
		reserveWindow(leadingStart, leadingCount, offsetStart, offsetEnd);
	}

	/**
	 * Stores the arguments and refreshes eventTotal, which the helpers clamp against the next time
	 * a window is computed.
	 */
	private void reserveWindow(int startIdx, int totalCount, int offsetStart, int offsetEnd) {
		windowStart = startIdx;
		windowCount = totalCount;
		windowOffset = offsetStart;
		windowSize = offsetEnd;
		eventTotal = SLLib.getEventCountInMoment(momentInfo.getIndex(), momentInfo.getStartTime());
		SLLib.reserveEventsInMoment(momentInfo.getIndex(), momentInfo.getStartTime(), windowStart, windowCount, windowOffset, windowSize);
	}

	private int getWindowStart(int curIdx) {
		int start = curIdx - pageSize;
		return start < 0 ? 0 : start;
	}

	/**
	 * Every end and count helper caps its result at eventTotal and falls back to 64 or 32 when the
	 * result is zero or less; the start helpers cap at 0.
	 */
	private int getWindowEnd(int curIdx) {
		int end = (pageSize * 3) + curIdx;
		if (end > eventTotal)
			end = eventTotal;
		return end <= 0 ? 64 : end;
	}

	private int getWindowCount(int curIdx) {
		int end = (pageSize * 2) + curIdx;
		if (end > eventTotal)
			end = eventTotal;
		return end <= 0 ? 32 : end;
	}

	private int getOffsetStart(int curIdx) {
		int start = curIdx - (pageSize * 2);
		return start < 0 ? 0 : start;
	}

	private int getOffsetEnd(int curIdx) {
		int end = (pageSize * 2) + curIdx;
		if (end > eventTotal)
			end = eventTotal;
		return end <= 0 ? 64 : end;
	}

	private int getLeadingStart(int curIdx) {
		int start = curIdx - pageSize;
		return start < 0 ? 0 : start;
	}

	private int getLeadingCount(int curIdx) {
		int end = pageSize + curIdx;
		if (end > eventTotal)
			end = eventTotal;
		return end <= 0 ? 32 : end;
	}

	@Override
	public int getColumnCount() {
		SharepixMomentActivity activity = (SharepixMomentActivity) getActivity();
		if (momentInfo == null) {
			position3 = -2;
			return -2;
		}
		int pos = activity.indexOfMoment(momentInfo);
		if (pos != -1) {
			if (pos == position3) {
				return -1;
			} else {
				position3 = pos;
				getArguments().putInt("pos", position3);
				return position3;
			}
		}
		position3 = -2;
		return -2;
	}
	

	@Override
	public void activate() {
		super.activate();
		loadData();
	}

	@Override
	public void onReady() {
		onRefresh();
	}


	@Override
	public void deactivate() {
		super.deactivate();
	}

	private SharepixMomentInfo getMomentInfo() {
		SharepixMomentActivity activity = (SharepixMomentActivity) getActivity();
		if (activity != null) {
			// The host maps position3 to the moment info through showExportProgress.
			return activity.showExportProgress(position3);
		}
		return null;
	}

	public EventIndex<MemEvent> getEventCache() {
		// Falls back to the activity when onCreate did not set the store.
		if (eventStore == null) {
			eventStore = ((TrunxEventListActivity) getActivity()).getSelectedEvents();
		}
		return eventStore;
	}


	public boolean isEventListLoaded() {
		TrunxEventListActivity activity = (TrunxEventListActivity) getActivity();
		if (activity != null) {
			// loadData and reloadData use this select-all state to decide whether to select every
			// event again.
			return activity.isSelectAllChecked(getLabel());
		}
		return false;
	}

}
