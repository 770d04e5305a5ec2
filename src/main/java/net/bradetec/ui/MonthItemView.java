/*
 * One month cell for the calendar's month grid: it inflates month_item into itself, exposes the
 * month label and cover image for MonthStatAdapter, and sizes itself as a square.
 */
package net.bradetec.ui;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class MonthItemView extends FrameLayout {//每个月的统计信息
	public TextView monthText;
	public ImageView coverView;
	final HomeCalendarFragment fragment;

	public MonthItemView(HomeCalendarFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
		inflate(context, R.layout.month_item, this);//动态加载该View

		// Uses the same size as the event thumbnails, from GridSizeCalculator, for both width and
		// height.
		int size = GridSizeCalculator.getInstance().getItemSize();
		AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(
				size, size);
		monthText = (TextView) this.findViewById(R.id.month);

		monthText.setTypeface(FontUtils.proximaSemibold());
		monthText.setTextSize(28f);
		coverView = (ImageView) this.findViewById(R.id.cover);
		this.setLayoutParams(itemLayoutParams);
	}
}
