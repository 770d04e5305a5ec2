/*
 * Describes a change to the moment timeline: an update type, a time range, the event involved and
 * the affected moments. The type constants name the cases, from no update to an event added to an
 * existing or to a new moment.
 */
package net.bradetec.model;

public class TrunxMomentUpdate {
    public static final int MUT_NULL = 0;
    public final static int MUT_GENERAL = 1;
    public final static int MUT_ADD_NEW_EVENT_INTTO_EXISTING_MOMENT = 2;
    public final static int MUT_ADD_NEW_EVENT_AS_NEW_MOMENT = 3;
    public int mType, startTime, endTime;
    public MemEvent event;
    public MemMoment[] moments;
    
    public static TrunxMomentUpdate createInstance(int type, int startTime, int endTime,
            MemEvent event, MemMoment[] moments) {
        return new TrunxMomentUpdate(type, startTime, endTime, event, moments);
    }

    public TrunxMomentUpdate(int type, int startTime, int endTime,
            MemEvent event, MemMoment[] moments) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.event = event;
        this.moments = moments;
        this.mType = type;
    }
    
    @Override
    public String toString() {
        // Needs a non-null moments array, since it reads its length.
        return " type: " + mType + " startTime: " + startTime +
                " endTime: " + endTime + "\n event: " + event + "\n moments: "
                + moments + "\n size: " + moments.length;
    }
}
