package net.bradetec.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.TotalStatInfo;

/**
 * Local library of the sealion stand-in: the events of this device in memory, newest first, and
 * the main timeline (room 0) built from them as one moment per calendar day. version grows with
 * every change of the moments. Called from the import thread and the main thread alike.
 */
class SealionStore {
    private final ArrayList<MemEvent> events = new ArrayList<MemEvent>();
    private final ArrayList<Integer> days = new ArrayList<Integer>();
    private final ArrayList<List<MemEvent>> moments = new ArrayList<List<MemEvent>>();
    private int nextId = 1;
    int version;
    private int pageSize = 12; // events held by one timeline row
    volatile boolean timelineOpen;

    /** Adds an event not yet known (by time + hash) and gives it a local id. */
    synchronized boolean add(MemEvent e) {
        if (e == null || events.contains(e)) return false;
        e.id = nextId++;
        int i = 0;
        while (i < events.size() && events.get(i).getTime() >= e.getTime()) i++;
        events.add(i, e);
        return true;
    }

    /** Import duplicate test: a major media at that path with that size, in an event of that time. */
    synchronized boolean containsMedia(String path, int size, int time) {
        for (MemEvent e : events) {
            MemMedia m = e.getMajorMedia();
            if (m != null && e.getTime() == time && m.size == size && (path.equals(m.originName) || path.equals(m.filename))) {
                return true;
            }
        }
        return false;
    }

    synchronized TotalStatInfo totals() {
        int image = 0, video = 0, audio = 0, unuploaded = 0, unuploadedPhotos = 0;
        for (MemEvent e : events) {
            MemMedia m = e.getMajorMedia();
            boolean photo = m != null && m.fileType == 2;
            if (photo) image++;
            if (m != null && m.fileType == 4) video++;
            if (e.hasAudio()) audio++;
            if (e.getServerID() <= 0) {
                unuploaded++;
                if (photo) unuploadedPhotos++;
            }
        }
        return TotalStatInfo.createInstance(image, video, 0, audio, unuploaded, unuploadedPhotos);
    }

    /** Opens the timeline slider: every moment counts as inserted. */
    synchronized int[][] openTimeline(int rowSize) {
        pageSize = rowSize;
        timelineOpen = true;
        days.clear();
        moments.clear();
        return regroup();
    }

    /** Regroups the moments and returns the event counts of the inserted and of the removed moments. */
    synchronized int[][] regroup() {
        Map<Integer, List<MemEvent>> byDay = new LinkedHashMap<Integer, List<MemEvent>>();
        Calendar c = Calendar.getInstance();
        for (MemEvent e : events) {
            c.setTimeInMillis(e.getTime() * 1000L);
            int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
            if (!byDay.containsKey(day)) byDay.put(day, new ArrayList<MemEvent>());
            byDay.get(day).add(e);
        }
        ArrayList<Integer> inserted = new ArrayList<Integer>(), removed = new ArrayList<Integer>();
        for (Map.Entry<Integer, List<MemEvent>> d : byDay.entrySet()) {
            if (!days.contains(d.getKey())) inserted.add(d.getValue().size());
        }
        for (int i = 0; i < days.size(); i++) {
            if (!byDay.containsKey(days.get(i))) removed.add(moments.get(i).size());
        }
        days.clear();
        days.addAll(byDay.keySet());
        moments.clear();
        moments.addAll(byDay.values());
        version++;
        return new int[][] {toArray(inserted), toArray(removed)};
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    synchronized int momentCount() {
        return moments.size();
    }

    /** Timeline row: the first pageSize events of the day; null past the end. */
    synchronized SPPartialMoment moment(int index) {
        if (index < 0 || index >= moments.size()) return null;
        List<MemEvent> all = moments.get(index);
        List<MemEvent> held = all.subList(0, Math.min(pageSize, all.size()));
        boolean restUploaded = true;
        String location = "";
        for (int i = 0; i < all.size(); i++) {
            MemEvent e = all.get(i);
            if (i >= held.size() && e.getServerID() <= 0) restUploaded = false;
            if (location.isEmpty() && e.location != null) location = e.location;
        }
        return SPPartialMoment.createInstance(all.get(all.size() - 1).getTime(), all.get(0).getTime(), location, "",
                held.toArray(new MemEvent[0]), restUploaded);
    }
}
