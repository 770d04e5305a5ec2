package net.bradetec.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.DateFormatter;

/** Test photos of the own library, added as ImportThread does: a JPEG original and its thumbnail. */
final class Library {
    private Library() {
    }

    /** One photo event per time (seconds), added in one bulk; returns the events in the given order. */
    static ArrayList<MemEvent> addPhotos(int... times) throws IOException {
        ArrayList<MemEvent> events = new ArrayList<MemEvent>();
        for (int time : times) {
            String path = jpeg(AppConfig.appDir, "IMG_" + time + ".jpg", time);
            String thumb = jpeg(AppConfig.thumbnailDir, time + ".jpg", time);
            MemMedia original = media(path, 1, time), thumbnail = media(thumb, 3, time);
            original.originName = path;
            thumbnail.filename = thumb;
            original.relativeMedia = thumbnail.hash;
            thumbnail.relativeMedia = original.hash;
            MemEvent e = new MemEvent();
            e.setTime(time);
            e.setHash(original.hash);
            e.medias.add(original);
            e.medias.add(thumbnail);
            events.add(e);
        }
        SLLib.addBulkOfNewEvents(new ArrayList<MemEvent>(events));
        return events;
    }

    private static MemMedia media(String path, int type, int time) {
        MemMedia m = new MemMedia();
        m.hash = DateFormatter.fileHash(path);
        m.filename = "";
        m.originName = "";
        m.size = (int) new File(path).length();
        m.type = type;
        m.fileType = 2;
        m.mime = "image/jpeg";
        m.latitude = -1000f;
        m.longitude = -1000f;
        m.meta = "";
        m.time = time;
        return m;
    }

    private static String jpeg(String dir, String name, int seed) throws IOException {
        new File(dir).mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(seed % 256, (seed / 256) % 256, 128));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(name.getBytes("UTF-8")); // after the image's end: one hash per photo
        }
        return file.getPath();
    }
}
