/*
 * Groups one calendar month's events for statistics. A Unix time in seconds selects the month:
 * setTime caches the short month name, and parseTime fills year, zero-based month and the month's
 * first and last second using the shared DateUtil calendar, so setTime must run before parseTime.
 * Equality and hashing use only year and month.
 */
package net.bradetec.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import net.bradetec.eventbus.MomentStore;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.DateUtil;

public class StatInfo {
	private final static SimpleDateFormat MONTH_SHORT_FORMAT = new SimpleDateFormat(
			"MMM");

	// data
	public int mStartTime, mEndTime;
	public int time;
	public int year, month;
	private int mCount;
	public boolean mAreAllUploaded;

	public ArrayList<MemEvent> mEvents;
	private MemEvent mCoverEvent;

	private String monthString;

	public static StatInfo createInstance(int time, int count, MemEvent[] events, boolean mAreAllUploaded) {
		return new StatInfo(time, count, events, mAreAllUploaded);
	}

	/**
	 * With exactly one event, it is moved from the list into the cover slot, leaving the list
	 * empty; with more, no cover is set here.
	 */
	private StatInfo(int time, int count, MemEvent[] events, boolean mAreAllUploaded) {
		setTime(time);
		parseTime();
		mCount = count;
		mEvents = new ArrayList<MemEvent>();
		this.mAreAllUploaded = mAreAllUploaded;
		if (events != null)
			Collections.addAll(mEvents, events);
		if (mEvents.size() == 1)
			mCoverEvent = mEvents.remove(0);
	}

	/**
	 * The count stays zero here, so getEventsCount falls back to the list size.
	 */
	public StatInfo(int time) {
		setTime(time);
		parseTime();
		mEvents = new ArrayList<MemEvent>();
	}

	public MemEvent getCoverEvent() {
		return mCoverEvent;
	}

	public void addEvent(MemEvent event) {
		// Skips events already present by equals; after an append the first element becomes cover,
		// while mCount is left unchanged.
		if (!mEvents.contains(event)) {
			mEvents.add(event);
			mCoverEvent = mEvents.get(0);
		}
	}

	public void addEventInBatch(MemEvent event) {
		if (!mEvents.contains(event)) {
			// MomentStore picks the insert position; cover and count are then refreshed from the
			// list.
			int index = MomentStore.getInstance().findInsertIndex(event, mEvents);
			mEvents.add(index, event);
			mCoverEvent = mEvents.get(0);
			mCount = mEvents.size();
		}

	}

	public void removeEvent(MemEvent event) {
		mEvents.remove(event);
		// The first event becomes cover only while two or more remain; with one or none the cover
		// is cleared.
		if (mEvents.size() > 1)
			mCoverEvent = mEvents.get(0);
		else
			mCoverEvent = null;
		mCount = mEvents.size();
	}

	public int getEventListSize() {
		return mEvents.size();
	}

	public void parseTime() {
		final Calendar calendar = DateUtil.calendar;
		calendar.clear();
		calendar.setTimeInMillis(((long) time) * 1000);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		mStartTime = (int) (calendar.getTimeInMillis() / 1000);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		// With fields cleared, month + 1 on the lenient calendar means day one of the next month
		// at midnight, rolling month 11 into January of the next year; one second less is this
		// month's last second.
		calendar.set(Calendar.MONTH, month + 1);
		calendar.add(Calendar.SECOND, -1);
		mEndTime = (int) (calendar.getTimeInMillis() / 1000);
	}

	public int getStartTime() {
		return mStartTime;
	}

	public int getEndTime() {
		return mEndTime;
	}
	public int getEventsCount() {
		return mCount != 0 ? mCount : mEvents.size();
	}


	public int getYear() {
		return year;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
		monthString = MONTH_SHORT_FORMAT.format((long)time * 1000);
	}

	public String getMonth() {
		return monthString;
	}

	public String getMonthFullName() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
		long current = ((long) time) * 1000;
		return  sdf.format(new Date(current));
	}

	public int getIntMonth() {
		return month;
	}

	public String getYearAndMonth() {
		// Joins year and zero-based month with no separator: 2020 with month 0 gives 20200, and
		// month 10 gives 202010.
		return "" + getYear() + getIntMonth();
	}

	@Override
	public boolean equals(Object o) {
		boolean isSame = false;
		if(o instanceof StatInfo) {
			final StatInfo other = (StatInfo) o;
			if(other.year == this.year && other.month == this.month)
				isSame = true;
		}
		return isSame;
	}

	@Override
	public int hashCode() {
		Integer value = 17;
		value = value * 37 + year;
		value = value * 37 + month;
		return value;
	}

	public boolean equalsContent(ArrayList<BaseKey> baseList) {
		final int size = mEvents.size();
		if(size == baseList.size()) {
			for(int i = 0; i < size; ++i) {
				if(!mEvents.get(i).equals(baseList.get(i)))
					return false;
			}
			return true;	
		}
		return false;
	}

	@Override
	public String toString() {
		return "StatInfo time: " + time + " date: " + DateFormatter.formatDate(time);
	}

}
