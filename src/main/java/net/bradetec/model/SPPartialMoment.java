/*
 * Holds a slice of a moment: an inclusive time range in seconds, a location string, a caption, a
 * list of events and a flag saying whether events beyond this list are uploaded. Every way of
 * filling the object ends in initSelf, which stores the fields and then derives the date strings,
 * short place names and caption. copy reuses initSelf. The constructors always set mEvents, and
 * several methods iterate it without a null check.
 */
package net.bradetec.model;

import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.bradetec.util.DateFormatter;
import net.bradetec.util.DateUtil;

public class SPPartialMoment {

    public int mStartTime;
    public int mEndTime;
    public String mLocation;
    public ArrayList<MemEvent> mEvents;

    public String mCaption = "";
    private String mExtra;
    public boolean mRestAreAllUploaded;

    public String mMomentDay;//20th
    public String mMomentMonth;//Aug
    public String mMomentWeek;//Sat
    public String mMomentYear;//2014
    public Pair<String, String> mPlaces;
    /**
     * One formatter shared by every instance, used only by parseTime.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-EEE-yyyy");

    private SPPartialMoment(int newStartTime, int newEndTime, String newLocation, String newExtra,
                            MemEvent[] events, boolean restAreUploaded) {
        // A null array gives an empty list. Null entries are dropped and order is kept.
        final ArrayList<MemEvent> newEvents = new ArrayList<MemEvent>();
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i] != null) {
                    newEvents.add(events[i]);
                }
            }
        }
        initSelf(newStartTime, newEndTime, newLocation, newExtra, newEvents, restAreUploaded);
    }

    public static SPPartialMoment createInstance(int newStartTime, int newEndTime, String newLocation, String newExtra,
                                                 MemEvent[] events, boolean restAreUploaded) {
        return new SPPartialMoment(newStartTime, newEndTime, newLocation, newExtra, events, restAreUploaded);
    }

    public SPPartialMoment() {
        // With an end time of 0, the date strings describe the epoch date in the default time
        // zone.
        this(0, 0, "", "", null, false);
    }

    private void initSelf(int newStartTime, int newEndTime, String newLocation, String newExtra,
                          ArrayList<MemEvent> newEvents, boolean restAreUploaded) {
        this.mStartTime = newStartTime;
        this.mEndTime = newEndTime;
        this.mLocation = newLocation;
        this.mEvents = newEvents;
        this.mExtra = newExtra;
        this.mRestAreAllUploaded = restAreUploaded;

        // All three parsers read fields assigned just above, so they must run last.
        parseTime();
        parseLocation();
        parseCaption();
    }

    private void parseLocation() {
        if (!TextUtils.isEmpty(mLocation)) {
            LocationInfo info = DateFormatter.parseLocationInfo(mLocation);
            if (info != null) {
                // When the location is empty or does not parse, mPlaces keeps its earlier value,
                // which after copy may come from before the copy.
                mPlaces = info.parseToShortNames();
            }
        }
    }

    private void parseCaption() {
        if (!TextUtils.isEmpty(mExtra)) {
            // Likewise, an empty extra keeps the current caption, which starts as "".
            mCaption = mExtra;
        }
    }

    public String getCaption() {
        return mCaption;
    }

    //Sep-01-Sat-2014
    public void parseTime() {
        long tt = mEndTime;
        tt *= 1000;
        Date dt = new Date(tt);
        String strTime = formatter.format(dt);
        String[] pcs = strTime.split("-");
        mMomentMonth = pcs[0];
        // parseInt drops the leading zero, so "01" reaches DateUtil.ordinal as 1.
        mMomentDay = DateUtil.ordinal(Integer.parseInt(pcs[1]));
        mMomentWeek = pcs[2];
        mMomentYear = pcs[3];
    }

    public void copy(SPPartialMoment pm) {
        // Shares pm's event list rather than copying it, so changes through either object show in
        // both.
        initSelf(pm.mStartTime, pm.mEndTime, pm.mLocation, pm.mExtra, pm.mEvents, pm.mRestAreAllUploaded);
    }

    public int getEventSize() {
        return mEvents != null ? mEvents.size() : 0;
    }

    public String getLocation() {
        return mLocation;
    }

    public ArrayList<MemEvent> getEvents() {
        return mEvents;
    }

    /**
     * Replaces any existing events with a single blank MemEvent.
     */
    public void addEmptyEvent() {
        MemEvent me = new MemEvent();
        if (mEvents == null)
            mEvents = new ArrayList<MemEvent>();
        else
            mEvents.clear();
        mEvents.add(me);
    }

    public boolean containsEvent(MemEvent me) {
        return mEvents != null ? mEvents.contains(me) : false;
    }

    /**
     * Returns the index of the first event that holds the media, checking only the first page
     * events. It returns -1 for null media, a time outside the range or no match. With 10 events
     * and page 3, only indices 0 to 2 are checked.
     */
    public int containsMedia(MemMedia media, int page) {
        if (media == null)
            return -1;

        if (media.time >= mStartTime && media.time <= mEndTime) {
            int pageSize = mEvents.size();
            if (pageSize > page) {
                pageSize = page;
            }
            for (int i = 0; i < pageSize; i++) {
                if (mEvents.get(i).containsMedia(media)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean containsEvent(int time) {
        return time >= mStartTime && time <= mEndTime;
    }

    public boolean containsMedia(MemMedia media) {
        for (MemEvent e : mEvents) {
            if (e.containsMedia(media))
                return true;
        }
        return false;
    }

    public boolean isThisMoment(int time) {
        return time >= mStartTime && time <= mEndTime;
    }

    public int getStartTime() {
        return mStartTime;
    }

    /**
     * Starts true and stays true only while every event has a server id above 0, so an empty list
     * gives true. When the list has reached pageSize, mRestAreAllUploaded must also be true.
     * Example: 5 uploaded events, pageSize 5 and a false flag give false.
     */
    public boolean isThisMomentUploaded(int pageSize) {
        boolean isSameMoment = true;
        for (MemEvent e : mEvents) {
            isSameMoment = e.getServerID() > 0;
            if (!isSameMoment)
                break;
        }
        if (mEvents.size() >= pageSize) {
            isSameMoment = isSameMoment && mRestAreAllUploaded;
        }

        return isSameMoment;
    }
    /**
     * subIndex counts from 1: subIndex 3 checks the event at index 2. If the list is shorter than
     * subIndex, only the flag decides. A subIndex of 0 with a non-empty list reads index -1 and
     * throws.
     */
    public boolean isThisMomentRestEventUploaded(int subIndex) {
        if (mEvents.size() >= subIndex) {
            MemEvent item = mEvents.get(subIndex - 1);
            return item.getServerID() > 0 && mRestAreAllUploaded;
        }
        return mRestAreAllUploaded;
    }
    public MemEvent getFirstEvent(){
        return mEvents.get(0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" mStartTime: ").append(mStartTime);
        sb.append(" mEndTime: ").append(mEndTime);
        sb.append(" mLocation: ").append(mLocation);
        sb.append(" mEvents: ").append(mEvents != null ? mEvents.toString() : "null");
        sb.append(" size: ").append(mEvents != null ? mEvents.size() : "0");
        return sb.toString();
    }

}
