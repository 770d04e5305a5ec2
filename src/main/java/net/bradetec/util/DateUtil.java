/*
 * Static date helpers: an inclusive range test of an int time against a StatInfo, a check that a
 * UTC time falls on today's calendar date, and day-number ordinals chosen by the app's current
 * locale.
 */
package net.bradetec.util;

import java.util.Calendar;
import java.util.Locale;

import net.bradetec.MemApplication;
import net.bradetec.model.StatInfo;

public class DateUtil
{
    public static Calendar calendar = Calendar.getInstance();

    public static boolean isWithinStat(int time, StatInfo stat)
    {
        return stat.mStartTime <= time && stat.mEndTime >= time;
    }

    /**
     * Returns true if a UTC time (in milliseconds) corresponds to the current date.
     */
    public static boolean isSameDay(long utc)
    {
        // Both calendars use the default time zone, so "same day" means the same local date, not
        // the same UTC date.
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(utc);

        Calendar nowCal = Calendar.getInstance();
        return eventCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                eventCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                eventCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH);
    }

    private static final String[] ORDINAL_SUFFIXES = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
    public static String ordinal(int i)
    {
        String result;
        Locale locale = MemApplication.getAppContext().getResources().getConfiguration().locale;
        if (locale.getLanguage().equals("zh")) {
            result = i + "日";
        } else {
            // Endings 11 to 13 always take "th": 112 % 100 is 12, giving "112th", while 23 takes
            // ORDINAL_SUFFIXES[23 % 10 = 3], giving "23rd".
            switch (i % 100) {
                case 11:
                case 12:
                case 13:
                    result = i + "th";
                    break;
                default:
                    result = i + ORDINAL_SUFFIXES[i % 10];
            }
        }
        return result;
    }
}
