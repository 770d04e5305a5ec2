/*
 * Orders CalendarItemInfo objects by mYear, newest year first, and equal years compare as 0. For
 * example 2014 against 2013 returns -1, so 2014 sorts ahead.
 */
package net.bradetec.eventbus;

import java.util.Comparator;

import net.bradetec.model.CalendarItemInfo;

public class CalendarYearComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		CalendarItemInfo o1 = (CalendarItemInfo) arg0;
		CalendarItemInfo o2 = (CalendarItemInfo) arg1;
		return compareYears(o1, o2);
	}

	public int compareYears(CalendarItemInfo o1, CalendarItemInfo o2) {
		int result = 0;
		if (o1.mYear < o2.mYear) {
			result = 1;
		} else if (o1.mYear > o2.mYear) {
			result = -1;
		}
		return result;
	}

}
