/*
 * A paged list of events shown as a grid, hosted by TrunxEventListActivity, which supplies the
 * image cache and the selected event index. onCreate reads the mode argument and computes side
 * padding that centres four columns. onCreateView then builds the ListView with that padding, uses
 * the grid spacing as the divider height and attaches an EventGridAdapter. A mode change from
 * onPageSelected leads to a refresh, and the view's destruction clears the cache loader. Several
 * protected hooks return defaults for subclasses to override.
 */
package net.bradetec.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.bradetec.R;
import net.bradetec.core.EventIndex;
import net.bradetec.core.Lifecycle;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.model.MemEvent;
import net.bradetec.util.DateFormatter;

public class NewPaginEventsListFragment extends Fragment implements Lifecycle, PageListener {
	private static final String SIMPLE_NAME = NewPaginEventsListFragment.class
			.getSimpleName();
	private ListView listView;
	private EventGridAdapter adapter;
	EventIndex<MemEvent> events;
	protected int mode = 0;
	public int position;
	int spacing;
	int columnWidth;
	private int horizontalPadding;
	ImageCache eventCache;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode falls back to 0 when there are no arguments; getInt also returns 0 when the key is
		// missing.
		mode = (getArguments() != null) ? getArguments().getInt("mode") : 0;
		// The host activity must be a TrunxEventListActivity, or these casts throw
		// ClassCastException.
		TrunxEventListActivity activity=(TrunxEventListActivity)getActivity();
		eventCache = ((TrunxEventListActivity)getActivity()).getImageCache();
		events = activity.getSelectedEvents();
		readLayoutMetrics();
	}
	/**
	 * Example: a screen 720 wide, items 160 wide and spacing 8 give (720 - 640 - 24) / 2 = 28
	 * pixels on each side. The result goes negative if four columns do not fit.
	 */
	private void readLayoutMetrics() {
		spacing = GridSizeCalculator.getInstance().getGridSpace();
		columnWidth = GridSizeCalculator.getInstance().getItemSize();
		// centre four columns with three gaps between them
		horizontalPadding = (DateFormatter.getScreenWidth(getActivity()) - columnWidth*4 - spacing*(4-1))/2;
	}
	@Override
	public void onPageSelected(int mode) {
		int oldMode = this.mode;
		this.mode = mode;
		// A refresh happens only when the mode actually changes.
		if (oldMode != this.mode) {
			onRefresh();
		}
	}
	@Override
	public void onRefresh() {
		// The adapter stays null until onCreateView runs; isResumed skips the refresh while the
		// fragment is paused.
		if (isResumed() && adapter!=null && canRefresh()) {
			adapter.notifyDataSetChanged();
		}
	}
	protected boolean canRefresh() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		listView = (ListView)View.inflate(getActivity(), R.layout.pagin_events_grid_layout, null);
		// Leaves space equal to the toolbar height below the last row.
		int bottomPadding = getResources().getDimensionPixelOffset(R.dimen.trunx_grid_toolbar_height) ;
		listView.setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding);
		// Using the same spacing for the dividers makes vertical gaps match the horizontal ones.
		listView.setDividerHeight(spacing);
		// A transparent selector removes the list's press highlight.
		listView.setSelector(new ColorDrawable(0));
		adapter = new EventGridAdapter(this, getActivity());
		listView.setAdapter(adapter);
		return listView;
	}
	
	protected void onPrepareRefresh(){
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void onEventSelected(MemEvent event) {

	}

	public EventIndex<MemEvent> getEvents() {
		// Lazily refetched from the host activity when onCreate has not set it.
		if (events == null)
			events = ((TrunxEventListActivity)getActivity()).getSelectedEvents();
		return events;
	}

	@Override
	public void begin() {
	}

	@Override
	public void end() {
	}

	@Override
	public String getLabel() {
		// Returns null here; hasPermission passes this label to the activity.
		return null;
	}
	public MemEvent getEvent(int position,int id){
		// Returns null before onCreateView has created the adapter.
		return adapter!=null ?adapter.getEvent(position,id):null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(eventCache!=null){
			// Clears pending image loads once the list view is gone.
			eventCache.getLoader().clear();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected int getItemColumns (int position){
		return 0;
	}
	
	protected Object getItemAt (int day, int position) {
		return null;
	}
	public ListView getListView(){
		return listView;
	}
	protected void resetPosition(){
		position=0;
	}
	
	public boolean hasPermission(){
		TrunxEventListActivity activity=(TrunxEventListActivity)getActivity();
		// Returns false when the fragment is not attached to an activity.
		return activity!=null ?activity.isSelectAllChecked(getLabel()):false;
	}
	
}
