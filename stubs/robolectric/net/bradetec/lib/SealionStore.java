package net.bradetec.lib;

import java.util.ArrayList;
import java.util.List;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.TotalStatInfo;

/**
 * Local library of the sealion stand-in: the events of this device in memory, newest first (their
 * moments and the main timeline are SealionMoments'). Called from the import thread and the main
 * thread alike.
 */
class SealionStore {
    private final ArrayList<MemEvent> events = new ArrayList<MemEvent>();
    private int nextId = 1;

    /** Adds an event not yet known (by time + hash) and gives it a local id. */
    synchronized boolean add(MemEvent e) {
        if (e == null || events.contains(e)) return false;
        e.id = nextId++;
        int i = 0;
        while (i < events.size() && events.get(i).getTime() >= e.getTime()) i++;
        events.add(i, e);
        return true;
    }

    /** The events held, newest first (a copy of the list; the events themselves are shared). */
    synchronized ArrayList<MemEvent> events() {
        return new ArrayList<MemEvent>(events);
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

    /** Drops these events (equal by time + hash); true if any was held. */
    synchronized boolean remove(java.util.Collection<MemEvent> gone) {
        return events.removeAll(gone);
    }

    synchronized TotalStatInfo totals() {
        int image = 0, video = 0, audio = 0, unuploaded = 0, unuploadedPhotos = 0;
        for (MemEvent e : events) {
            MemMedia m = e.getMajorMedia();
            boolean photo = m != null && m.fileType == 2;
            if (photo && e.getType() == 0) image++; // each event once, by its type: an echo photo is an audio
            if (m != null && m.fileType == 4) video++;
            if (e.getType() == 1) audio++;
            if (e.getServerID() <= 0) {
                unuploaded++;
                if (photo) unuploadedPhotos++;
            }
        }
        return TotalStatInfo.createInstance(image, video, 0, audio, unuploaded, unuploadedPhotos);
    }

    /** Bytes of the library's own files (major media and voice), as they count against the quota. */
    synchronized long mediaBytes() {
        long bytes = 0;
        for (MemEvent e : events) {
            MemMedia major = e.getMajorMedia(), voice = e.getAudioMedia();
            if (major != null) bytes += major.size;
            if (voice != null) bytes += voice.size;
        }
        return bytes;
    }
}
