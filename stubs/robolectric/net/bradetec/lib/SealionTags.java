package net.bradetec.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;

/**
 * Tag part of the sealion stand-in: the user's tags (ids from 1, category 0) and, kept
 * with the events of SealionStore, which event carries which tag (MemEvent.mTags). Besides them
 * the smart categories (tag id 0): videos (file type 4) and photos with voice, "EchoPix" (3).
 * Also the two views over one tag's events: the tag grid slider (rows of 4) and the full-screen
 * viewer by tag. Each has a version that grows with every change of its list.
 */
class SealionTags {
    static final int FILE_TYPE_ECHO = 3, FILE_TYPE_VIDEO = 4;

    private final SealionStore store;
    private final Map<Long, String> names = new LinkedHashMap<Long, String>();
    private long nextId = 1;

    /** An open view over the events of one tag (tagId != 0) or one file type (tagId 0). */
    static final class View {
        final long tagId;
        final int fileType;
        final int anchorTime, anchorId; // events newer than this are "above" the view's start
        List<MemEvent> events;
        int version = 1;

        View(long tagId, int fileType, int anchorTime, int anchorId, List<MemEvent> events) {
            this.tagId = tagId;
            this.fileType = fileType;
            this.anchorTime = anchorTime;
            this.anchorId = anchorId;
            this.events = events;
        }

        /** Newer than the anchor in the store's order (newest first; equal times in the order added). */
        boolean above(MemEvent e) {
            return e.getTime() > anchorTime || e.getTime() == anchorTime && e.id < anchorId;
        }

        /** Events above the anchor in list but not in other. */
        int aboveMissing(List<MemEvent> list, List<MemEvent> other) {
            int n = 0;
            for (MemEvent e : list) {
                if (above(e) && !other.contains(e)) n++;
            }
            return n;
        }

        MemEvent get(int i) {
            return i >= 0 && i < events.size() ? copy(events.get(i)) : null;
        }
    }

    View grid, detail;

    /** A new object for the event, as the native side makes for every event it hands out (callers change theirs). */
    static MemEvent copy(MemEvent e) {
        return SealionMedia.copy(e);
    }

    static MemEvent[] copies(List<MemEvent> events) {
        MemEvent[] result = new MemEvent[events.size()];
        for (int i = 0; i < result.length; i++) result[i] = copy(events.get(i));
        return result;
    }

    SealionTags(SealionStore store) {
        this.store = store;
    }

    /** A blank name or one another tag has is refused: false. */
    private boolean nameFree(String name, long except) {
        if (name == null || name.trim().isEmpty()) return false;
        for (Map.Entry<Long, String> t : names.entrySet()) {
            if (t.getKey() != except && t.getValue().equals(name)) return false;
        }
        return true;
    }

    synchronized boolean add(String name) {
        if (!nameFree(name, 0)) return false;
        names.put(nextId++, name);
        return true;
    }

    synchronized boolean rename(long tagId, String name) {
        if (!names.containsKey(tagId) || !nameFree(name, tagId)) return false;
        names.put(tagId, name);
        return true;
    }

    /** Drops the tag and takes it off its events; returns those events. */
    synchronized List<MemEvent> remove(long tagId) {
        if (names.remove(tagId) == null) return new ArrayList<MemEvent>();
        return untag(ids(withTag(tagId, 0)), new long[] {tagId});
    }

    synchronized TrunxTag[] tags() {
        ArrayList<TrunxTag> result = new ArrayList<TrunxTag>();
        for (Map.Entry<Long, String> t : names.entrySet()) {
            result.add(TrunxTag.createInstance(t.getKey(), t.getValue()));
        }
        return result.toArray(new TrunxTag[0]);
    }

    /** User tags with count and cover (newest event's thumbnail), then the smart categories that have events. */
    synchronized TagDetail[] details() {
        ArrayList<TagDetail> result = new ArrayList<TagDetail>();
        for (Map.Entry<Long, String> t : names.entrySet()) {
            result.add(detail(t.getKey(), t.getValue(), 0, withTag(t.getKey(), 0)));
        }
        for (int fileType : new int[] {FILE_TYPE_VIDEO, FILE_TYPE_ECHO}) {
            List<MemEvent> events = withTag(0, fileType);
            if (!events.isEmpty()) result.add(detail(0, "", fileType, events));
        }
        return result.toArray(new TagDetail[0]);
    }

    private static TagDetail detail(long id, String name, int fileType, List<MemEvent> events) {
        String cover = events.isEmpty() ? "" : events.get(0).getThumbnailPath();
        return TagDetail.createInstance(id, name, events.size(), cover, fileType);
    }

    /** Events of the tag, or with tagId 0 of the file type, newest first. */
    synchronized List<MemEvent> withTag(long tagId, int fileType) {
        ArrayList<MemEvent> result = new ArrayList<MemEvent>();
        for (MemEvent e : store.events()) {
            if (tagId != 0 ? hasTag(e, tagId) : isOfFileType(e, fileType)) result.add(e);
        }
        return result;
    }

    private static boolean isOfFileType(MemEvent e, int fileType) {
        MemMedia major = e.getMajorMedia();
        return fileType == FILE_TYPE_ECHO ? e.hasAudio() : major != null && major.fileType == fileType;
    }

    private static boolean hasTag(MemEvent e, long tagId) {
        if (e.mTags != null) {
            for (long t : e.mTags) {
                if (t == tagId) return true;
            }
        }
        return false;
    }

    private static int[] ids(List<MemEvent> events) {
        int[] ids = new int[events.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = events.get(i).id;
        return ids;
    }

    /** Puts the existing tags of tagIds on the events of eventIds; returns the events that changed. */
    synchronized List<MemEvent> tag(int[] eventIds, long[] tagIds) {
        ArrayList<MemEvent> changed = new ArrayList<MemEvent>();
        for (MemEvent e : byIds(eventIds)) {
            long[] tags = e.mTags != null ? e.mTags : new long[0];
            int n = tags.length;
            for (long t : tagIds) {
                if (names.containsKey(t) && !hasTag(e, t)) {
                    tags = Arrays.copyOf(tags, tags.length + 1);
                    tags[tags.length - 1] = t;
                    e.mTags = tags;
                }
            }
            if (tags.length != n) changed.add(e);
        }
        return changed;
    }

    synchronized List<MemEvent> untag(int[] eventIds, long[] tagIds) {
        ArrayList<MemEvent> changed = new ArrayList<MemEvent>();
        for (MemEvent e : byIds(eventIds)) {
            boolean had = false;
            for (long t : tagIds) {
                if (hasTag(e, t)) {
                    e.removeTag(t);
                    had = true;
                }
            }
            if (had) changed.add(e);
        }
        return changed;
    }

    private List<MemEvent> byIds(int[] eventIds) {
        ArrayList<MemEvent> result = new ArrayList<MemEvent>();
        for (MemEvent e : store.events()) {
            for (int id : eventIds) {
                if (e.id == id) result.add(e);
            }
        }
        return result;
    }

    synchronized View open(long tagId, int fileType, int anchorTime, int anchorId) {
        return new View(tagId, fileType, anchorTime, anchorId, withTag(tagId, fileType));
    }

    /**
     * Re-reads the view's list; if it changed, the version grows and the result is {inserted,
     * removed} counted above the anchor, else null.
     */
    synchronized int[] update(View v) {
        List<MemEvent> now = withTag(v.tagId, v.fileType);
        if (now.equals(v.events)) return null;
        int[] diff = {v.aboveMissing(now, v.events), v.aboveMissing(v.events, now)};
        v.events = now;
        v.version++;
        return diff;
    }
}
