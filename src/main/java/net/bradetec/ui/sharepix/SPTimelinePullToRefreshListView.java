/*
 * Swaps in a pull-to-refresh header for the timeline list: a transparent bounce view as tall as a
 * timeline header, holding a centered "update" text.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.ui.AbsPullToRefreshBounceView;
import net.bradetec.ui.PullToRefreshListView;
import net.bradetec.ui.TimelinePullToRefreshBounceView;

public class SPTimelinePullToRefreshListView extends PullToRefreshListView {

	public SPTimelinePullToRefreshListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected AbsPullToRefreshBounceView createHeaderView(Context context, AttributeSet attributeSet) {
		TimelinePullToRefreshBounceView header = new TimelinePullToRefreshBounceView(context);
		Resources res = getResources();
		int timelineHeaderHeight = res.getDimensionPixelSize(R.dimen.elem_timemline_header_height);
		// The same dimension sets the height of both the header and its text.
		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, timelineHeaderHeight));
		// Fully transparent, so only the text shows over whatever is behind it.
		header.setBackgroundColor(0x00000000);
		TextView textView = new TextView(context);
		textView.setText("update");
		textView.setGravity(Gravity.CENTER);
		header.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, timelineHeaderHeight));
		return header;
	}
}
