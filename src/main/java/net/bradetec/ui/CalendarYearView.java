/*
 * One year row for the calendar list: it inflates calendar_list_item into itself and exposes the
 * year label and the months grid that CalendarAdapter fills.
 */
package net.bradetec.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class CalendarYearView extends FrameLayout {
	public TextView yearView;
	public GridView monthGrid;
	final HomeCalendarFragment fragment;

	public CalendarYearView(HomeCalendarFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
		inflate(context, R.layout.calendar_list_item, this);
		yearView = (TextView) this.findViewById(R.id.year);

		// Font and the 27sp size are applied in code after inflation.
		yearView.setTypeface(FontUtils.proximaSemibold());
		yearView.setTextSize(27f);
		monthGrid = (GridView) this.findViewById(R.id.months);
	}
}
