/*
 * Shows one album's timeline, held in the native library. onCreate reads the room ids from the
 * activity's intent, registers a timeline listener and a media listener with the shared
 * SharepixHandler, sets up the native timeline for the room and loads its moment count; onDestroy
 * undoes these three steps. Timeline callbacks for this room reload the count for a version and
 * notify the adapter, keeping the scroll position when moments are inserted or deleted. A finished
 * event download ends the refresh indicator, and a downloaded picture redraws the visible cells
 * that show it. Resuming the screen or pulling the list out requests the room's events from the
 * server.
 */
package net.bradetec.ui.sharepix;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.core.cache.RoomCache;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.ui.PullOutStateListener;
import net.bradetec.ui.ScrollListener;
import net.bradetec.ui.slidemenu.SlideMenu;
import net.bradetec.util.FontUtils;

/**
 * Content of the album screen: the album's moments, newest first, as lattices of event pictures in
 * a pull-to-refresh list, with the album name and a button that opens the member panel. The rows
 * come from the native album timeline (room, version, index).
 */
public class SharepixTimelineFragment extends Fragment implements PullOutStateListener {

	/**
	 * Local room id from "arg_room_id", or -1 when it is absent; every SLLib call uses it, and
	 * callbacks for other rooms are ignored.
	 */
	int roomId;
	int roomServerId;
	boolean isOwner;
	// Lattice cells show the album picture at cell size, not a cover that happens to be cached.
	boolean cacheType = true;
	/**
	 * Moment count for timelineVersion. A value of 0 makes onResume show the refresh indicator.
	 */
	int momentCount;
	/**
	 * Version last loaded; onTimelineUpdated reloads this same version, while the other callbacks
	 * supply a new one.
	 */
	int timelineVersion;
	RoomCache roomCache;

	private SharepixTimelineAdapter adapter;
	private SPTimelinePullToRefreshListView pullToRefresh;
	private ListView listView;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomId = getActivity().getIntent().getIntExtra("arg_room_id", -1);
		roomServerId = getActivity().getIntent().getIntExtra("arg_room_server_id", -1);
		roomCache = RoomCache.getInstance(getActivity());
		adapter = new SharepixTimelineAdapter(this);
		// Registered before the timeline is set up, so its first messages are not missed.
		SharepixHandler.getInstance().setTimelineListener(timelineListener);
		SharepixHandler.getInstance().setMediaListener(mediaListener);
		// The native timeline must exist before reload asks it for a count. timelineVersion is
		// still 0 at this point.
		SLLib.initializeTimeline_refactor(roomId, 12, 5, 100);
		reload(timelineVersion);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		int barHeight = getResources().getDimensionPixelSize(R.dimen.elem_timemline_header_height);
		FrameLayout bar = new FrameLayout(getActivity());
		titleView = new TextView(getActivity());
		titleView.setTypeface(FontUtils.proximaLight());
		titleView.setTextSize(20);
		titleView.setTextColor(Color.parseColor("#5B2E91"));
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		bar.addView(titleView, new FrameLayout.LayoutParams(-1, -1));
		ImageView panelButton = new ImageView(getActivity());
		panelButton.setImageResource(R.drawable.sharedpix_btn_sidemenu_edit_selec);
		panelButton.setScaleType(ImageView.ScaleType.CENTER);
		// The click calls the host's logoutFacebook; the host must be a SharepixTimelineActivity
		// or the cast throws.
		panelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SharepixTimelineActivity) getActivity()).logoutFacebook();
			}
		});
		// The button is a barHeight square at the right, laid over the full-width centred title.
		bar.addView(panelButton, new FrameLayout.LayoutParams(barHeight, -1, Gravity.RIGHT));
		root.addView(bar, new LinearLayout.LayoutParams(-1, barHeight));

		pullToRefresh = new SPTimelinePullToRefreshListView(getActivity(), null);
		// The refresh listener does nothing; refreshing is driven by onPulledOut and onPulledBack.
		pullToRefresh.setOnRefreshListener(new ScrollListener() {
			@Override
			public void onScroll() {
			}
		});
		pullToRefresh.setOnPullToRefreshListener(this);
		listView = (ListView) pullToRefresh.getRefreshableView();
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setSelector(new ColorDrawable(0));
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);
		// Height 0 with weight 1 gives the list all the space below the bar.
		root.addView(pullToRefresh, new LinearLayout.LayoutParams(-1, 0, 1f));

		// A first title from the activity's room; bindRoomDetail may replace it later.
		SPRoom room = ((SharepixTimelineActivity) getActivity()).getRoom();
		if (room != null) {
			titleView.setText(room.getRoomName());
		}
		// The album content is the slide menu's content view (role 0); the member panel is role 2.
		root.setLayoutParams(new SlideMenu.LayoutParams(-1, -1, 0));
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Taken back from an album viewer that used the media slot while this screen was covered.
		SharepixHandler.getInstance().setMediaListener(mediaListener);
		// With nothing loaded yet, the indicator shows until onEventDownloaded resets it.
		if (momentCount == 0) {
			pullToRefresh.setRefreshing(true);
		}
		SLLib.downloadEventFromServer_refactor(roomId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharepixHandler.getInstance().setTimelineListener(null);
		SharepixHandler.getInstance().removeMediaListener(mediaListener);
		SLLib.deinitializeTimeline_refactor(roomId);
	}

	public void bindRoomDetail(SPRoomDetail roomDetail) {
		// A null detail or null basic info leaves the owner flag, server id and title unchanged.
		if (roomDetail == null || roomDetail.getBasicInfo() == null) {
			return;
		}
		SPRoom room = roomDetail.getBasicInfo();
		isOwner = room.isOwner();
		roomServerId = room.getServerId();
		// bindRoomDetail may run before onCreateView has built the title.
		if (titleView != null) {
			titleView.setText(room.getRoomName());
		}
	}

	@Override
	public void onPulledOut() {
		SLLib.downloadEventFromServer_refactor(roomId);
	}

	@Override
	public void onPulledBack() {
		pullToRefresh.resetIfNotIdle();
	}

	final void reload(int version) {
		timelineVersion = version;
		momentCount = SLLib.getMomentCountForTimeline_refactor(roomId, version);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reloads the list and keeps the first visible row in place when moments were inserted or
	 * removed above it.
	 */
	final void reloadKeepingPosition(int version, int inserted, int removed) {
		// Before the list view exists, there is no position to keep.
		if (listView == null) {
			reload(version);
			return;
		}
		int first = listView.getFirstVisiblePosition();
		View child = listView.getChildAt(0);
		// The pixel offset of the first row, restored after the reload.
		int top = child != null ? child.getTop() : 0;
		reload(version);
		// The counts are taken as all above the first row: first 5 with 3 inserted and 1 removed
		// gives 7 at the same offset. A list at the top stays at 0, and the clamp keeps large
		// removals from going below 0.
		int pos = first == 0 ? 0 : Math.max(0, first + inserted - removed);
		listView.setSelectionFromTop(pos, top);
	}

	private final SharepixTimelineListener timelineListener = new SharepixTimelineListener() {
		@Override
		public void onTimelineUpdated(int room) {
			if (room == roomId) {
				reload(timelineVersion);
			}
		}

		@Override
		public void onTimelineConsumed(int room, int version) {
			if (room == roomId) {
				reload(version);
			}
		}

		@Override
		public void onMomentsChanged(int room, int version, int[] inserted, int[] deleted) {
			if (room == roomId) {
				// A null array counts as zero moments.
				reloadKeepingPosition(version, inserted != null ? inserted.length : 0,
						deleted != null ? deleted.length : 0);
			}
		}

		@Override
		public void onEventDownloaded(int version, boolean succeeded) {
			// Any download result ends the indicator; the callback carries no room to check.
			if (pullToRefresh != null && pullToRefresh.isRefreshing()) {
				pullToRefresh.resetIfNotIdle();
			}
			// Once the fragment is detached, getActivity is null and no toast is shown.
			if (!succeeded && getActivity() != null) {
				Toast.makeText(getActivity(), R.string.network_is_not_avaliable, Toast.LENGTH_SHORT).show();
			}
		}
	};

	// A downloaded album picture redraws the cell of every visible moment that shows it.
	private final MemMediaListener mediaListener = new MemMediaListener() {
		@Override
		public void onMediaUpdated(MemMedia media) {
			if (listView == null) {
				return;
			}
			int first = listView.getFirstVisiblePosition();
			for (int i = 0; i < listView.getChildCount(); i++) {
				View child = listView.getChildAt(i);
				// Children that are not moment views, and positions past the adapter's count, are
				// skipped.
				if (!(child instanceof SharepixMomentItemView) || first + i >= adapter.getCount()) {
					continue;
				}
				SPPartialMoment moment = (SPPartialMoment) adapter.getItem(first + i);
				// containsMedia gives the cell index of the picture in the moment, or a negative
				// value when the moment does not show it.
				int index = moment != null ? moment.containsMedia(media, 9) : -1;
				if (index >= 0) {
					((SharepixMomentItemView) child).updateMomentCover(moment, media, index);
				}
			}
		}
	};
}
