package net.bradetec.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMoment;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.TrunxMomentUpdate;

/**
 * Moments of the own library (room 0) for the sealion stand-in, over the events of SealionStore: one
 * moment per calendar day (device time zone), newest first, its events newest first. After every
 * change of the events (changed) it posts what the screens read: core 11 (the moment updates: an
 * event into its day's moment, 2, or as a new moment, 3; a day that lost events is replaced, 1),
 * core 28 then 30 while the main timeline is open (rows of at most pageSize events; version counts
 * the changes), and for the moment pager (offset +1 = the next newer moment) sp 15 when
 * the reserved window of moments changed and sp 13 when the reserved moment's events did (arg1 0 =
 * own library). A caption belongs to one event of its moment, the one the timeline wrote it to.
 * The timeline readers take a version: they answer the moments as of the newest version announced
 * by 28 up to it (a reader told of none yet, as at version 0, gets the oldest one still held), so
 * that the list changes only once the app was told.
 */
class SealionMoments {
    private final SealionStore store;
    private final LinkedHashMap<Integer, List<MemEvent>> days = new LinkedHashMap<Integer, List<MemEvent>>();
    private final ArrayList<List<MemEvent>> moments = new ArrayList<List<MemEvent>>();
    private final Map<MemEvent, String> captions = new HashMap<MemEvent, String>();
    private final TreeMap<Integer, List<List<MemEvent>>> announced = new TreeMap<Integer, List<List<MemEvent>>>();
    int version;
    boolean timelineOpen;
    private int pageSize = 12;
    private int gridTime = -1, gridFrom, gridTo, eventsTime = -1;
    private List<Integer> gridStarts;
    private List<MemEvent> eventsHeld;

    SealionMoments(SealionStore store) {
        this.store = store;
    }

    /** Opens the timeline slider with rows of rowSize events: every moment counts as inserted (28, 30). */
    synchronized void openTimeline(int rowSize) {
        pageSize = rowSize;
        timelineOpen = true;
        int[] inserted = new int[moments.size()];
        for (int i = 0; i < inserted.length; i++) inserted[i] = moments.get(i).size();
        announced.put(++version, new ArrayList<List<MemEvent>>(moments));
        SLLib.notifyTimelineSliderDataChanged(0, version, inserted, new int[0]);
        SLLib.notifyTimelineSliderRefreshView(0, version);
    }

    /** Regroups the events after they changed and posts what changed (see the class comment). */
    synchronized void changed() {
        LinkedHashMap<Integer, List<MemEvent>> byDay = new LinkedHashMap<Integer, List<MemEvent>>();
        for (MemEvent e : store.events()) {
            int day = day(e.getTime());
            if (!byDay.containsKey(day)) byDay.put(day, new ArrayList<MemEvent>());
            byDay.get(day).add(e);
        }
        ArrayList<TrunxMomentUpdate> updates = new ArrayList<TrunxMomentUpdate>();
        ArrayList<Integer> inserted = new ArrayList<Integer>(), removed = new ArrayList<Integer>();
        for (Map.Entry<Integer, List<MemEvent>> d : days.entrySet()) {
            List<MemEvent> now = byDay.get(d.getKey());
            if (now == null) removed.add(d.getValue().size());
            if (now == null || !now.containsAll(d.getValue())) {
                updates.add(TrunxMomentUpdate.createInstance(TrunxMomentUpdate.MUT_GENERAL, start(d.getValue()),
                        end(d.getValue()), null, now == null ? new MemMoment[0] : new MemMoment[] {memMoment(now)}));
            }
        }
        for (Map.Entry<Integer, List<MemEvent>> d : byDay.entrySet()) {
            List<MemEvent> before = days.get(d.getKey());
            if (before == null) inserted.add(d.getValue().size());
            if (before != null && !d.getValue().containsAll(before)) continue; // replaced whole above
            List<MemEvent> held = before == null ? new ArrayList<MemEvent>() : new ArrayList<MemEvent>(before);
            for (int i = d.getValue().size() - 1; i >= 0; i--) { // oldest first, as the import adds them
                MemEvent e = d.getValue().get(i);
                if (held.contains(e)) continue;
                updates.add(held.isEmpty()
                        ? TrunxMomentUpdate.createInstance(TrunxMomentUpdate.MUT_ADD_NEW_EVENT_AS_NEW_MOMENT, e.getTime(), e.getTime(), copy(e), null)
                        : TrunxMomentUpdate.createInstance(TrunxMomentUpdate.MUT_ADD_NEW_EVENT_INTTO_EXISTING_MOMENT, start(held), end(held), copy(e), null));
                held.add(e);
                held.sort((a, b) -> b.getTime() - a.getTime());
            }
        }
        days.clear();
        days.putAll(byDay);
        moments.clear();
        moments.addAll(byDay.values());
        captions.keySet().retainAll(store.events());
        version++;
        SLLib.notifyBatchMomentsUpdated(updates.toArray(new TrunxMomentUpdate[0]));
        if (timelineOpen) {
            announced.put(version, new ArrayList<List<MemEvent>>(moments));
            SLLib.notifyTimelineSliderDataChanged(0, version, toArray(inserted), toArray(removed));
            SLLib.notifyTimelineSliderRefreshView(0, version);
        }
        if (gridTime != -1 && !gridStarts.equals(starts(gridTime, gridFrom, gridTo))) {
            gridStarts = starts(gridTime, gridFrom, gridTo);
            SLLib.notifyMomentListChanged(0);
        }
        if (eventsTime != -1 && !eventsHeld.equals(eventsOf(eventsTime))) {
            eventsHeld = eventsOf(eventsTime);
            SLLib.notifyMomentGridEventListChanged(0);
        }
    }

    private static int day(int time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000L);
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private static int start(List<MemEvent> moment) {
        return moment.get(moment.size() - 1).getTime();
    }

    private static int end(List<MemEvent> moment) {
        return moment.get(0).getTime();
    }

    private static MemMoment memMoment(List<MemEvent> moment) {
        MemEvent[] events = new MemEvent[moment.size()];
        for (int i = 0; i < events.length; i++) events[i] = copy(moment.get(i));
        return MemMoment.createInstance(day(end(moment)), start(moment), end(moment), moment.get(moment.size() - 1).id,
                moment.get(0).id, events);
    }

    private static MemEvent copy(MemEvent e) {
        return SealionMedia.copy(e);
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    /** The moments of the newest version announced up to version (older ones are dropped). */
    private List<List<MemEvent>> at(int version) {
        Map.Entry<Integer, List<List<MemEvent>>> e = announced.floorEntry(version);
        if (e == null) e = announced.firstEntry();
        if (e == null) return new ArrayList<List<MemEvent>>();
        announced.headMap(e.getKey()).clear();
        return e.getValue();
    }

    synchronized int count(int version) {
        return at(version).size();
    }

    synchronized SPPartialMoment row(int version, int index) {
        return row(at(version), index);
    }

    /** Row of the moments: the moment with its first pageSize events (copies) and caption; null past the end. */
    private SPPartialMoment row(List<List<MemEvent>> moments, int index) {
        if (index < 0 || index >= moments.size()) return null;
        List<MemEvent> all = moments.get(index);
        MemEvent[] held = new MemEvent[Math.min(pageSize, all.size())];
        boolean restUploaded = true;
        String location = "", caption = "";
        for (int i = 0; i < all.size(); i++) {
            MemEvent e = all.get(i);
            if (i < held.length) held[i] = copy(e);
            else if (e.getServerID() <= 0) restUploaded = false;
            if (location.isEmpty() && e.location != null) location = e.location;
            if (caption.isEmpty() && captions.containsKey(e)) caption = captions.get(e);
        }
        return SPPartialMoment.createInstance(start(all), end(all), location, caption, held, restUploaded);
    }

    /**
     * Sets the caption of the moment of event id (held by that event; "" removes it). Returns the
     * new version, or 0 when nothing changed (no such event, or the moment has that caption).
     */
    synchronized int caption(int id, String caption) {
        for (List<MemEvent> moment : moments) {
            for (MemEvent e : moment) {
                if (e.id != id) continue;
                SPPartialMoment row = row(moments, moments.indexOf(moment));
                if (caption == null || caption.equals(row.getCaption())) return 0;
                captions.keySet().removeAll(moment);
                if (!caption.isEmpty()) captions.put(e, caption);
                return ++version;
            }
        }
        return 0;
    }

    // ---- moment pager

    /** Index of the moment holding time, else of the newest one that starts before it, else the oldest. */
    private int centre(int time) {
        for (int i = 0; i < moments.size(); i++) {
            if (start(moments.get(i)) <= time) return i;
        }
        return moments.size() - 1;
    }

    /** Start times of the moments at offsets from..to-1 around time (none: absent ones). */
    private List<Integer> starts(int time, int from, int to) {
        List<Integer> starts = new ArrayList<Integer>();
        for (int offset = from; offset < to; offset++) {
            int i = centre(time) - offset;
            if (i >= 0 && i < moments.size()) starts.add(start(moments.get(i)));
        }
        return starts;
    }

    synchronized void reserveGrid(int time, int from, int to) {
        gridTime = time;
        gridFrom = from;
        gridTo = to;
        gridStarts = starts(time, from, to);
    }

    synchronized SPPartialMoment gridMoment(int time, int offset) {
        return moments.isEmpty() ? null : row(moments, centre(time) - offset);
    }

    /** The events of the moment that holds time (newest first), empty if none does. */
    private List<MemEvent> eventsOf(int time) {
        for (List<MemEvent> moment : moments) {
            if (start(moment) <= time && time <= end(moment)) return new ArrayList<MemEvent>(moment);
        }
        return new ArrayList<MemEvent>();
    }

    synchronized void reserveEvents(int time) {
        eventsTime = time;
        eventsHeld = eventsOf(time);
    }

    synchronized int eventCount(int time) {
        return eventsOf(time).size();
    }

    synchronized MemEvent event(int time, int index) {
        List<MemEvent> events = eventsOf(time);
        return index >= 0 && index < events.size() ? copy(events.get(index)) : null;
    }
}
