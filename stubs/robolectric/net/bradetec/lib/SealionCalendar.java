package net.bradetec.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.bradetec.model.MemEvent;
import net.bradetec.model.StatInfo;

/**
 * Calendar part of the sealion stand-in: event statistics per day, week, month or year
 * and the month grids, both computed from the events held by SealionStore. The store holds every
 * event in memory, so any range of a month is readable at once.
 */
class SealionCalendar {
    private final SealionStore store;
    private int type, from, to, max; // the last statistics asked for; type 0 = none yet

    SealionCalendar(SealionStore store) {
        this.store = store;
    }

    /** getEventStat, called (type, from, to, max): one StatInfo per bucket, newest first. */
    synchronized StatInfo[] stats(int type, int from, int to, int max) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.max = max;
        return compute();
    }

    /** Type of the statistics last asked for (0 = none). */
    synchronized int statType() {
        return type;
    }

    /** The statistics last asked for, over the events held now, up to now at least. */
    synchronized StatInfo[] restat() {
        to = Math.max(to, (int) (System.currentTimeMillis() / 1000));
        return compute();
    }

    private StatInfo[] compute() {
        ArrayList<StatInfo> out = new ArrayList<StatInfo>();
        List<MemEvent> bucket = new ArrayList<MemEvent>();
        int start = 0;
        for (MemEvent e : store.events()) {
            int t = e.getTime();
            if (t < from || t > to) continue;
            int b = bucketStart(type, t);
            if (!bucket.isEmpty() && b != start) {
                out.add(stat(start, bucket));
                bucket.clear();
            }
            if (out.size() >= max) break;
            start = b;
            bucket.add(e);
        }
        if (!bucket.isEmpty() && out.size() < max) out.add(stat(start, bucket));
        return out.toArray(new StatInfo[0]);
    }

    /** The newest event is the cover (a lone event in the array is taken as the cover). */
    private static StatInfo stat(int start, List<MemEvent> events) {
        boolean uploaded = true;
        for (MemEvent e : events) {
            uploaded &= e.getServerID() > 0;
        }
        return StatInfo.createInstance(start, events.size(), new MemEvent[] {SealionTags.copy(events.get(0))}, uploaded);
    }

    /** First second of the day (1), week (2), month (3) or year (4) of time, in local time. */
    static int bucketStart(int type, int time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (type) {
            case SLLib.STAT_TYPE_WEEK:
                while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case SLLib.STAT_TYPE_MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case SLLib.STAT_TYPE_YEAR:
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** The events of [start, end] (a month grid), newest first. */
    ArrayList<MemEvent> inRange(int start, int end) {
        ArrayList<MemEvent> result = new ArrayList<MemEvent>();
        for (MemEvent e : store.events()) {
            if (e.getTime() >= start && e.getTime() <= end) result.add(e);
        }
        return result;
    }
}
