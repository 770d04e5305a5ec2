/*
 * Supplies the thumbnail grid of EventsListFragment, one square MdEventItem per entry of the
 * fragment's events list. Each cell gets its upload status from the event's server ID, a corner
 * indicator chosen by event type, a selection check in mode 1, and its image through the
 * fragment's eventCache. The fragment's events, gridView, mode, eventSource and eventCache are
 * read on every getView call.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.util.Logger;

class EventsListAdapter extends BaseAdapter {//事件缩略图adapter

	final EventsListFragment fragment;
	private Context context;
	private Bitmap photoIndicator;
	private Bitmap videoIndicator;
	private ColorDrawable blankIndicator;
	private AbsListView.LayoutParams itemLayoutParams;

	public EventsListAdapter(EventsListFragment fragment, Context context) {
		this.fragment = fragment;
		this.context = context;
		// All cells share one layout params object of size by size from GridSizeCalculator, so
		// thumbnails are square.
		int size = GridSizeCalculator.getInstance().getItemSize();

		itemLayoutParams = new AbsListView.LayoutParams(size, size);
		// Indicator bitmaps are decoded once here and shared by every cell rather than decoded per
		// getView.
		photoIndicator = BitmapFactory.decodeResource(fragment.getResources(),
				R.drawable.elm_echo_lg_white);
		videoIndicator = BitmapFactory.decodeResource(fragment.getResources(),
				R.drawable.elm_video_lg_white);
		// Color 0 is fully transparent, so type 0 events show no visible indicator while still
		// replacing any indicator left on a recycled cell.
		blankIndicator = new ColorDrawable(0);
	}

	@Override
	public int getCount() {
		return fragment.events.size();
	}

	@Override
	public Object getItem(int position) {
		return fragment.events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {//绘制方法  convertView 视图复用

		Logger.info("adapter", "getView postion: " + pos + " firstVisiblePos: "
				+ fragment.gridView.getFirstVisiblePosition()
				+ " convertView: " + (convertView == null));

		MemEvent e = fragment.events.get(pos);// 当前活动

		final MdEventItem item;
		if (convertView == null) {
			item = new MdEventItem(fragment.getActivity());
			item.setLayoutParams(itemLayoutParams);

		} else {
			item = (MdEventItem) convertView;
		}
		// Set on every call, recycled cells included, so no status carries over from the previous
		// event.
		item.setUploadingStatusImageViewState(e.getServerID());

		
		switch (e.getType()) {
		case 0:
			item.setindicator(blankIndicator);
			break;
		case 1:
			item.setindicator(photoIndicator);
			break;
		case 2:
			item.setindicator(videoIndicator);
			break;
		}
		// In mode 1 every cell shows its check box, ticked only when eventSource contains this
		// event; in any other mode check boxes are hidden.
		if (fragment.mode == 1) {
			item.setSelectVisible(true);
			if (fragment.eventSource.contains(e)) {
				item.setChecked(true);
			} else {
				item.setChecked(false);
			}
		} else {
			item.setSelectVisible(false);
		}

		fragment.eventCache.loadImage(e, item.getContentImageView());//设置图片缓存

		return item;
	}
}
