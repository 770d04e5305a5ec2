/*
 * Page fragment bound to one MomentItem, taken from the activity's moment list at its "pos"
 * argument during onCreate. Event count, events and reservations come from SLLib keyed by the
 * moment's start time; with no moment the count is 0 and every event is null. getColumnCount tells
 * the pager whether the page is gone, unchanged or moved, rewriting "pos" when it moved.
 * Selections are keyed by "moment: " plus the start time.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;

import net.bradetec.analytics.Analytics;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;

public class PaginateMomentEventsListFragment extends PaginateEventsListFragment {

	private MomentItem momentItem;

	/**
	 * Position and selection mode go into arguments that the base onCreate reads.
	 */
	public static PaginateMomentEventsListFragment newInstance(int position, int selectionMode) {
		PaginateMomentEventsListFragment f = new PaginateMomentEventsListFragment();

		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putInt("mode", selectionMode);
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because position2 must already hold the "pos" argument.
		momentItem = getMoment();

	}

	@Override
	public void onResume() {
		super.onResume();
		onRefresh();

	}

	@Override
	public void begin() {
		super.begin();
		// Tracked after every event has been selected.
		Analytics.getInstance().trackEvent("Select_All_Events", "SAE_Moment_Clciked", "select all moment events");

	}

	@Override
	public int getColumnCount() {
		PaginateMomentEventsListActivity activity = (PaginateMomentEventsListActivity) getActivity();

		// No bound moment means the pager should drop this page.
		if (momentItem == null) {
			position2 = PagerAdapter.POSITION_NONE;
			return position2;
		}

		// Example: a page created at 3 whose item is now at 5 sets position2 to 5 and returns 5;
		// at 3 it returns POSITION_UNCHANGED; if missing, POSITION_NONE.
		int newPos = activity.positionOf(momentItem);
		if (newPos == -1) {
			position2 = PagerAdapter.POSITION_NONE;
			return position2;
		}
		if (newPos == position2)
			return PagerAdapter.POSITION_UNCHANGED;
		position2 = newPos;

		// Keeps the argument in step so getRowCount, and with it findFragment, see the new index.
		getArguments().putInt("pos", position2);

		return position2;
	}

	private MomentItem getMoment() {

		PaginateMomentEventsListActivity activity = (PaginateMomentEventsListActivity) getActivity();

		return activity != null ? activity.showExportProgress(position2) : null;
	}

	@Override
	protected MemEvent getEventAt(int i) {
		return momentItem != null ? SLLib.getEventInMoment_deprecated(momentItem.getMomentStartTime(), i) : null;
	}

	@Override
	protected int getEventCount() {
		return momentItem != null ? SLLib.getEventCountInMoment_deprecated(momentItem.getMomentStartTime()) : 0;
	}

	@Override
	protected void reserveRange(int reserveFrom, int reserveTo, int keepFrom, int keepTo) {
		if (momentItem != null) {
			SLLib.reserveEventsInMoment_deprecated(momentItem.getMomentStartTime(), reserveFrom, reserveTo, keepFrom, keepTo);
		}
	}

	@Override
	protected void onEventClicked(MemEvent e) {
		AllEventFullViewActivity.start(getActivity(), e);
	}

	@Override
	public String getLabel() {
		return momentItem != null ? "moment: " + momentItem.getMomentStartTime() : "";
	}
}
