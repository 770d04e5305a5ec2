/*
 * Page fragment bound to one month StatInfo, taken from the MomentStore list at its "pos" argument
 * during onCreate. Event count, events and reservations come from SLLib for that month's start and
 * end times; with no StatInfo the count is 0 and events are null. getColumnCount reports to the
 * pager whether the page is gone, unchanged or moved, using MomentStore.indexOfStatInfo and
 * rewriting "pos" when it moved. Selections are keyed by "month" plus the start time.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

import net.bradetec.analytics.Analytics;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.StatInfo;
import net.bradetec.util.Logger;

public class PaginateMonthEventsListFragment extends PaginateEventsListFragment implements PageListener, SizeProvider {

	private StatInfo statInfo;

	public static PaginateMonthEventsListFragment newInstance(int position, int selectionMode) {
		PaginateMonthEventsListFragment f = new PaginateMonthEventsListFragment();

		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putInt("mode", selectionMode);
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run after super.onCreate so position2 holds the "pos" argument.
		statInfo = getStatInfo();

	}

	@Override
	public void onResume() {
		super.onResume();
		onRefresh();

	}

	@Override
	public void begin() {
		super.begin();
		Analytics.getInstance().trackEvent("Select_All_Events", "SAE_Month_Clciked", "select all month events");

	}

	@Override
	public int getColumnCount() {
		// Stays POSITION_NONE when there is no StatInfo or it is no longer in the list.
		int result = PagerAdapter.POSITION_NONE;

		if (statInfo == null)
			position2 = PagerAdapter.POSITION_NONE;
		else {
			int pos = MomentStore.getInstance().indexOfStatInfo(statInfo);
			if (pos == -1)
				position2 = PagerAdapter.POSITION_NONE;
			else {
				// Example: created at 2 and now found at 4 returns 4 and rewrites "pos"; found at
				// 2 returns POSITION_UNCHANGED.
				if (pos == position2)
					result = PagerAdapter.POSITION_UNCHANGED;
				else {
					position2 = pos;
					getArguments().putInt("pos", position2);
					result = position2;
				}
			}
		}
		return result;
	}

	public StatInfo getStatInfo() {

		ArrayList<StatInfo> list = MomentStore.getInstance().getStatInfos();

		// A position past the end of the list leaves the page without a month and so without
		// events.
		return list.size() > position2 ? list.get(position2) : null;
	}

	@Override
	protected MemEvent getEventAt(int i) {
		return statInfo != null ? SLLib.getEventInMonth_deprecated(statInfo.getStartTime(), statInfo.getEndTime(), i) : null;
	}

	@Override
	protected int getEventCount() {
		int totalCount = statInfo != null ? SLLib.getEventCountInMonth_deprecated(statInfo.getStartTime(), statInfo.getEndTime()) : 0;
		// Logged only when a month is bound.
		if (statInfo != null)
			Logger.info("totalcount", "getTotalEventCount minfo: " + statInfo + " count: " + totalCount);
		return totalCount;
	}

	@Override
	protected void reserveRange(int reserveFrom, int reserveTo, int keepFrom, int keepTo) {
		if (statInfo != null)
			SLLib.reserveEventsInMonth_deprecated(statInfo.getStartTime(), statInfo.getEndTime(), reserveFrom, reserveTo, keepFrom, keepTo);
	}

	@Override
	protected void onEventClicked(MemEvent e) {

		AllEventFullViewActivity.start(getActivity(), e);
	}

	@Override
	public String getLabel() {
		return statInfo == null ? "" : "month" + statInfo.getStartTime();
	}
}
