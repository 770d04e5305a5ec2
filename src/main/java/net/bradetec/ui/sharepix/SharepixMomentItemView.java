/*
 * A list row for one moment, made of a date line, an optional location line and a lattice of image
 * cells. bindMoment wires taps and long presses on the lattice so they open either the
 * whole-moment screen or the full view of one event. It then loads an image into each existing
 * cell through the fragment's roomCache. updateMomentCover reloads just one cell. Both skip any
 * cell for which the lattice returns no bounds.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.cache.ImageRequest;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

class SharepixMomentItemView extends FrameLayout {

	final SharepixTimelineFragment fragment;
	private TextView dateView;
	private TextView locationView;
	private DynamicLatticeView latticeView;

	/**
	 * memSize sets the lattice's size only here; later binds do not change it.
	 */
	public SharepixMomentItemView(SharepixTimelineFragment sharepixTimelineFragment, Context context, int memSize) {
		super(context);
		fragment = sharepixTimelineFragment;
		inflate(getContext(), R.layout.sharepix_room_moment_item, this);
		dateView = (TextView) findViewById(R.id.date);
		locationView = (TextView) findViewById(R.id.location);
		latticeView = (DynamicLatticeView) findViewById(R.id.moment);
		latticeView.setSize(memSize);
		dateView.setTypeface(FontUtils.proximaLight());
		dateView.setTextSize(18);
		dateView.setTextColor(Color.parseColor("#5B2E91"));

		locationView.setTypeface(FontUtils.proximaLight());
		locationView.setTextSize(13);
		locationView.setTextColor(Color.parseColor("#1A1A1A"));
	}

	public void setDate(String dateTxt) {
		dateView.setText(dateTxt);
	}

	public void setLocation(String location) {
		// A null or empty location hides the line instead of showing it blank.
		if (TextUtils.isEmpty(location)) {
			hideLocation();
		} else {
			locationView.setVisibility(VISIBLE);
			locationView.setText(location);
		}
	}

	public void hideLocation() {
		locationView.setVisibility(View.GONE);
	}

	public String getLocationText() {
		return locationView.getText().toString();
	}


    public void bindMoment(final SPPartialMoment moment, final int position) {
        latticeView.setOnItemClickListener(new OnMomentItemClickListener() {
            @Override
            public void onItemClick(DynamicLatticeView parent, int index) {
                ArrayList<MemEvent> events = moment.getEvents();
                // With exactly nine events, tapping cell 5 or higher opens the whole moment; for
                // example, index 6 starts SharepixMomentActivity keyed by the moment's start time.
                if (index >= 5 && events.size() == 9) {
					Intent i = new Intent(fragment.getActivity(), SharepixMomentActivity.class);
					i.putExtra("sharepix_moment_key", moment.mStartTime);
					i.putExtra("sharepix_room_id", fragment.roomId);
					i.putExtra("sharepix_room_server_id", fragment.roomServerId);
					i.putExtra("is_owner", fragment.isOwner);
                    fragment. startActivity(i);
                } else if (events !=null && index < events.size()) {
                    MemEvent event = events.get(index);

                    Intent i = new Intent(fragment. getActivity().getApplicationContext(),
							SharepixFullViewActivity.class);
                    i.putExtra("extra_time", event.getTime());
                    i.putExtra("extra_hash", event.getHash());
                    i.putExtra("extra_roomid", fragment.roomId);
                    i.putExtra("is_owner", fragment.isOwner);
					i.putExtra("room_server_id", fragment.roomServerId);
                    fragment. getActivity().startActivity(i);
                }
            }
        });

		// A long press on any cell opens the whole moment, whatever the index.
		latticeView.setOnItemLongClickListener(new OnMomentItemLongClickListener() {

			@Override
			public void onItemLongClick(DynamicLatticeView r, int index) {
				Logger.info("sma", "onItemLongClick time: " + moment.mStartTime);
				Intent i = new Intent(fragment. getActivity(), SharepixMomentActivity.class);
				i.putExtra("sharepix_moment_key", moment.mStartTime);
				i.putExtra("sharepix_room_id", fragment.roomId);
				i.putExtra("sharepix_room_server_id", fragment.roomServerId);
				i.putExtra("is_owner", fragment.isOwner);
				fragment. startActivity(i);
			}
		});

		// Images are bound per existing child, so the moment must hold at least as many events as
		// the lattice has children, or get(j) throws.
		int childCount = latticeView.getChildCount();
		Logger.info("latt", "initMoment pos: " + position + " childCount: " + childCount
				+ " size: " + moment.getEventSize());
		for (int j = 0; j < childCount; j++) {
			ImageView imgv = (ImageView) latticeView.getChildAt(j);

			MemEvent event = moment.getEvents().get(j);
			ViewBounds dims = latticeView.getCell(j);
			// A cell without bounds gets no request and keeps the image it had.
			if (dims != null) {
				ImageRequest request = new ImageRequest(event, dims.getWidth(),
						dims.getHeight(), fragment.cacheType, fragment.roomId);
				fragment. roomCache.loadImage(request, imgv);
			}
		}
    }

	/**
	 * index must be valid for both the lattice's children and the moment's events, since the
	 * events list is indexed directly.
	 */
	public void updateMomentCover(SPPartialMoment moment, MemMedia memMeida, int index) {
		int childCount = latticeView.getChildCount();

		Logger.info("sptl", "updateMomentCover: date: " + DateFormatter.formatDate(moment.mEndTime) + " size: " + moment.mEvents.size()
				+ " childCount: " + childCount + " index: " + getLocationText());
		ImageView imgv = (ImageView) latticeView.getChildAt(index);

		MemEvent event = moment.getEvents().get(index);
		ViewBounds dims = latticeView.getCell(index);
		if (dims != null) {
			ImageRequest request = new ImageRequest(event, dims.getWidth(),
					dims.getHeight(), fragment.cacheType, fragment.roomId);
			fragment. roomCache.loadImage(request, imgv);
		}
	}
}
