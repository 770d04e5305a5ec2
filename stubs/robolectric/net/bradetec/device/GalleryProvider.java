package net.bradetec.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands in for the phone's media store (MediaStore, authority "media"), which the machine lacks: the image and video
 * rows of the external volume are the files of one folder, with what the media scanner reads from the files
 * themselves: path, MIME type (by extension), size, file times, for JPEGs the EXIF date taken, orientation and place
 * (android.media.ExifInterface). The internal volume and the thumbnail tables are empty (no scanner made thumbnails).
 * The phone's video decoder is also missing: for each video the frame and sizes that MediaMetadataRetriever gives
 * (Robolectric's ShadowMediaMetadataRetriever, with ShadowFrameRetriever for scaled frames) are decoded from the file
 * with jcodec (H.264 in mp4/mov; other codecs give no duration, and the import skips such a video). Register with
 * {@link #register}.
 */
public class GalleryProvider extends ContentProvider {
    private static final String[] IMAGE_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.Media.DESCRIPTION, MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.MINI_THUMB_MAGIC, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
    private static final String[] VIDEO_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.Media.DESCRIPTION, MediaStore.MediaColumns.DATA,
            MediaStore.Video.Media.MINI_THUMB_MAGIC, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
    private static final Map<String, String> MIME = new HashMap<String, String>();

    static {
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "webp",
                "image/webp", "bmp", "image/bmp", "mp4", "video/mp4", "m4v", "video/mp4", "mov", "video/quicktime",
                "3gp", "video/3gpp", "webm", "video/webm", "mkv", "video/x-matroska"};
        for (int i = 0; i < pairs.length; i += 2) MIME.put(pairs[i], pairs[i + 1]);
    }

    private final File dir;

    public GalleryProvider(File dir) {
        this.dir = dir;
    }

    /** Makes the files of dir the phone's gallery for the running application. */
    public static GalleryProvider register(File dir) {
        GalleryProvider provider = new GalleryProvider(dir);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments(); // external|internal, images|video, media|thumbnails[, id]
        boolean images = path.size() >= 3 && "images".equals(path.get(1));
        boolean video = path.size() >= 3 && "video".equals(path.get(1));
        String[] all = video ? VIDEO_COLUMNS : IMAGE_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : all);
        if (!(images || video) || !"external".equals(path.get(0)) || !"media".equals(path.get(2))) {
            return cursor; // the internal volume and the thumbnail tables hold nothing
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String mime = mimeOf(files[i]);
                if (files[i].isFile() && mime != null && mime.startsWith(video ? "video/" : "image/")) {
                    Map<String, Object> row = row(files[i], mime);
                    row.put(MediaStore.MediaColumns._ID, (long) i + 1);
                    if (path.size() < 4 || path.get(3).equals(String.valueOf(i + 1))) rows.add(row);
                }
            }
        }
        sort(rows, sortOrder);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[cursor.getColumnCount()];
            for (int c = 0; c < values.length; c++) values[c] = row.get(cursor.getColumnName(c));
            cursor.addRow(values);
        }
        return cursor;
    }

    /** One sort key, "column [ASC|DESC]"; rows stay in file-name order otherwise. */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) return;
        String[] key = sortOrder.trim().split("\\s+");
        final String column = key[0];
        Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                Comparable<Object> x = (Comparable<Object>) a.get(column), y = (Comparable<Object>) b.get(column);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            }
        };
        Collections.sort(rows, key.length > 1 && "DESC".equalsIgnoreCase(key[1]) ? Collections.reverseOrder(order) : order);
    }

    private static String mimeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static Map<String, Object> row(File file, String mime) {
        Map<String, Object> row = new HashMap<String, Object>();
        String name = file.getName();
        long modified = file.lastModified();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
        row.put(MediaStore.MediaColumns.DATE_ADDED, modified / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, modified);
        if ("image/jpeg".equals(mime)) {
            readExif(file, row);
        } else if (mime.startsWith("video/")) {
            readVideo(file, row);
        }
        return row;
    }

    /** Date taken (DateTimeOriginal, else DateTime, local time), orientation in degrees and GPS place of a JPEG. */
    private static void readExif(File file, Map<String, Object> row) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken == null) taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (taken != null) {
                try {
                    row.put(MediaStore.MediaColumns.DATE_TAKEN,
                            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken).getTime());
                } catch (java.text.ParseException e) {
                    // keeps the file time
                }
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            row.put(MediaStore.MediaColumns.ORIENTATION, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            row.put(MediaStore.MediaColumns.WIDTH, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            row.put(MediaStore.MediaColumns.HEIGHT, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                row.put(MediaStore.Images.Media.LATITUDE, (double) latLong[0]);
                row.put(MediaStore.Images.Media.LONGITUDE, (double) latLong[1]);
            }
        } catch (IOException e) {
            // an unreadable JPEG keeps the file's values, as the scanner does
        }
    }

    /**
     * Duration and size of a video, and its middle frame handed to the retriever at the time ThumbnailUtils asks for
     * (duration / 2; also -1, "any frame"). A file jcodec cannot read keeps no duration, as a scanner that cannot
     * parse it would.
     */
    private static void readVideo(File file, Map<String, Object> row) {
        String path = file.getAbsolutePath();
        try (FileChannelWrapper channel = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            long durationMs = (long) (grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
            Picture frame = grab.seekToSecondSloppy(durationMs / 2000.0).getNativeFrame();
            Bitmap bitmap = toBitmap(frame);
            row.put(MediaStore.MediaColumns.DURATION, durationMs);
            row.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
            row.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(bitmap.getWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(bitmap.getHeight()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, bitmap);
            ShadowMediaMetadataRetriever.addFrame(path, -1, bitmap);
        } catch (Exception e) {
            // not a video jcodec can decode
        }
    }

    private static Bitmap toBitmap(Picture frame) {
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        byte[] data = rgb.getPlaneData(0); // R, G, B per pixel, -128..127
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        int w = frame.getCroppedWidth(), h = frame.getCroppedHeight();
        return w > 0 && h > 0 && (w != frame.getWidth() || h != frame.getHeight()) ? Bitmap.createBitmap(bitmap, 0, 0, w, h) : bitmap;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A new picture or video (saved to the gallery): a new file of the folder, by DISPLAY_NAME, written through openFile. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values == null ? null : values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || mimeOf(new File(name)) == null) {
            return null;
        }
        name = new File(name).getName();
        String base = name.substring(0, name.lastIndexOf('.')), ext = name.substring(name.lastIndexOf('.'));
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return Uri.withAppendedPath(uri, String.valueOf(Arrays.asList(files).indexOf(file) + 1));
    }

    /** The file of a row (its id is its place among the folder's files). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        int id;
        try {
            id = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(uri.toString());
        }
        if (id < 1 || id > files.length) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(files[id - 1], ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
