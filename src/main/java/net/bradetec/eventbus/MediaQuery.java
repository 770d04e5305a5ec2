/*
 * Provides the app-wide media store helper: a lazily created instance that holds a context,
 * controls the background import, and offers the queries and filters that import uses.
 * startImport() first stops any running import and waits for it, then starts a new one, so only
 * one import thread is tracked at a time. The import thread calls back into queryVideos,
 * loadThumbnail and isTooSmall. queryVideos and loadThumbnail read the context directly, so
 * setContext must have been called first.
 */
package net.bradetec.eventbus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import net.bradetec.core.AppConfig;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.Logger;

public class MediaQuery {

    private static MediaQuery instance;
    /**
     * Package-private so the import thread can reach the content resolver; null until setContext
     * is called.
     */
    Context context;

    /**
     * Created on the first call and reused afterwards.
     */
    public static MediaQuery getInstance() {
        if (instance == null) {
            instance = new MediaQuery();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * stopImport blocks until any earlier thread has finished its current row and released its
     * permit, so the new scan never overlaps the old one.
     */
    public void startImport() {
        stopImport();
        if (importThread == null) {
            importThread = new ImportThread(this);
            importThread.start();
        }
    }

    /**
     * Blocks the calling thread until the tracked import's run() has ended, then forgets that
     * thread. Does nothing when no import is tracked.
     */
    public void stopImport() {
        if (importThread != null) {
            importThread.cancel();
            importThread = null;
        }
    }

    /**
     * Returns every row of the given video table with no selection and no sort order, so the row
     * order depends on the provider. A null result is treated by importVideos as nothing to
     * import.
     */
    Cursor queryVideos(Uri uri) {
        String[] projection = new String[]{BaseColumns._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.MINI_THUMB_MAGIC,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION
        };
        return MediaStore.Video.query(context.getContentResolver(), uri, projection);
    }


    /**
     * Returns null when no mini thumbnail path is found for the image id; otherwise decodes that
     * file rotated by the given orientation.
     */
    final Bitmap loadThumbnail(long id, int orientation) {
        Bitmap thumbnail = null;
        String path = this.queryThumbnailPath(id);
        if (!TextUtils.isEmpty(path)) {
            long start = System.currentTimeMillis();
            thumbnail = BitmapUtils.decodeThumbnailRotated(path, orientation);
        }
        return thumbnail;
    }

    /**
     * Returns an empty string when the cursor is null or empty or when the query throws. Any
     * exception is printed and swallowed, and the cursor is closed in every case.
     */
    private String queryThumbnailPath(long id) {
        long start = System.currentTimeMillis();
        String thumbnailPath = "";
        Cursor cursor = null;
        try {
            String[] projection = new String[]{MediaStore.MediaColumns.DATA};
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, projection);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnailPath;
    }

    /**
     * Whether the image is too small; small images are copied to the mini picture directory.
     *
     * @param path the path of the photo
     */
    boolean isTooSmall(final String path) {
        boolean tooSmall = false;
        if (TextUtils.isEmpty(path)) {
            tooSmall = true;
        } else {
            long start = System.currentTimeMillis();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only the dimensions are read, so no pixel memory is allocated. If decoding fails,
            // BitmapFactory reports both sides as -1, which makes the image count as too small.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            int imageHeight = opt.outHeight;
            int imageWidth = opt.outWidth;
            Logger.info("filter", "height: " + imageHeight + " width: " + imageWidth + " path: " + path + " cost: " + (System.currentTimeMillis() - start));
            // Tests the shorter side, and a side equal to the limit also counts. For example, with
            // a filter size of 200, an 800x200 image is too small and is copied to the mini
            // picture directory. A failed copy is only printed, and the method still returns true.
            if (Math.min(imageHeight, imageWidth) <= minSize) {
                tooSmall = true;
                try {
                    org.apache.commons.io.FileUtils.copyFileToDirectory(new File(path), AppConfig.getInstance().getMiniPicDir());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tooSmall;
    }

    /**
     * Returns true if the video should be left out of the import.
     */
    public static boolean isSupportedVideo(String path, String mime, int duration) {
        // A duration of 0 or over 300 seconds, or an empty path, goes straight to true. Otherwise
        // a match on mp4 or mov returns false, tested as a substring of the lower-cased mime type
        // or as an exact match on the lower-cased extension. For example, a 45 second video/mp4
        // file is kept, while a 45 second video/3gpp file with a .3gp extension is filtered out.
        if (duration != 0 && duration <= 300 && !TextUtils.isEmpty(path)) {
            if (!TextUtils.isEmpty(mime)) {
                mime = mime.trim().toLowerCase();
                if (mime.contains("mp4") || mime.contains("mov")) {
                    return false;
                }
            }
            String extension = org.apache.commons.io.FilenameUtils.getExtension(path);
            if (!TextUtils.isEmpty(extension)) {
                extension = extension.trim().toLowerCase();
                if (extension.equals("mp4") || extension.equals("mov")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Static, so every MediaQuery shares it; only one import thread is tracked at a time.
     */
    private static ImportThread importThread;
    /**
     * Read once from AppConfig when this class is initialized; later changes to the configured
     * size are not seen here.
     */
    private static final int minSize = AppConfig.getInstance().getFilterSize();
}
