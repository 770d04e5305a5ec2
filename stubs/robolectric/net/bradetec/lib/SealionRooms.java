package net.bradetec.lib;

import android.app.Application;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPMember;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.util.DateFormatter;

/**
 * Album side of the sealion stand-in. The album server is out of reach, so what it keeps is kept on this
 * machine in <files>/sealion/rooms.json and shared by every account of the run, as SealionServer keeps the
 * accounts: albums ("rooms") with an owner, members (uid, name), an invitation code, a status (1 open,
 * 2 locked, 3 closed) and the events shared into them with the member who added each (stored whole, as a
 * MemEvent Parcel in Base64, numbered by the album, that number also their server id) with its own copy of
 * their files in <files>/sealion/rooms/<id>/ (thumbnail and voice come with the event, the major media is the
 * cachePath members download it from). Result codes: 0 ok, 4001 no open album has that code, 4002 the album is
 * locked, 4003 not allowed (not a member, or an owner-only action). The client's view of an open album
 * timeline (moments per calendar day, newest first, and its version) is kept in memory.
 */
class SealionRooms {
    static final int NO_ROOM = 4001, LOCKED = 4002, NOT_ALLOWED = 4003;
    private static final int ROW = 9; // events a timeline row holds: the cells of its lattice
    private static SealionRooms instance;

    static final class Room {
        int id, status = SPRoom.SPRS_NORMAL, created;
        String name, owner, code;
        final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>(); // uid -> name
        final ArrayList<MemEvent> events = new ArrayList<MemEvent>(); // newest first
        final HashMap<MemEvent, String> addedBy = new HashMap<MemEvent, String>();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "sealion");
    private final ArrayList<Room> rooms = new ArrayList<Room>();
    private final Map<Integer, List<List<MemEvent>>> timelines = new HashMap<Integer, List<List<MemEvent>>>();
    private final Map<Integer, Integer> versions = new HashMap<Integer, Integer>();

    /** The albums of the running application. */
    static synchronized SealionRooms get() {
        if (instance == null || instance.app != RuntimeEnvironment.getApplication()) instance = new SealionRooms();
        return instance;
    }

    private SealionRooms() {
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(dir, "rooms.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Room r = new Room();
                r.id = o.getInt("id");
                r.status = o.getInt("status");
                r.created = o.getInt("created");
                r.name = o.getString("name");
                r.owner = o.getString("owner");
                r.code = o.getString("code");
                JSONObject members = o.getJSONObject("members");
                for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                    String uid = it.next();
                    r.members.put(uid, members.getString(uid));
                }
                JSONArray events = o.getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    MemEvent e = unpack(events.getJSONObject(j).getString("event"));
                    r.events.add(e);
                    r.addedBy.put(e, events.getJSONObject(j).getString("by"));
                }
                rooms.add(r);
            }
        } catch (IOException | JSONException e) {
            // no albums yet
        }
    }

    private synchronized void save() {
        try {
            JSONArray list = new JSONArray();
            for (Room r : rooms) {
                JSONArray events = new JSONArray();
                for (MemEvent e : r.events) {
                    events.put(new JSONObject().put("by", r.addedBy.get(e)).put("event", pack(e)));
                }
                list.put(new JSONObject().put("id", r.id).put("status", r.status).put("created", r.created)
                        .put("name", r.name).put("owner", r.owner).put("code", r.code)
                        .put("members", new JSONObject(r.members)).put("events", events));
            }
            dir.mkdirs();
            Files.write(new File(dir, "rooms.json").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pack(MemEvent e) {
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        String s = Base64.getEncoder().encodeToString(p.marshall());
        p.recycle();
        return s;
    }

    /** A copy of its own, as the device receives events from the server. */
    static MemEvent copy(MemEvent e) {
        return unpack(pack(e));
    }

    private static MemEvent unpack(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        Parcel p = Parcel.obtain();
        p.unmarshall(b, 0, b.length);
        p.setDataPosition(0);
        MemEvent e = MemEvent.CREATOR.createFromParcel(p);
        p.recycle();
        return e;
    }

    // ---- the server's side ----

    synchronized Room room(int id) {
        for (Room r : rooms) {
            if (r.id == id) return r;
        }
        return null;
    }

    /** The open and locked albums of which uid is a member, newest first. */
    synchronized List<Room> list(String uid) {
        ArrayList<Room> mine = new ArrayList<Room>();
        for (Room r : rooms) {
            if (r.status != SPRoom.SPRS_CLOSED && r.members.containsKey(uid)) mine.add(0, r);
        }
        return mine;
    }

    synchronized SPRoom view(Room r, String uid) {
        String cover = "";
        if (!r.events.isEmpty()) {
            MemEvent newest = r.events.get(0);
            cover = newest.getThumbnailPath().isEmpty() ? newest.getValidMajorPath() : newest.getThumbnailPath();
        }
        return SPRoom.createInstance(r.id, serverId(r), uid.equals(r.owner), r.status, r.name, r.members.size(),
                r.events.size(), cover, r.created, r.code);
    }

    static int serverId(Room r) {
        return 7000 + r.id;
    }

    synchronized Room create(String uid, String userName, String name) {
        Room r = new Room();
        r.id = rooms.isEmpty() ? 1 : rooms.get(rooms.size() - 1).id + 1;
        r.name = name;
        r.owner = uid;
        r.code = code(uid + "/" + r.id + "/" + name);
        r.created = (int) java.time.Instant.now().getEpochSecond(); // the server's clock, not the device's
        r.members.put(uid, userName);
        rooms.add(r);
        save();
        return r;
    }

    /** 8 hex digits of SHA-256 of the album's identity: hard to guess, and the same in every replay of a run. */
    private static String code(String seed) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return String.format("%02X%02X%02X%02X", d[0], d[1], d[2], d[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Room byCode(String code) {
        for (Room r : rooms) {
            if (r.status != SPRoom.SPRS_CLOSED && r.code.equalsIgnoreCase(code == null ? "" : code.trim())) return r;
        }
        return null;
    }

    /** 0 joined (or already a member), NO_ROOM, LOCKED. */
    synchronized int join(String uid, String userName, String code) {
        Room r = byCode(code);
        if (r == null) return NO_ROOM;
        if (r.members.containsKey(uid)) return 0;
        if (r.status == SPRoom.SPRS_LOCKED) return LOCKED;
        r.members.put(uid, userName);
        save();
        return 0;
    }

    /** A member leaves; the owner leaving closes the album for everyone. */
    synchronized int leave(String uid, int roomId) {
        Room r = room(roomId);
        if (r == null || r.status == SPRoom.SPRS_CLOSED || !r.members.containsKey(uid)) return NOT_ALLOWED;
        if (uid.equals(r.owner)) {
            r.status = SPRoom.SPRS_CLOSED;
        } else {
            r.members.remove(uid);
        }
        save();
        return 0;
    }

    /** Owner only; the owner cannot be kicked out. */
    synchronized int kick(String uid, int roomId, String member) {
        Room r = room(roomId);
        if (!isOwner(r, uid) || member.equals(r.owner) || r.members.remove(member) == null) return NOT_ALLOWED;
        save();
        return 0;
    }

    /** Owner only. */
    synchronized int setLocked(String uid, int roomId, boolean locked) {
        Room r = room(roomId);
        if (!isOwner(r, uid)) return NOT_ALLOWED;
        r.status = locked ? SPRoom.SPRS_LOCKED : SPRoom.SPRS_NORMAL;
        save();
        return 0;
    }

    private static boolean isOwner(Room r, String uid) {
        return r != null && r.status != SPRoom.SPRS_CLOSED && uid.equals(r.owner);
    }

    /** Members share events not yet in the album; false when uid may not. */
    synchronized boolean add(String uid, int roomId, List<MemEvent> list) {
        Room r = room(roomId);
        if (r == null || r.status == SPRoom.SPRS_CLOSED || !r.members.containsKey(uid)) return false;
        for (MemEvent e : list) {
            if (e == null || r.events.contains(e)) continue;
            MemEvent copy = copy(e);
            hold(r, copy);
            copy.id = 1; // the album numbers its events
            for (MemEvent o : r.events) copy.id = Math.max(copy.id, o.id + 1);
            copy.serverID = copy.id; // held on the album server, so on the server
            int i = 0;
            while (i < r.events.size() && r.events.get(i).getTime() >= copy.getTime()) i++;
            r.events.add(i, copy);
            r.addedBy.put(copy, uid);
        }
        save();
        return true;
    }

    /** The server copies each media file of a shared event from the sharer's library; one it cannot read it does not hold. */
    private void hold(Room r, MemEvent e) {
        for (int i = 0; i < e.medias.size(); i++) {
            MemMedia m = e.medias.get(i);
            File from = new File(SealionMedia.originalPath(m));
            File to = new File(dir, "rooms/" + r.id + "/" + DateFormatter.toHexString(e.getHash()) + "-" + i + "-" + from.getName());
            String held = from.isFile() && SealionServer.copy(from, to) ? to.getPath() : "";
            m.filename = m.isMajor() ? "" : held;
            m.originName = "";
            m.cachePath = held;
        }
    }

    /** The owner removes any event, a member the ones they added; false when none was removed. */
    synchronized boolean remove(String uid, int roomId, List<MemEvent> list) {
        Room r = room(roomId);
        if (r == null || !r.members.containsKey(uid)) return false;
        boolean removed = false;
        for (MemEvent e : list) {
            if (r.events.contains(e) && (uid.equals(r.owner) || uid.equals(r.addedBy.get(e)))) {
                r.events.remove(e);
                r.addedBy.remove(e);
                removed = true;
            }
        }
        if (removed) save();
        return removed;
    }

    synchronized MemEvent[] eventsBy(String uid, int roomId) {
        ArrayList<MemEvent> mine = new ArrayList<MemEvent>();
        Room r = room(roomId);
        if (r != null) {
            for (MemEvent e : r.events) {
                if (uid.equals(r.addedBy.get(e))) mine.add(SealionMedia.copy(e));
            }
        }
        return mine.toArray(new MemEvent[0]);
    }

    /** The album and its members other than uid (the panel shows uid itself apart); null if uid is no member. */
    synchronized SPRoomDetail detail(String uid, int roomId) {
        Room r = room(roomId);
        if (r == null || r.status == SPRoom.SPRS_CLOSED || !r.members.containsKey(uid)) return null;
        ArrayList<SPMember> others = new ArrayList<SPMember>();
        for (Map.Entry<String, String> m : r.members.entrySet()) {
            if (m.getKey().equals(uid)) continue;
            File avatar = avatar(m.getKey());
            others.add(SPMember.createInstance(Integer.parseInt(m.getKey()), r.created, m.getKey().equals(r.owner)
                    ? SPMember.SPMS_OWNER : SPMember.SPMS_CONFIRMED, m.getKey(), m.getValue(), SPMember.SPMO_NONE,
                    avatar.isFile() ? avatar.getPath() : ""));
        }
        return SPRoomDetail.createInstance(view(r, uid), others.toArray(new SPMember[0]));
    }

    /** Where SealionServer keeps an account's avatar. */
    File avatar(String uid) {
        return new File(dir, "avatars/" + uid + ".jpg");
    }

    // ---- the client's view: moments per calendar day, newest first ----

    private synchronized List<List<MemEvent>> moments(int roomId) {
        Map<Integer, List<MemEvent>> byDay = new LinkedHashMap<Integer, List<MemEvent>>();
        Room r = room(roomId);
        Calendar c = Calendar.getInstance();
        for (MemEvent e : r != null ? r.events : new ArrayList<MemEvent>()) {
            c.setTimeInMillis(e.getTime() * 1000L);
            int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
            if (!byDay.containsKey(day)) byDay.put(day, new ArrayList<MemEvent>());
            byDay.get(day).add(e);
        }
        return new ArrayList<List<MemEvent>>(byDay.values());
    }

    synchronized void openTimeline(int roomId) {
        timelines.put(roomId, new ArrayList<List<MemEvent>>());
    }

    synchronized void closeTimeline(int roomId) {
        timelines.remove(roomId);
    }

    synchronized boolean timelineOpen(int roomId) {
        return timelines.containsKey(roomId);
    }

    synchronized int version(int roomId) {
        Integer v = versions.get(roomId);
        return v == null ? 0 : v;
    }

    /**
     * Brings an open timeline up to the album; null when nothing changed, else the event counts of the
     * inserted and of the removed moments (by day).
     */
    synchronized int[][] refreshTimeline(int roomId) {
        List<List<MemEvent>> old = timelines.get(roomId), now = moments(roomId);
        if (old == null || old.equals(now)) return null;
        ArrayList<Integer> inserted = new ArrayList<Integer>(), removed = new ArrayList<Integer>();
        for (List<MemEvent> m : now) {
            if (dayIndex(old, m.get(0)) < 0) inserted.add(m.size());
        }
        for (List<MemEvent> m : old) {
            if (dayIndex(now, m.get(0)) < 0) removed.add(m.size());
        }
        timelines.put(roomId, now);
        versions.put(roomId, version(roomId) + 1);
        return new int[][] {toArray(inserted), toArray(removed)};
    }

    private static int dayIndex(List<List<MemEvent>> moments, MemEvent e) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(e.getTime() * 1000L);
        for (int i = 0; i < moments.size(); i++) {
            b.setTimeInMillis(moments.get(i).get(0).getTime() * 1000L);
            if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
        }
        return -1;
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    synchronized int momentCount(int roomId) {
        List<List<MemEvent>> t = timelines.get(roomId);
        return t == null ? 0 : t.size();
    }

    /** Row index of the open timeline: the day's newest ROW events; null past the end. */
    synchronized SPPartialMoment timelineMoment(int roomId, int index) {
        List<List<MemEvent>> t = timelines.get(roomId);
        return t == null || index < 0 || index >= t.size() ? null : moment(t.get(index));
    }

    private static SPPartialMoment moment(List<MemEvent> all) {
        String location = "";
        for (MemEvent e : all) {
            if (location.isEmpty() && e.location != null) location = e.location;
        }
        MemEvent[] row = all.subList(0, Math.min(ROW, all.size())).toArray(new MemEvent[0]);
        for (int i = 0; i < row.length; i++) row[i] = SealionMedia.copy(row[i]); // as a member's device gets them
        return SPPartialMoment.createInstance(all.get(all.size() - 1).getTime(), all.get(0).getTime(), location, "", row, true);
    }

    /** The moment offset moments newer (offset > 0) or older than the one starting at startTime; null if none. */
    synchronized SPPartialMoment gridMoment(int roomId, int startTime, int offset) {
        List<List<MemEvent>> all = moments(roomId);
        int i = momentIndex(all, startTime) - offset;
        return momentIndex(all, startTime) < 0 || i < 0 || i >= all.size() ? null : moment(all.get(i));
    }

    /** Every event of the moment starting at startTime, newest first. */
    synchronized List<MemEvent> momentEvents(int roomId, int startTime) {
        List<List<MemEvent>> all = moments(roomId);
        int i = momentIndex(all, startTime);
        return i < 0 ? new ArrayList<MemEvent>() : all.get(i);
    }

    private static int momentIndex(List<List<MemEvent>> moments, int startTime) {
        for (int i = 0; i < moments.size(); i++) {
            if (moments.get(i).get(moments.get(i).size() - 1).getTime() == startTime) return i;
        }
        return -1;
    }

    /** The album's event of that number, or null. */
    synchronized MemEvent event(int roomId, int id) {
        Room r = room(roomId);
        for (MemEvent e : r != null ? r.events : new ArrayList<MemEvent>()) {
            if (e.id == id) return e;
        }
        return null;
    }

    /** The event offset events newer (offset > 0) or older than the event (time, hash) in the album; null if none. */
    synchronized MemEvent event(int roomId, int time, byte[] hash, int offset) {
        Room r = room(roomId);
        if (r == null) return null;
        MemEvent key = new MemEvent();
        key.setTime(time);
        key.setHash(hash);
        int i = r.events.indexOf(key) - offset;
        return r.events.indexOf(key) < 0 || i < 0 || i >= r.events.size() ? null : r.events.get(i);
    }
}
