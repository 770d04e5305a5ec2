package net.bradetec.lib;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.bradetec.core.AppConfig;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.ui.sharepix.SharepixHandler;
import net.bradetec.util.DateFormatter;
import org.robolectric.RuntimeEnvironment;

/**
 * Viewer and media side of the sealion stand-in, over the events of SealionStore: the full-screen
 * viewer's window of at most pageSize events (detail-view paging of room 0; reading near an end of
 * the window moves it), the media of an event and their downloads with progress: from the phone's file
 * (in-app captures, imported originals), else from the server's copy kept by SealionUploads (of an album's
 * event: by SealionRooms, ready as sp 16) into the library's download cache; the optimized copy is the
 * original scaled to the asked screen size, written where OptizePitctureHelper reads it. Also removal and
 * places of events, and the local HTTP server on 127.0.0.1 that streams an event's major file (/<room>/<eventId>,
 * room 0 the library) and serves share links (/s/<token>).
 * Events handed out are copies, as the native side builds new objects: filename is the media's file on
 * the phone, cachePath where its download lands.
 */
class SealionMedia {
    static final double FAILED = -1, READY = -2;

    private static SealionMedia current;

    private final SealionStore store;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sealion-media");
        t.setDaemon(true);
        return t;
    });
    private final Map<MemEvent, List<Future<?>>> downloads = new HashMap<MemEvent, List<Future<?>>>();
    private final Map<String, List<Integer>> shareLinks = new HashMap<String, List<Integer>>();
    private boolean detailOpen;
    private int pageSize, detailVersion;
    private List<MemEvent> window = new ArrayList<MemEvent>();
    private HttpServer http;
    private int lastPort;

    private SealionMedia(SealionStore store) {
        this.store = store;
    }

    /** The media side of this store; the one of an earlier store (an earlier application) is closed. */
    static synchronized SealionMedia of(SealionStore store) {
        if (current == null || current.store != store) {
            if (current != null) current.close();
            current = new SealionMedia(store);
        }
        return current;
    }

    private synchronized void close() {
        worker.shutdownNow();
        stopServer();
    }

    // ---- events as handed out

    /** The media's file on the phone: filename, else originName (an imported original), if it is a file; else "". */
    static String phoneFile(MemMedia m) {
        for (String p : new String[] {m.filename, m.originName}) {
            if (!TextUtils.isEmpty(p) && new File(p).isFile()) return p;
        }
        return "";
    }

    /** Where a download of the media lands: the library's cache on the phone (null before storage is set up). */
    static String cacheFile(MemMedia m) {
        String userDir = AppConfig.getInstance().getUserDir();
        return userDir == null || m.hash == null ? null : userDir + "/cache/media/"
                + DateFormatter.toHexString(m.hash).toUpperCase() + OptizePitctureHelper.getInstance().getFileFormat(m.mime);
    }

    /**
     * A file the library can read the media from: on the phone, in its download cache, else the server's copy
     * (SealionUploads keeps that as the held media's cachePath); "" if none.
     */
    static String originalPath(MemMedia m) {
        for (String p : new String[] {phoneFile(m), cacheFile(m), m.cachePath}) {
            if (!TextUtils.isEmpty(p) && new File(p).isFile()) return p;
        }
        return "";
    }

    /** A copy as the app gets it: filename the file on the phone, cachePath where a download of it lands. */
    static MemMedia copy(MemMedia m) {
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        MemMedia c = MemMedia.CREATOR.createFromParcel(p);
        p.recycle();
        if (!phoneFile(m).isEmpty()) c.filename = phoneFile(m);
        if (cacheFile(m) != null) c.cachePath = cacheFile(m);
        return c;
    }

    static MemEvent copy(MemEvent e) {
        if (e == null) return null;
        MemEvent c = new MemEvent();
        c.copy(e);
        c.medias = new ArrayList<MemMedia>();
        for (MemMedia m : e.medias) c.medias.add(copy(m));
        c.mTags = e.mTags == null ? null : e.mTags.clone();
        return c;
    }

    private MemEvent held(MemEvent e) {
        return e == null ? null : held(e.getTime(), e.getHash());
    }

    private MemEvent held(int time, byte[] hash) {
        MemEvent key = new MemEvent();
        key.setTime(time);
        key.setHash(hash);
        List<MemEvent> all = store.events();
        int i = all.indexOf(key);
        return i < 0 ? null : all.get(i);
    }

    private MemEvent heldById(int id) {
        for (MemEvent e : store.events()) {
            if (e.id == id) return e;
        }
        return null;
    }

    // ---- full-screen viewer paging (room 0)

    /** Opens the window around the focus; the events before the focus count as inserted ahead of it. */
    synchronized void openDetail(int size, MemEvent focus) {
        pageSize = Math.max(1, size);
        List<MemEvent> all = store.events();
        int f = Math.max(0, all.indexOf(focus));
        int start = clamp(f - pageSize / 2, all.size());
        window = new ArrayList<MemEvent>(all.subList(start, Math.min(all.size(), start + pageSize)));
        detailOpen = true;
        postDetail(f - start, 0);
    }

    synchronized void closeDetail() {
        detailOpen = false;
        window = new ArrayList<MemEvent>();
    }

    synchronized int detailCount() {
        return window.size();
    }

    /** The event at index of the window, or null outside it; read (not peek) near an end moves the window. */
    synchronized MemEvent detailEvent(int index, boolean read) {
        if (index < 0 || index >= window.size()) return null;
        MemEvent e = copy(window.get(index));
        List<MemEvent> all = store.events();
        int start = all.indexOf(window.get(0));
        boolean moreBefore = start > 0, moreAfter = start >= 0 && start + window.size() < all.size();
        if (read && ((index <= 1 && moreBefore) || (index >= window.size() - 2 && moreAfter))) {
            int newStart = clamp(start + index - pageSize / 2, all.size());
            window = new ArrayList<MemEvent>(all.subList(newStart, Math.min(all.size(), newStart + pageSize)));
            postDetail(Math.max(0, start - newStart), Math.max(0, newStart - start));
        }
        return e;
    }

    /** The library changed: the window keeps its first surviving event as its start. */
    synchronized void detailChanged() {
        if (!detailOpen) return;
        List<MemEvent> all = store.events();
        int start = -1;
        for (MemEvent e : window) {
            if ((start = all.indexOf(e)) >= 0) break;
        }
        start = clamp(start, all.size());
        window = new ArrayList<MemEvent>(all.subList(start, Math.min(all.size(), start + pageSize)));
        postDetail(0, 0);
    }

    private int clamp(int start, int count) {
        return Math.max(0, Math.min(start, count - pageSize));
    }

    private void postDetail(int insertedAhead, int removedAhead) {
        detailVersion++;
        SLLib.notifyDetailViewDataChanged(0, detailVersion, insertedAhead, removedAhead);
        SLLib.notifyDetailViewRefreshView(0, detailVersion);
    }

    // ---- media and downloads

    /** Each media of the event (a thumbnail only, if asked), fetched from the server's copy if not on the phone. */
    void sendMedias(MemEvent e, final boolean thumbnailOnly) {
        final MemEvent h = held(e);
        if (h == null) return;
        worker.submit(() -> {
            List<MemMedia> found = new ArrayList<MemMedia>();
            for (MemMedia m : h.medias) {
                if (thumbnailOnly && m.type != 3) continue;
                MemMedia c = copy(m);
                String source = originalPath(m);
                if (!source.isEmpty() && (!phoneFile(m).isEmpty() || source.equals(c.cachePath)
                        || c.cachePath != null && fetch(c, source, c.cachePath))) {
                    found.add(c);
                }
            }
            sendOneByOne(found, 0);
        });
    }

    /** Core 6 drops queued duplicates, so each media is posted once the one before has been handled. */
    private static void sendOneByOne(final List<MemMedia> medias, final int i) {
        if (i >= medias.size()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            SLLib.notifyGetMediasOfEvent(medias.get(i));
            sendOneByOne(medias, i + 1);
        });
    }

    /** kind: 1 major, 3 thumbnail, 0 voice; longer/shorter > 0 asks for a photo's optimized copy; room 0: the library. */
    synchronized boolean download(int roomId, int time, byte[] hash, final int kind, final int longer, final int shorter) {
        final MemEvent h = roomId == 0 ? held(time, hash) : SealionRooms.get().event(roomId, time, hash, 0);
        final MemMedia m = h == null ? null : kind == 0 ? h.getAudioMedia() : kind == 1 ? h.getMajorMedia() : h.getThumbMedia();
        if (m == null) {
            MemMedia none = MemMedia.createInstance(0, "", "", 0, kind, 0, hash, 0, "", MemMedia.INVALID_LATITUDE,
                    MemMedia.INVALID_LONGITUDE, MemMedia.INVALID_ALTITUDE, 0, time, null, "");
            SLLib.notifyDownloadingProgressUpdated(none, FAILED, kind == 1);
            return false;
        }
        Future<?> job = worker.submit(() -> deliver(m, longer, shorter, roomId));
        List<Future<?>> jobs = downloads.get(h);
        if (jobs == null) downloads.put(h, jobs = new ArrayList<Future<?>>());
        jobs.add(job);
        return true;
    }

    /** Delivers the held media: already on the phone, else copied into the download cache from the server's copy. */
    private void deliver(MemMedia held, int longer, int shorter, int roomId) {
        MemMedia m = copy(held);
        boolean major = m.isMajor();
        String source = originalPath(held);
        SLLib.notifyDownloadingProgressUpdated(m, 0, major);
        boolean ok = !source.isEmpty();
        if (ok && major && longer > 0 && m.fileType == 2) {
            ok = writeOptimized(m, source, longer, shorter);
        } else if (ok && phoneFile(held).isEmpty() && !source.equals(m.cachePath)) {
            ok = m.cachePath != null && fetch(m, source, m.cachePath);
        }
        if (Thread.currentThread().isInterrupted()) return;
        if (!ok) {
            SLLib.notifyDownloadingProgressUpdated(m, FAILED, major);
            return;
        }
        SLLib.notifyDownloadingProgressUpdated(m, 1, major);
        SLLib.notifyDownloadingProgressUpdated(m, READY, major);
        if (roomId == 0) SLLib.notifyDownloadMediaFile(m);
        else sendAlbumMedia(m);
    }

    /** An album's media is ready as sp 16, which drops those queued behind it: posted once the one before was handled. */
    private void sendAlbumMedia(final MemMedia m) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (app != RuntimeEnvironment.getApplication()) return; // a download of an application gone since
            if (SharepixHandler.getInstance().hasMessages(16)) sendAlbumMedia(m);
            else SLLib.notifyDownloadSharePixMediaFile(m);
        });
    }

    /** Copies the server's file into the download cache in four parts, telling the progress after each. */
    private static boolean fetch(MemMedia m, String from, String to) {
        File part = new File(to + ".part");
        part.getParentFile().mkdirs();
        long length = new File(from).length();
        try (RandomAccessFile in = new RandomAccessFile(from, "r"); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[(int) (length + 3) / 4];
            for (int i = 1; i <= 4; i++) {
                int n = (int) Math.min(buf.length, length - (i - 1) * (long) buf.length);
                in.readFully(buf, 0, Math.max(0, n));
                out.write(buf, 0, Math.max(0, n));
                if (i < 4) SLLib.notifyDownloadingProgressUpdated(m, i / 4.0, m.isMajor());
                if (Thread.currentThread().isInterrupted()) return false;
            }
        } catch (IOException e) {
            part.delete();
            return false;
        }
        return part.renameTo(new File(to));
    }

    /** The original scaled to fit longer x shorter (never enlarged), as a JPEG with the original's orientation. */
    private static boolean writeOptimized(MemMedia m, String source, int longer, int shorter) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return false;
        int w = o.outWidth, h = o.outHeight;
        float ratio = Math.min(1f, Math.min(longer / (float) Math.max(w, h), shorter / (float) Math.min(w, h)));
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (w / (o.inSampleSize * 2) >= w * ratio && h / (o.inSampleSize * 2) >= h * ratio) o.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(source, o);
        if (decoded == null) return false;
        SLLib.notifyDownloadingProgressUpdated(m, 0.5, true);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
        File out = new File(OptizePitctureHelper.getInstance().getFileOptimizePath(m.hash, shorter, longer, m.mime));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, os)) return false;
        } catch (IOException e) {
            return false;
        }
        try {
            String orientation = new ExifInterface(source).getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                ExifInterface exif = new ExifInterface(out.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            }
        } catch (IOException e) {
            // the copy stays without orientation
        }
        return true;
    }

    synchronized void cancel(MemEvent e) {
        List<Future<?>> jobs = downloads.remove(held(e));
        if (jobs != null) {
            for (Future<?> job : jobs) job.cancel(true);
        }
    }

    // ---- removal and places

    /** Drops the events from the library with the library's own files (thumbnail, optimized copies); true if any was held. */
    boolean remove(Collection<MemEvent> events) {
        List<MemEvent> gone = new ArrayList<MemEvent>();
        for (MemEvent e : events) {
            MemEvent h = held(e);
            if (h != null) gone.add(h);
        }
        if (gone.isEmpty() || !store.remove(gone)) return false;
        String userDir = AppConfig.getInstance().getUserDir();
        File[] caches = userDir == null ? null : new File(userDir, "cache").listFiles();
        for (MemEvent e : gone) {
            cancel(e);
            MemMedia thumb = e.getThumbMedia(), major = e.getMajorMedia();
            if (thumb != null && !TextUtils.isEmpty(thumb.filename)) new File(thumb.filename).delete();
            for (MemMedia m : e.medias) {
                if (cacheFile(m) != null) new File(cacheFile(m)).delete();
            }
            String optimized = major == null ? null : DateFormatter.toHexString(e.getHash()).toUpperCase()
                    + OptizePitctureHelper.getInstance().getFileFormat(major.mime);
            for (int i = 0; optimized != null && caches != null && i < caches.length; i++) {
                new File(caches[i], optimized).delete();
            }
        }
        detailChanged();
        return true;
    }

    boolean removeByIds(int[] ids) {
        List<MemEvent> events = new ArrayList<MemEvent>();
        for (int id : ids) {
            MemEvent e = heldById(id);
            if (e != null) events.add(e);
        }
        return remove(events);
    }

    /** Stores the address text of the event; the copy for core 13, or null if the event is not held. */
    MemEvent setLocation(int time, byte[] hash, String address) {
        MemEvent h = held(time, hash);
        if (h == null) return null;
        h.location = address;
        detailChanged();
        return copy(h);
    }

    // ---- share links and the local HTTP server

    /** A link to a page of these events on the local server; null when none of them is held. */
    synchronized String shareLink(List<MemEvent> events) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MemEvent e : events) {
            MemEvent h = held(e);
            if (h != null) ids.add(h.id);
        }
        if (ids.isEmpty() || port() <= 0) return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        shareLinks.put(token, ids);
        return "http://127.0.0.1:" + port() + "/s/" + token;
    }

    /** The server's port, starting it on the loopback address (the former port if it is free); 0 if it cannot run. */
    synchronized int port() {
        if (http == null) {
            try {
                try {
                    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
                } catch (IOException e) {
                    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                }
                http.createContext("/", this::serve);
                http.start();
                lastPort = http.getAddress().getPort();
            } catch (IOException e) {
                http = null;
                return 0;
            }
        }
        return lastPort;
    }

    synchronized void stopServer() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        try {
            List<Integer> ids;
            synchronized (this) {
                ids = path.length == 3 && "s".equals(path[1]) ? shareLinks.get(path[2]) : null;
            }
            if (ids != null) {
                StringBuilder page = new StringBuilder("<html><body>");
                for (int id : ids) {
                    if (heldById(id) != null) page.append("<p><a href=\"/0/").append(id).append("\">").append(id).append("</a></p>");
                }
                byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else if (path.length == 3 && path[1].matches("\\d+") && path[2].matches("\\d+")) {
                int room = Integer.parseInt(path[1]), id = Integer.parseInt(path[2]);
                MemEvent e = room == 0 ? heldById(id) : SealionRooms.get().event(room, id); // an album's
                MemMedia m = e == null ? null : e.getMajorMedia();
                String file = m == null ? "" : originalPath(m);
                if (file.isEmpty()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    sendFile(ex, new File(file), m.mime);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** The file, or the part asked by a "Range: bytes=from-[to]" header. */
    private static void sendFile(HttpExchange ex, File file, String mime) throws IOException {
        long length = file.length(), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-");
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", TextUtils.isEmpty(mime) ? "application/octet-stream" : mime);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            OutputStream out = ex.getResponseBody();
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }
}
