/*
 * Groups MemEvent objects under a start and end time in seconds, and keeps day, month, weekday and
 * year strings taken from the end time. Identity rests only on startTime: equals, hashCode and the
 * key all come from it, while equalsContent compares the event lists element by element. Only the
 * private constructor, reached through createInstance, fills the date strings, the key and the
 * list. The no-arg constructor leaves them null.
 */
package net.bradetec.model;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MemMoment {
    public String filepath;
    public Bitmap mCover;
    public static MemMoment createInstance(int newID, int newStartTime, int newEndTime, int newStartEventID,
                                           int newEndEventID, MemEvent[] newEvents) {
        return new MemMoment(newID, newStartTime, newEndTime, newStartEventID, newEndEventID, newEvents);
    }

    public int id;
    public String path;
    public int startTime, endTime, startEventID, endEventID;
    public ArrayList<MemEvent> events;

    public String mMomentDay;//20
    public String mMomentMonth;//Aug
    public String mMomentWeek;//Sat
    public String mMomentYear;//2014

    public int mOrigid;


    public MemMoment() {
        super();
    }

    private MemMoment(int newID, int newStartTime, int newEndTime, int newStartEventID, int newEndEventID,
                      MemEvent[] newEvents) {
        id = newID;
        startTime = newStartTime;
        endTime = newEndTime;

        // parseTime reads endTime, so it has to run after the time fields are assigned.
        parseTime();

        startEventID = newStartEventID;
        endEventID = newEndEventID;
        events = new ArrayList<MemEvent>();
        // A null array gives an empty list, and null entries are skipped.
        if (newEvents != null) {
            for (int i = 0; i < newEvents.length; i++) {
                if (newEvents[i] != null) {
                    events.add(newEvents[i]);
                }
            }
        }
        // The key is the start time as decimal text, for example 1409529600 gives "1409529600".
        key = String.valueOf(startTime);
    }
    public Bitmap getMomentCover(){
        return mCover;
    }
    private String key;

    public String getKey() {
        return key;
    }

    //Sep-01-Sat-2014
    private void parseTime(){
        // Month and weekday names follow the default locale, and the date follows the default time
        // zone.
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-EEE-yyyy");
        // The times are seconds. Widening to long before multiplying by 1000 keeps the millisecond
        // value from overflowing int.
        long tt = endTime;
        tt *= 1000;
        Date dt = new Date(tt);
        String strTime = formatter.format(dt);
        String[]pcs = strTime.split("-");
        mMomentMonth = pcs[0];
        mMomentDay = pcs[1];
        mMomentWeek = pcs[2];
        mMomentYear = pcs[3];
    }

    @Override
    public String toString() {
        return "id: " + id + ", startTime: " + startTime + ", endTime: " + endTime
                + ", startEventID: " + startEventID + ", endEventID: " + endEventID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MemMoment)) {
            return false;
        }
        return ((MemMoment) o).startTime == startTime;
    }

    @Override
    public int hashCode() {
        return startTime + 629;
    }

    /**
     * Compares the events pairwise in list order, so the same events in a different order are
     * unequal. The list is null for objects from the no-arg constructor.
     */
    public boolean equalsContent(MemMoment mm) {
        int memEventSize = events.size();
        if (memEventSize != mm.events.size()) {
            return false;
        }
        for (int i = 0; i < memEventSize; i++) {
            if (!events.get(i).equals(mm.events.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean containsMedia(MemMedia media) {
        for (MemEvent e : events) {
            if (e.containsMedia(media))
                return true;
        }
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    public MemEvent getFirstEvent(){
        return events.get(0);
    }
}
