/*
 * A fragment that lists the calendar items held by the shared MomentStore in a ListView. onCreate
 * registers a store listener, which onDestroy removes, and builds the adapter. onCreateView then
 * wires up the list and loads the items. When stats are saved while the fragment is not both
 * resumed and active, and items already exist, only reloadSkipped is set, and onResume does the
 * deferred reload. Scrolling reports to the HomeActivity whether its navigator should be active.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TagListener;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.CalendarItemInfo;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.StatInfo;
import net.bradetec.util.DateFormatter;

public class HomeCalendarFragment extends LifeCycleFragment{
	
	ListView listView;
	ArrayList<CalendarItemInfo> items;
	CalendarAdapter adapter;
	ImageCache cache;
	Activity activity;
	/**
	 * The default of 50 is replaced in onCreate by a dimension resource.
	 */
	int arrowOffset = 50;	//top offset for showing up arrow
	/**
	 * Set true on the first non-empty load and never cleared here. Until then, every stats save
	 * reloads at once instead of being deferred.
	 */
	boolean hasItems = false;
	boolean reloadSkipped = false;	//a change came while Home was not in front

	/**
	 * The scroll listener uses this field, not getActivity(). If it is never set, the navigator
	 * state is never updated.
	 */
	public void setActivity(Activity activity){
		this.activity=activity;
	}
	
	public static HomeCalendarFragment newInstance(){
		HomeCalendarFragment homeTimeLineFragment=new HomeCalendarFragment();
		return homeTimeLineFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MomentStore.getInstance().addMomentListener(mediaListener);
		adapter=new CalendarAdapter(this);
		arrowOffset = getResources().getDimensionPixelSize(R.dimen.timeline_show_up_arrow_offset); 
		SLLib.getEventStat(3, 0, DateFormatter.getToday(), 1200);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MomentStore.getInstance().removeMomentListener(mediaListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a HomeActivity; any other host makes this cast throw.
		cache=((HomeActivity)getActivity()).getImageCache();
		View view = View.inflate(getActivity(), R.layout.home_stat, null);
		initListView(view);
		// The adapter is already attached by initListView, so this load is shown at once.
		refresh();
		return view;
	}
	@Override
	public void activate() {
		super.activate();
		reloadItems();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Shown again after a skipped reload: the store changed meanwhile (e.g. in the month pager).
		if(reloadSkipped && isActive()) reloadItems();
	}
	private MomentListenerAdapter mediaListener = new MomentListenerAdapter(){
		@Override
		public void onStatsSaved() {
			// Example: the fragment is paused, items are already shown, and stats are saved. Only
			// the flag is set, and onResume reloads later if the fragment is active. Before any
			// items exist, the reload runs immediately.
			if(!(HomeCalendarFragment.this.isResumed()&&HomeCalendarFragment.this.isActive()) && hasItems){
				reloadSkipped = true;
				return;
			}
			reloadItems();
		}

		@Override
		public void onMediaChanged(MemMedia media) {
			if(!HomeCalendarFragment.this.isResumed()){
				return;
			}
			// Only media of type 3 on an active, resumed fragment is checked. The adapter is
			// refreshed once for each stat whose cover event contains the media, so several
			// matches refresh it several times.
			if (media.type == 3) {
				if(!HomeCalendarFragment.this.isActive()) {
					return;
				}
				ArrayList<StatInfo> changedStats = MomentStore.getInstance().getStatInfos();
				for(StatInfo stat : changedStats){
					MemEvent cover = stat.getCoverEvent();
					if (cover!=null && cover.containsMedia(media)) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	/**
	 * Replaces the item list with the store's current one and clears the deferred flag. The null
	 * check covers a call made before onCreate has built the adapter.
	 */
	final void reloadItems(){
		items = MomentStore.getInstance().getCalendarItems();
		reloadSkipped = false;
		if(adapter!=null) adapter.notifyDataSetChanged();
		if(items.size()>0) hasItems=true;
	}

	public void refresh(){
		reloadItems();
	}
	
	private void initListView(View view){
		listView = (ListView) view.findViewById(R.id.listview);
		// A transparent footer one thumbnail tall leaves blank space after the last row.
		View footer = new View(getActivity());
		footer.setBackgroundColor(Color.TRANSPARENT);
		int imageHeight = getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_size);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageHeight));
		listView.addFooterView(footer);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// A transparent cache hint and selector let what lies behind the list show through while
		// scrolling and on press.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				if(activity!=null && activity instanceof HomeActivity){
					boolean needActive = false;
					// The navigator turns active once the first row is off the top. It also turns
					// active when the first row's yearView is above arrowOffset on screen: with an
					// offset of 50, y=30 turns it on and y=120 leaves it off. totalItemCount
					// counts the footer, so more than one means at least one real row. The first
					// child must be a CalendarYearView, or the cast throws.
					if( firstVisibleItem == 0 ){
						if (totalItemCount > 1) { // needs at least two items
							CalendarYearView topItem = (CalendarYearView) HomeCalendarFragment.this.listView.getChildAt(0);
							if (topItem != null && topItem.yearView != null) {
								int[] location = {0,0};
								topItem.yearView.getLocationOnScreen(location);
								if (location[1] < arrowOffset) {
									needActive = true;
								}
							}
						}
					} else {
						needActive = true;
					}
					((HomeActivity) activity).setNavigatorActive(needActive);
				}
			}
		});
	}
	public void scrollToTop() {
		if(listView != null) {
			// just dispatch a cancel event to clear the selected status
			listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), 
					MotionEvent.ACTION_CANCEL, 0, 0, 0));  
			listView.setSelection(0);
		}
	}

}
