/*
 * Feeds a year's month grid from a list of StatInfo, one MonthItemView per entry. Each view shows
 * the month text and, when the stat has a cover event, that event's image through the fragment's
 * cache. CalendarAdapter creates one adapter per new row and swaps lists with setStats on reuse.
 */
package net.bradetec.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.bradetec.model.MemEvent;
import net.bradetec.model.StatInfo;

class MonthStatAdapter extends BaseAdapter {

	final HomeCalendarFragment fragment;
	public ArrayList<StatInfo> stats;

	public void setStats(ArrayList<StatInfo> stats) {
		this.stats = stats;// 赋值
		// Without this notification the grid would keep drawing the previous year's months.
		notifyDataSetChanged();
	}

	public ArrayList<StatInfo> getStats() {
		return this.stats;
	}

	public MonthStatAdapter(HomeCalendarFragment fragment, ArrayList stats) {
		this.fragment = fragment;
		this.stats = stats;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid.
		return stats == null ? 0 : stats.size();
	}

	@Override
	public Object getItem(int i) {
		return stats == null ? null : stats.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		final MonthItemView v;
		if (convertView == null) {
			v = new MonthItemView(fragment, fragment.getActivity());
		} else {
			v = (MonthItemView) convertView;
		}
		StatInfo stat = stats.get(i);
		v.monthText.setText(stat.getMonth());
		MemEvent coverEvent = stat.getCoverEvent();
		// With no cover event, no image load is started.
		if (coverEvent != null) {
			fragment.cache.loadImage(coverEvent, v.coverView);
		}
		return v;
	}
}
