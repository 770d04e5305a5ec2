/*
 * Adapts the events of one moment into a grid of square event cells. The count comes from the
 * fragment's eventTotal, and each item is fetched from SLLib on demand by the moment's index,
 * start time and position, so the adapter keeps no event list of its own. Each bound cell gets a
 * type indicator, a check box while the fragment is in selection mode, and an image loaded through
 * the fragment's momentCache. Positions that return no event get a placeholder instead.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.ui.MdEventItem;

class PaginationEventsAdapter extends BaseAdapter {
	final PaginationEventsListFragment fragment;
	private Context context;
	private AbsListView.LayoutParams layoutParams;
	private Bitmap echoIcon;
	private Bitmap videoIcon;
	private ColorDrawable blankIndicator;

	public PaginationEventsAdapter(PaginationEventsListFragment paginationEventsListFragment, Context context) {
		fragment = paginationEventsListFragment;
		this.context = context;

		// Cells are square: width and height both come from this one dimension.
		int eventSize = this.context.getResources().getDimensionPixelOffset(
				R.dimen.elm_gird_event_item_size);
		layoutParams = new AbsListView.LayoutParams(eventSize, eventSize);
		// The indicator bitmaps are decoded once here and shared by every cell this adapter binds.
		echoIcon = BitmapFactory.decodeResource(fragment.getResources(),
				R.drawable.elm_echo_lg_white);
		videoIcon = BitmapFactory.decodeResource(fragment.getResources(),
				R.drawable.elm_video_lg_white);
		blankIndicator = new ColorDrawable(Color.TRANSPARENT);
	}

	@Override
	public int getCount() {
		return fragment.eventTotal;
	}

	@Override
	public Object getItem(int position) {
		return SLLib.getEventInMoment(fragment.momentInfo.getIndex(),
				fragment.momentInfo.getStartTime(), position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MemEvent event = (MemEvent) getItem(position);
		MdEventItem itemView;
		// A recycled cell still shows the previous binding, so the branches below set its state
		// again for the new position.
		if (convertView == null) {
			itemView = new MdEventItem(fragment. getActivity());
			itemView.setLayoutParams(layoutParams);
		} else {
			itemView = (MdEventItem) convertView;
		}

		if (event != null) {
			itemView.setUploadingStatusImageViewState(event.getServerID());
			// Type 0 gets the transparent indicator, 1 the echo icon and 2 the video icon; any
			// other type leaves the cell's current indicator unchanged.
			switch (event.getType()) {
			case 0:
				itemView.setindicator(blankIndicator);
				break;
			case 1:
				itemView.setindicator(echoIcon);
				break;
			case 2:
				itemView.setindicator(videoIcon);
				break;
			}

			// selection mode: show the check state of each event
			if (fragment.mode == 1) {
				itemView.setSelectVisible(true);
				if (fragment. eventStore.contains(event)) {
					itemView.setChecked(true);
				} else {
					itemView.setChecked(false);
				}
			} else {
				itemView.setSelectVisible(false);
			}
			fragment. momentCache
					.loadImage(event, itemView.getContentImageView());
		} else {
			// With no event here, every state a recycled cell might carry is cleared and the
			// placeholder image is shown.
			itemView.setindicator(blankIndicator);
			itemView.setSelectVisible(false);
			itemView.setChecked(false);
			itemView.getContentImageView().setImageResource(
					R.drawable.gridmode_elem_placeholder);
		}
		return itemView;

	}

}
