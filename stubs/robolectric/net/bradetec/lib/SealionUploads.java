package net.bradetec.lib;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.DateFormatter;

/**
 * Uploads of the sealion stand-in over the events of one library (SealionStore), and what Clean up phone reads of
 * them. The native library backs the library up by itself; the stand-in has no server to reach, so its upload run
 * (the stand-in's upload simulation) starts only when asked (ShadowSLLib.uploadLibrary: the start's "upload" action
 * or a test). It takes the events not yet on the server, oldest first, and "sends" each media file in four parts
 * into the server's folder on this machine, posting core 308 for every part while the upload-progress screen asks
 * for it; then the event gets its server id, and the server's copy becomes the media's cachePath, from where
 * downloads deliver it once the phone's file is gone. For each phone original so uploaded (the major media's
 * originName: an imported photo or video) the size and modify time (s) of the file as sent are kept: the uploaded
 * originals still on the phone and still in the library are what the clean-up may delete; it forgets those it
 * deleted. The native side numbers media as its database does: each media gets an id when it is queued.
 * A run sends only while the network, screen and Wi-Fi-only states the app told the native side allow it
 * (SealionLink; user config only_wifi_sync, on unless 0); what waits goes with a later run.
 */
class SealionUploads {
    private static final Map<SealionStore, SealionUploads> ALL = new WeakHashMap<SealionStore, SealionUploads>();
    private static final int PARTS = 4;
    private static Object progressFor; // the application whose upload-progress screen is open

    private final SealionStore store;
    private final Object running = new Object();
    private final LinkedHashMap<String, int[]> originals = new LinkedHashMap<String, int[]>(); // path: size, modified
    private final Map<MemMedia, Integer> sent = new IdentityHashMap<MemMedia, Integer>();
    private int nextServerId = 1, nextMediaId = 1;

    private SealionUploads(SealionStore store) {
        this.store = store;
    }

    static synchronized SealionUploads of(SealionStore store) {
        SealionUploads u = ALL.get(store);
        if (u == null) ALL.put(store, u = new SealionUploads(store));
        return u;
    }

    /** Progress (308) is posted while enabled: at once the queue as it stands, then every part sent. */
    void setProgressEnabled(boolean enabled) {
        progressFor = enabled ? RuntimeEnvironment.getApplication() : null;
        if (enabled) postQueue();
    }

    private static boolean progressEnabled() {
        return progressFor != null && progressFor == RuntimeEnvironment.getApplication();
    }

    /** The events not on the server, oldest first, their media numbered. */
    private synchronized List<MemEvent> queue() {
        List<MemEvent> pending = new ArrayList<MemEvent>();
        for (MemEvent e : store.events()) {
            if (e.getServerID() > 0) continue;
            pending.add(0, e);
            for (MemMedia m : e.medias) {
                if (m.id == 0) m.id = nextMediaId++;
            }
        }
        return pending;
    }

    private void postQueue() {
        List<MemEvent> events = new ArrayList<MemEvent>();
        List<MemMedia> medias = new ArrayList<MemMedia>();
        List<Integer> sends = new ArrayList<Integer>(), totals = new ArrayList<Integer>();
        for (MemEvent e : queue()) {
            for (MemMedia m : e.medias) {
                String file = SealionMedia.originalPath(m);
                if (file.isEmpty()) continue;
                events.add(SealionMedia.copy(e));
                medias.add(SealionMedia.copy(m));
                synchronized (this) {
                    sends.add(sent.containsKey(m) ? sent.get(m) : 0);
                }
                totals.add((int) new File(file).length());
            }
        }
        SLLib.onUploadProgress(events.toArray(new MemEvent[0]), medias.toArray(new MemMedia[0]), ints(sends), ints(totals));
    }

    private static int[] ints(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    /** Starts the upload run on a thread of its own (none while signed out); uploaded runs when events got ids. */
    Thread uploadAll(boolean signedIn, boolean wifiOnly, final File serverDir, final Runnable uploaded) {
        Thread t = new Thread(() -> {
            if (signedIn && upload(serverDir, wifiOnly)) uploaded.run();
        }, "sealion-upload");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private boolean upload(File serverDir, boolean wifiOnly) {
        synchronized (running) { // one run at a time
            boolean any = false;
            for (MemEvent e : queue()) {
                if (!allowed(wifiOnly)) return any; // the rest waits for the next run
                for (MemMedia m : e.medias) {
                    if (!send(e, m, serverDir)) return any; // the server is out of reach: the rest waits
                }
                synchronized (this) {
                    e.serverID = nextServerId++;
                    for (MemMedia m : e.medias) sent.remove(m);
                    MemMedia major = e.getMajorMedia();
                    File original = major == null || TextUtils.isEmpty(major.originName) ? null : new File(major.originName);
                    if (original != null && original.isFile()) {
                        originals.put(original.getPath(), new int[] {(int) original.length(), (int) DateFormatter.getLastModifyTime(original.getPath())});
                    }
                }
                any = true;
            }
            return any;
        }
    }

    /** As the app told the native side: a network (none told yet: up), not a mobile one with Wi-Fi only on, screen on. */
    private static boolean allowed(boolean wifiOnly) {
        int network = SealionLink.networkState();
        return network != SLLib.NS_NO_NETWORK && !(wifiOnly && network == SLLib.NS_3G) && SealionLink.connected();
    }

    /** Sends the media's file in parts (none: nothing to send) and keeps the server's copy. */
    private boolean send(MemEvent e, MemMedia m, File serverDir) {
        String path = SealionMedia.originalPath(m);
        if (path.isEmpty()) return true;
        File from = new File(path);
        int total = (int) from.length();
        String name = (m.hash != null ? DateFormatter.toHexString(m.hash) : "media" + m.id) + "-" + from.getName();
        File copy = new File(serverDir, name);
        for (int part = 0; part <= PARTS; part++) {
            synchronized (this) {
                sent.put(m, total * part / PARTS);
            }
            if (progressEnabled()) {
                SLLib.onUploadProgress(new MemEvent[] {SealionMedia.copy(e)}, new MemMedia[] {SealionMedia.copy(m)},
                        new int[] {total * part / PARTS}, new int[] {total});
            }
            if (part < PARTS) {
                try {
                    Thread.sleep(20); // the network
                } catch (InterruptedException x) {
                    return false;
                }
            }
        }
        try {
            serverDir.mkdirs();
            Files.copy(from.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException x) {
            return false;
        }
        m.cachePath = copy.getPath();
        return true;
    }

    // ---- clean-up

    /** The uploaded originals still on the phone and still in the library, in upload order. */
    private synchronized List<String> onPhone() {
        Set<String> held = new HashSet<String>();
        for (MemEvent e : store.events()) {
            MemMedia major = e.getMajorMedia();
            if (e.getServerID() > 0 && major != null && !TextUtils.isEmpty(major.originName)) held.add(major.originName);
        }
        List<String> paths = new ArrayList<String>();
        for (String path : originals.keySet()) {
            if (held.contains(path) && new File(path).isFile()) paths.add(path);
        }
        return paths;
    }

    /** Core 41: up to count of them from offset, with their sizes and modify times (s) as uploaded; none ends the scan. */
    synchronized void postPage(int count, int offset) {
        List<String> all = onPhone();
        List<String> names = all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()));
        int[] sizes = new int[names.size()], times = new int[names.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = originals.get(names.get(i))[0];
            times[i] = originals.get(names.get(i))[1];
        }
        SLLib.notifyGetUploadedMediaOriginalNamesFinished(names.toArray(new String[0]), sizes, times);
    }

    /** The clean-up deleted these originals (or found them gone): no longer offered; core 42 says so. */
    synchronized void forget(List<String> paths) {
        originals.keySet().removeAll(paths);
        SLLib.notifyRemoveUploadedMediaOriginalNamesFinished(paths.toArray(new String[0]));
    }
}
