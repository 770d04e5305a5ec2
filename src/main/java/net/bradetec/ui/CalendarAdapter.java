/*
 * Lists one row per calendar year item from the fragment's items list. Each row is a
 * CalendarYearView whose month grid is filled by a MonthStatAdapter holding that year's stats. New
 * rows get a grid adapter and a click listener once, while reused rows only swap in the new stats.
 * Tapping a month looks its stat up in MomentStore and opens StatMonthDetailActivity with the
 * stat's index.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.CalendarItemInfo;
import net.bradetec.model.StatInfo;

class CalendarAdapter extends BaseAdapter {
	final HomeCalendarFragment fragment;

	CalendarAdapter(HomeCalendarFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// An absent list counts as empty, so no rows show before items are set.
		return fragment.items == null ? 0 : fragment.items.size();
	}

	@Override
	public Object getItem(int i) {
		return fragment.items == null ? null : fragment.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		final CalendarItemInfo item = fragment.items.get(i);
		CalendarYearView yearView;
		if (convertView == null) {
			yearView = new CalendarYearView(fragment, fragment.getActivity());
			yearView.monthGrid.setAdapter(new MonthStatAdapter(fragment, item
					.getStatInfoList()));
			// The listener reads the adapter from the grid at click time instead of capturing
			// item, so it stays correct after the row is recycled for another year.
			yearView.monthGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							final MonthStatAdapter adapter = (MonthStatAdapter) adapterView
									.getAdapter();
							if (adapter.getStats().size() > 0) {
								StatInfo stat = adapter.getStats().get(position);
								int statInfoIndex = MomentStore.getInstance()
										.indexOfStatInfo(stat);
								// -1 means MomentStore does not hold this stat, and no screen is
								// opened.
								if (statInfoIndex != -1) {
									Intent intent = new Intent(fragment
											.getActivity()
											.getApplicationContext(),
											StatMonthDetailActivity.class);
									// The detail screen gets the store index under
									// "current_stat_pos", not the stat object.
									intent.putExtra("current_stat_pos",
											statInfoIndex);
									fragment.getActivity().startActivity(intent);
								}
							}
						}
					});
		} else {
			// A reused row keeps its grid adapter and listener; setStats replaces the data and
			// notifies the grid.
			yearView = (CalendarYearView) convertView;
			((MonthStatAdapter) yearView.monthGrid.getAdapter())
					.setStats(item.getStatInfoList());
		}
		yearView.yearView.setText("" + item.mYear);
		return yearView;
	}

}
