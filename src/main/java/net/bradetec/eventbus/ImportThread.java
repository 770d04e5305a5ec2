/*
 * Scans the device media store on a background thread and turns each new photo or video into an
 * event with two entries, the original file and a saved JPEG thumbnail, which it hands to SLLib.
 * run() goes through external images, internal images, external videos and internal videos in that
 * order, and it stops between stages and between rows once cancel() sets the shared volatile flag.
 * The constructor takes the only permit of a semaphore, and run() gives it back when it ends, so
 * cancel() blocks until the scan has stopped. MediaQuery supplies the context, the thumbnail
 * lookup, the size filter and the video filter, and it owns the running instance.
 */
package net.bradetec.eventbus;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;

/**
 * Instances are single use: the permit taken in the constructor is only returned by run(), so each
 * import needs a new thread object.
 */
class ImportThread extends Thread {
    /**
     * Gives access to the content resolver context, the thumbnail lookup and the small-image
     * filter; it is the same object that created and tracks this thread.
     */
    final MediaQuery manager;

    /**
     * Runs on the caller's thread. Field initializers such as lock run before this body, so the
     * semaphore already exists here, and taking its single permit at once means a later cancel()
     * cannot pass its acquire until run() releases it.
     */
    public ImportThread(MediaQuery manager) {
        super("ImportThread");
        this.manager = manager;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag that the scan loops check between rows and stages, then blocks until run()
     * releases the permit, so no row is still being imported when this returns. An interrupt while
     * waiting is printed, and the method then returns without waiting further.
     */
    public void cancel() {
        cancelled = true;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Logger.info("DebugImport", "doTaskInBackground in : ThreadID = " + Thread.currentThread().getId());

        try {
            importImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!cancelled) {
                importImages(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            }
            if (!cancelled) {
                importVideos(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
            if (!cancelled) {
                importVideos(MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            }
        } finally {
            this.lock.release();
        }
        Logger.info("DebugImport", "doTaskInBackground out");
    }

    /**
     * Imports photos from one media store table. A row is used only if its path is non-empty, lies
     * outside publicDir, names an existing file and passes the size filter. For such a row it
     * takes the time and location from EXIF when present, skips files SLLib already knows, builds
     * and saves a thumbnail, and adds an event that pairs the file with the thumbnail. A null
     * cursor does nothing. An empty cursor is closed and nothing is sent. Otherwise rows are read
     * until the end or until cancellation, and an analytics event reports how many were added.
     */
    private void importImages(Uri uri) {
        long start = System.currentTimeMillis();
        Logger.info("DebugImport", "queryImages in");
        final Cursor cursor = queryImages(uri);
        Logger.info("DebugImport", "queryImages out : time = " + (System.currentTimeMillis() - start));
        if (null != cursor) {
            final int count = cursor.getCount();
            Logger.info("DebugImport", "count = " + count);

            // Per-call counters; only importedCount leaves this method, through the analytics
            // event.
            int importedCount = 0;
            int duplicated = 0;
            int countBadPhoto = 0;
            if (count == 0) {
                cursor.close();
            } else {
                // Column indexes are looked up once and reused for every row.
                final int idColumn = cursor.getColumnIndex(BaseColumns._ID);
                final int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                final int typeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
                final int latitudeColumn = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                final int longitudeColumn = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                final int photoOrientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                cursor.moveToFirst();
                // Cancellation is checked once per row, so a cancel takes effect only after the
                // current row is finished.
                while (!cancelled && !cursor.isAfterLast()) {
                    long origId = cursor.getLong(idColumn);
                    // The path may be null; the isEmpty checks below reject it before any File is
                    // built from it.
                    String path = cursor.getString(dataColumn);
                    String mimeType = cursor.getString(typeColumn);
                    double latitude = cursor.getDouble(latitudeColumn);
                    double longitude = cursor.getDouble(longitudeColumn);
                    int orientation = cursor.getInt(photoOrientationColumn);
                    // Stays false unless EXIF yields a valid coordinate pair. The cursor latitude
                    // and longitude are only logged, because without EXIF GPS both entries get
                    // -1000.
                    boolean hasGPS = false;
                    int photoUpdateTime;

                    // Any file whose path contains AppConfig.publicDir is skipped entirely.
                    boolean isPublicImage = false;
                    if (!TextUtils.isEmpty(path) && path.contains(AppConfig.publicDir))
                        isPublicImage = true;

                    if (!TextUtils.isEmpty(path) && !isPublicImage) {
                        File originFile = new File(path);
                        // isTooSmall is the last test, so the bounds decode runs only for existing
                        // regular files outside publicDir.
                        if (originFile.exists() && originFile.isFile() && !manager.isTooSmall(path)) {
                            // Seconds since the epoch. A last-modified time of 0 falls back to the
                            // moment of import.
                            int fileLastTime = (int) (originFile.lastModified() / 1000);
                            if (fileLastTime == 0) {
                                fileLastTime = (int) (System.currentTimeMillis() / 1000);
                            }
                            photoUpdateTime = fileLastTime;
                            // try exif get time and latlng
                            long time1 = System.currentTimeMillis();
                            // An IOException from opening the EXIF data is printed, the file time
                            // and hasGPS false are kept, and the import goes on.
                            try {
                                ExifInterface exif = new ExifInterface(path);
                                String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                // The EXIF date replaces the file time only when parseExifTime
                                // does not return -1.
                                if (!TextUtils.isEmpty(datetime)) {
                                    int photoTakenTime = DateFormatter.parseExifTime(datetime);
                                    if (photoTakenTime != -1) {
                                        photoUpdateTime = photoTakenTime;
                                    }
                                }
                                float[] latlng = new float[2];
                                hasGPS = exif.getLatLong(latlng);
                                Logger.info("grass", "latitude: " + latitude + " longitude: " + longitude + " hasGPS: " + hasGPS);
                                // Coordinates outside ±90 latitude or ±180 longitude turn hasGPS
                                // back off; for example, a pair of (95, 10) is treated as no
                                // location.
                                if (hasGPS) {
                                    latitude = latlng[0];
                                    longitude = latlng[1];
                                    hasGPS = Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
                                }
                                String exifUserComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                // skip images whose EXIF user comment starts with "Tnxf"
                                if (!TextUtils.isEmpty(exifUserComment) && exifUserComment.length() > 5)
                                    if ("Tnxf".equals(exifUserComment.substring(0, 4))) {
                                        // Advancing here is required because continue skips the
                                        // moveToNext at the end of the loop; without it the same
                                        // row would be read forever.
                                        cursor.moveToNext();
                                        continue;
                                    }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            start = System.currentTimeMillis();
                            File file = new File(path);
                            // The size comes from the file on disk, not from the SIZE column.
                            final int fileSize = (int) file.length();
                            // Asks SLLib whether media with this path, byte size and time is
                            // already stored. A match only increments duplicated and adds nothing.
                            boolean repeat = SLLib.containsMedia(path, fileSize, photoUpdateTime);
                            if (repeat) {
                                duplicated++;
                                Logger.info("DebugImport", "duplicated path = " + path);
                            } else {
                                Logger.info("DebugImport", "new path = " + path);
                                Bitmap bitmap = null;
                                File f = new File(path);
                                if (f.exists() && f.isFile()) {
                                    long d1 = System.currentTimeMillis();
                                    // Tries the media store's mini thumbnail first, rotated by the
                                    // row orientation, and decodes the file itself only when that
                                    // returns null.
                                    bitmap = manager.loadThumbnail(origId, orientation);

                                    if (bitmap == null) {
                                        bitmap = BitmapUtils.decodeThumbnail(path);
                                    }
                                }
                                long middle = System.currentTimeMillis() - start;
                                start = System.currentTimeMillis();
                                // If neither source produced a bitmap, the photo is counted as bad
                                // and nothing is added.
                                if (bitmap != null) {
                                    // The file name is the current time in milliseconds plus
                                    // ".jpg", inside thumbnailDir.
                                    String thumPath = AppConfig.thumbnailDir + System.currentTimeMillis() + ".jpg";
                                    // The bitmap is recycled right after saving, whether or not
                                    // the save worked; a failed save drops the photo.
                                    boolean saved = BitmapUtils.saveJpeg(bitmap, thumPath);
                                    bitmap.recycle();
                                    if (saved) {
                                        MemEvent memEvent = new MemEvent();
                                        memEvent.setTime(photoUpdateTime);
                                        MemMedia data = new MemMedia();
                                        // The event hash is the hash of the original file; a null
                                        // hash drops the photo.
                                        data.hash = DateFormatter.fileHash(path);
                                        if (data.hash != null) {
                                            memEvent.setHash(data.hash);
                                            // The original entry keeps its path in originName and
                                            // leaves filename empty, the reverse of the thumbnail
                                            // entry below.
                                            data.filename = "";
                                            data.originName = path;
                                            data.size = fileSize;
                                            data.type = 1;
                                            data.fileType = 2;
                                            data.mime = mimeType;
                                            data.latitude = latitude;
                                            data.longitude = longitude;
                                            // These replace the two values set just above. Without
                                            // a valid EXIF position both become -1000, which lies
                                            // outside every valid coordinate range.
                                            data.latitude = (hasGPS ? latitude : -1000f);
                                            data.longitude = (hasGPS ? longitude : -1000f);
                                            data.meta = "";
                                            data.time = photoUpdateTime;
                                            File thumFile = new File(thumPath);
                                            MemMedia thum = new MemMedia();
                                            // The thumbnail is hashed from the saved JPEG, so a
                                            // null here also drops the whole event.
                                            thum.hash = DateFormatter.fileHash(thumPath);
                                            if (thum.hash != null) {
                                                thum.filename = thumPath;
                                                thum.originName = "";
                                                thum.size = (int) thumFile.length();
                                                thum.type = 3;
                                                thum.fileType = 2;
                                                thum.mime = "image/jpeg";
                                                thum.latitude = (hasGPS ? latitude : -1000f);
                                                thum.longitude = (hasGPS ? longitude : -1000f);
                                                thum.meta = "";
                                                thum.time = photoUpdateTime;


                                                // Each entry points to the other's hash, which links
                                                // the original and the thumbnail.
                                                data.relativeMedia = thum.hash;
                                                thum.relativeMedia = data.hash;

                                                // The original is added first and the thumbnail
                                                // second.
                                                memEvent.medias = new ArrayList<MemMedia>();
                                                memEvent.medias.add(data);
                                                memEvent.medias.add(thum);
                                                // Polls once a second until SLLib reports it is not
                                                // busy. The cancel flag is not read during this
                                                // wait, so cancel() waits for it as well.
                                                while (SLLib.isBusy()) {
                                                    try {
                                                        Thread.sleep(1 * 1000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                SLLib.addNewEvent(memEvent);
                                                importedCount++;
                                                middle = System.currentTimeMillis() - start;
                                            }
                                        }
                                    }
                                } else {
                                    countBadPhoto++;
                                    middle = System.currentTimeMillis() - start;
                                }
                            }
                        }
                    }
                    // Every path reaches this line except the EXIF skip, which advances on its
                    // own.
                    cursor.moveToNext();
                }
                // Only this branch reaches the analytics call; an empty cursor was already closed
                // above and sends nothing.
                cursor.close();
                Logger.info("DebugImport", "cursor.close()");
                Analytics.getInstance().trackEventWithValue("AddMemori", "ImportPhoto", "Import a Photo from Gallery", Long.valueOf(importedCount));
            }
        }
    }

    /**
     * Imports videos with the same flow as importImages, with four differences. Time, duration and
     * location come from the cursor rather than from EXIF. isSupportedVideo takes the place of the
     * size filter. The thumbnail is a frame from BitmapUtils.videoThumbnail. No duplicate or
     * failure counts are kept; only the count of added videos goes to analytics.
     */
    private void importVideos(Uri uri) {
        // queryVideos reads the manager's context, so setContext must have been called before the
        // import started.
        final Cursor cursor = this.manager.queryVideos(uri);
        if (null != cursor) {
            final int count = cursor.getCount();
            Logger.info("VideoImport", "count = " + count + " uri: " + uri);
            int importedCount = 0;
            if (count == 0) {
                cursor.close();
            } else {
                final int idColumn = cursor.getColumnIndex(BaseColumns._ID);
                final int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);//_data
                final int typeColumn = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                final int latitudeColumn = cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
                final int longitudeColumn = cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                final int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                final int takenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                cursor.moveToFirst();
                while (!cancelled && !cursor.isAfterLast()) {
                    long origId = cursor.getLong(idColumn);
                    String path = cursor.getString(dataColumn);
                    String mimeType = cursor.getString(typeColumn);
                    double latitude = cursor.getDouble(latitudeColumn);
                    double longitude = cursor.getDouble(longitudeColumn);
                    // Location counts only when both columns are non-null and in range; for
                    // example, latitude 45 with longitude 200 gives no location, and both entries
                    // then get -1000.
                    boolean hasGPS = !cursor.isNull(latitudeColumn) && !cursor.isNull(longitudeColumn)
                            && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
                    // DURATION is in milliseconds, so 45500 becomes 45 seconds. Anything under
                    // 1000 becomes 0, which isSupportedVideo always rejects.
                    int duration = (int) (cursor.getLong(durationColumn) / 1000);
                    // Converts DATE_TAKEN from milliseconds to seconds; a result of 0 is replaced
                    // below by the file's last-modified time.
                    int fileLastTime = (int) (cursor.getLong(takenColumn) / 1000);
                    // A null path is replaced by an empty string so that a File can be built. Its
                    // length is then 0, and the empty-path test below rejects the row.
                    File video = new File(path == null ? "" : path);
                    int size = (int) video.length();
                    Logger.info("VideoImport", "video: " + "origid: " + origId
                            + " mimeType: " + mimeType + " hasGPS: " + hasGPS + " latitude: " + latitude
                            + " longitude: " + longitude + " duration: " + duration + " size: " + size
                            + " time: " + DateFormatter.formatTime(fileLastTime));
                    boolean invalidPath = TextUtils.isEmpty(path);


                    boolean isPublicVideo = false;
                    if (!TextUtils.isEmpty(path) && path.contains(AppConfig.publicDir))
                        isPublicVideo = true;

                    if (!invalidPath && !isPublicVideo) {
                        File originFile = new File(path);
                        if (originFile.exists() && originFile.isFile()) {
                            int photoTakenTime = fileLastTime;
                            if (photoTakenTime == 0) {
                                photoTakenTime = (int) (originFile.lastModified() / 1000);
                            }
                            // A true result means the video is filtered out. Only videos lasting 1
                            // to 300 seconds whose mime type or extension marks them as mp4 or mov
                            // get past this test.
                            if (MediaQuery.isSupportedVideo(path, mimeType, duration)) {
                                Logger.info("filter", "filter voideo mimeType = " + mimeType + " duration: " + duration + " path: " + path);
                            } else {
                                // The duplicate check uses the on-disk size and the taken time,
                                // the same kind of key as for photos.
                                boolean duplicatedVideo = SLLib.containsMedia(path, size, photoTakenTime);
                                if (duplicatedVideo) {
                                    Logger.info("VideoImport", "duplicated path = " + path);
                                } else {
                                    // A null frame or a failed JPEG save drops the video without
                                    // counting it.
                                    Bitmap bitmap = BitmapUtils.videoThumbnail(path);
                                    if (bitmap != null) {
                                        String thumPath = AppConfig.thumbnailDir + System.currentTimeMillis() + ".jpg";
                                        boolean saved = BitmapUtils.saveJpeg(bitmap, thumPath);
                                        bitmap.recycle();
                                        if (saved) {
                                            MemEvent memEvent = new MemEvent();
                                            memEvent.setTime(photoTakenTime);
                                            MemMedia data = new MemMedia();
                                            data.hash = DateFormatter.fileHash(path);
                                            if (data.hash != null) {
                                                memEvent.setHash(data.hash);
                                                data.filename = "";
                                                data.originName = path;
                                                data.size = size;
                                                data.type = 1;
                                                // The original entry also records the duration in
                                                // seconds. The thumbnail below takes the same type
                                                // values as a photo thumbnail and a duration of 0.
                                                data.fileType = 4;
                                                data.mime = mimeType;
                                                data.latitude = latitude;
                                                data.longitude = longitude;
                                                data.latitude = (hasGPS ? latitude : -1000f);
                                                data.longitude = (hasGPS ? longitude : -1000f);
                                                data.altitude = 0;
                                                data.meta = "";
                                                data.time = photoTakenTime;
                                                data.duration = duration;
                                                File thumFile = new File(thumPath);
                                                MemMedia thum = new MemMedia();
                                                thum.hash = DateFormatter.fileHash(thumPath);
                                                if (thum.hash != null) {
                                                    thum.filename = thumPath;
                                                    thum.originName = "";
                                                    thum.size = (int) thumFile.length();
                                                    thum.type = 3;
                                                    thum.fileType = 2;
                                                    thum.mime = "image/jpeg";
                                                    thum.latitude = (hasGPS ? latitude : -1000f);
                                                    thum.longitude = (hasGPS ? longitude : -1000f);
                                                    thum.altitude = 0;
                                                    thum.meta = "";
                                                    thum.time = photoTakenTime;
                                                    thum.duration = 0;

                                                    data.relativeMedia = thum.hash;
                                                    thum.relativeMedia = data.hash;

                                                    memEvent.medias = new ArrayList<MemMedia>();
                                                    memEvent.medias.add(data);
                                                    memEvent.medias.add(thum);

                                                    // Same once-a-second wait on SLLib as for photos;
                                                    // cancellation is not checked here either.
                                                    while (SLLib.isBusy()) {
                                                        try {
                                                            Thread.sleep(1 * 1000);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    Log.i("VideoImport", "import time: " + memEvent.getTime() + " path: " + memEvent.getValidMajorPath() + " hash: " + DateFormatter.hashToString(memEvent.getHash()));
                                                    SLLib.addNewEvent(memEvent);
                                                    importedCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                // Reached only when the cursor had rows; the analytics value is the number of
                // videos added from this table.
                cursor.close();
                Analytics.getInstance().trackEventWithValue("AddMemori", "ImportVideo", "Import a Video from Gallery", Long.valueOf(importedCount));
            }
        }
    }

    /**
     * Queries every row of the given image table, newest DATE_TAKEN first, so recent photos are
     * imported before older ones and a cancel leaves the oldest unread.
     */
    private Cursor queryImages(Uri uri) {
        String[] projection = new String[]{BaseColumns._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.ORIENTATION,
        };

        // Uses the manager's context, which must be set before the import runs.
        return MediaStore.Images.Media.query(this.manager.context.getContentResolver(), uri, projection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    /**
     * Written by cancel() on the caller's thread and read by this thread's loops; volatile makes
     * the write visible here without locking.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds one permit: the constructor takes it, run() releases it when it ends, and cancel()
     * waits on it.
     */
    private Semaphore lock = new Semaphore(1);
}
