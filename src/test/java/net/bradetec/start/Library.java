package net.bradetec.start;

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

/** Events of the own library made as ImportThread makes them: an original and its JPEG thumbnail, linked. */
public final class Library {
    private Library() {
    }

    /** One 16 px photo event per time (seconds), added in one bulk if onDevice; returns the events in the given order. */
    public static ArrayList<MemEvent> photos(boolean onDevice, int... times) throws IOException {
        ArrayList<MemEvent> events = new ArrayList<MemEvent>();
        for (int time : times) {
            String path = jpeg(new File(AppConfig.appDir, "IMG_" + time + ".jpg"), 16, 16, time);
            String thumb = jpeg(new File(AppConfig.thumbnailDir, time + ".jpg"), 16, 16, time);
            events.add(event(time, media(path, 1, time, "image/jpeg"), media(thumb, 3, time, "image/jpeg")));
        }
        if (onDevice) SLLib.addBulkOfNewEvents(new ArrayList<MemEvent>(events));
        return events;
    }

    /** The event of the two, added on its own. */
    public static MemEvent add(int time, MemMedia original, MemMedia thumbnail) {
        MemEvent e = event(time, original, thumbnail);
        SLLib.addNewEvent(e);
        return e;
    }

    private static MemEvent event(int time, MemMedia original, MemMedia thumbnail) {
        original.relativeMedia = thumbnail.hash;
        thumbnail.relativeMedia = original.hash;
        MemEvent e = new MemEvent();
        e.setTime(time);
        e.setHash(original.hash);
        e.medias.add(original);
        e.medias.add(thumbnail);
        return e;
    }

    /** The media of a file: an original (type 1) keeps its path as originName, a thumbnail (type 3) as filename. */
    public static MemMedia media(String path, int type, int time, String mime) {
        MemMedia m = new MemMedia();
        m.hash = DateFormatter.fileHash(path);
        m.filename = type == 3 ? path : "";
        m.originName = type == 1 ? path : "";
        m.size = (int) new File(path).length();
        m.type = type;
        m.fileType = 2;
        m.mime = mime;
        m.meta = "";
        m.time = time;
        return m;
    }

    /** A JPEG of one colour per seed; its name follows the image's end, so that every file has its own hash. */
    public static String jpeg(File file, int width, int height, int seed) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(seed % 256, seed / 256 % 256, 128));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(file.getName().getBytes("UTF-8"));
        }
        return file.getPath();
    }
}
