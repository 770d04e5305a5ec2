/*
 * Feeds the room timeline list with one row per moment, fetching each moment from SLLib by room
 * id, timeline version and index on every call. Rows are split into nine view types by event
 * count, so a recycled row comes with a lattice built for the same size. Each row gets the date, a
 * short location name when one can be parsed, and its images and click handling through
 * bindMoment.
 */
package net.bradetec.ui.sharepix;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.lib.SLLib;
import net.bradetec.model.LocationInfo;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.util.DateFormatter;

class SharepixTimelineAdapter extends BaseAdapter {
	final SharepixTimelineFragment fragment;

	SharepixTimelineAdapter(SharepixTimelineFragment sharepixTimelineFragment) {
		fragment = sharepixTimelineFragment;
	}

	public int getCount() {
		return fragment.momentCount;
	}

	public Object getItem(int index) {
		return SLLib.getMomentForTimeline_refactor(
				fragment.roomId, fragment.timelineVersion, index);
	}

	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps event count to type, so one event is type 0 and nine or more share type 8; for
		// example, 12 events are capped to 9, giving type 8. A missing moment keeps the base class
		// type.
		int itemViewType = super.getItemViewType(position);
		SPPartialMoment partialMoment = (SPPartialMoment) getItem(position);
		if (partialMoment != null) {
			int eventSize = partialMoment.getEventSize();
			if (eventSize > 9) {
				eventSize = 9;
			}
			itemViewType = eventSize - 1;
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover types 0 to 8 as produced by getItemViewType.
		return 9;
	}

	public View getView(int pos, View cv, ViewGroup parent) {
		final SPPartialMoment partialMoment = (SPPartialMoment) getItem(pos);
		if (partialMoment == null) {
			// The base class view type is 0, the same type as a moment with one event.
			return cv != null ? cv : new SharepixMomentItemView(fragment, fragment.getActivity(), 1);
		}
		SharepixMomentItemView itemView;
		if (cv == null) {
			itemView = new SharepixMomentItemView(fragment,
					fragment.getActivity(), partialMoment.getEventSize());
		} else {
			itemView = (SharepixMomentItemView) cv;
		}
		itemView.setDate(DateFormatter.formatDate(partialMoment.mEndTime));
		// set location for moment
		String location = partialMoment.getLocation();
		LocationInfo locationInfo = DateFormatter.parseLocation(location);
		if (locationInfo != null) {
			// Only the first short name is shown, and an empty one hides the location line.
			Pair<String, String> nickNames = locationInfo.parseToShortNames();
			if (TextUtils.isEmpty(nickNames.first)) {
				itemView.hideLocation();
			} else {
				itemView.setLocation(nickNames.first);
			}
		} else {
			itemView.hideLocation();
		}
		itemView.bindMoment(partialMoment, pos);

		return itemView;
	}
}
