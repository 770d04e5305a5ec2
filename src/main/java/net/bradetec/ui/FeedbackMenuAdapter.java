/*
 * Lists the options of the feedback activity's current mode. Titles come from
 * activity.optionTitleIds and icons from activity.optionIconIds at the same
 * [feedbackMode][position] indices, so each icon row must be at least as long as its title row.
 */
package net.bradetec.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class FeedbackMenuAdapter extends BaseAdapter {
	
	final TrunxFeedbackActivity activity;
	
	FeedbackMenuAdapter(TrunxFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// The count follows whatever feedbackMode is at the moment it is asked.
		return activity.optionTitleIds[activity.feedbackMode].length;
	}

	@Override
	public Object getItem(int position) {
		return activity.optionTitleIds[activity.feedbackMode][position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		if (convertView != null) {
			item = convertView;
		} else {
			// Only newly inflated rows get the fixed height from options_menu_item_height;
			// recycled rows keep theirs.
			item = View.inflate(activity, R.layout.mem_options_menu_item, null);
			int heightPixels = activity.getResources().getDimensionPixelOffset(R.dimen.options_menu_item_height);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
			item.setLayoutParams(lp);
		}
		
		item.setBackgroundColor(Color.TRANSPARENT);
		// The row id is set to the title string resource id, so a click handler can tell options
		// apart by view id.
		item.setId(activity.optionTitleIds[activity.feedbackMode][position]);
		ImageView icon = (ImageView) item.findViewById(R.id.icon);
		icon.setImageResource(activity.optionIconIds[activity.feedbackMode][position]);
		TextView title = (TextView) item.findViewById(R.id.lable);
		title.setTypeface(FontUtils.proximaLight());
		title.setTextSize(16);
		title.setText(activity.optionTitleIds[activity.feedbackMode][position]);
		return item;
	}

}
