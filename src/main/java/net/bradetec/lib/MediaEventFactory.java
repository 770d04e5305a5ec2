/*
 * Builds MemEvent records for captured media: a photo with its thumbnail, a video with its
 * thumbnail, or a burst of photos that can share one video. Each event pairs a main MemMedia with
 * the thumbnail stored at the file path plus ".thumb.jpg". The two point at each other through
 * relativeMedia, each set to the other's file hash. Location comes from EXIF for photos and from
 * the caller's Location for videos; when no position is accepted, the fixed values -1000.0 for
 * latitude and longitude and -1E08 for altitude are stored. Failed metadata reads or unwritable
 * files give null for single events and skipped entries for bursts.
 */
package net.bradetec.lib;

import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.bradetec.util.DateFormatter;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public class MediaEventFactory {
    /**
     * Reads position and altitude from the photo's EXIF, then returns an event holding the photo
     * and its thumbnail. It returns null when the EXIF read fails or either file is not writable.
     * time is copied into the event and into both media.
     */
    public static MemEvent createPhotoEvent(String filepath, int time) {
        double latitude = 0.0;
        double longitude = 0.0;
        double altitude = 0.0;
        boolean dataValid = false;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            float[] pos = new float[2];
            if (exif.getLatLong(pos)) {
                latitude = pos[0];
                longitude = pos[1];
                // The position is accepted only when latitude lies in -90..90 and longitude in
                // -180..180; a latitude of 91, for example, makes dataValid false and all three
                // location fields take the fixed values.
                dataValid = (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180);
            }
            // Altitude is read even when no position was found, but it is stored only if dataValid
            // is true. Ref 1 is the EXIF below-sea-level flag, so 120 with ref 1 becomes -120.
            altitude = exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0);
            int altRef = exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, 0);
            if (altRef == 1) {
                altitude = -altitude;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        MemEvent me = new MemEvent();
        me.medias = new ArrayList<MemMedia>();
        MemMedia pixmo = new MemMedia();

        File f = new File(filepath);

        // me is set to null rather than returned early, so control falls through to the single
        // return with null.
        if (!f.canWrite()) {
            me = null;
        } else {
            pixmo.filename = filepath;
            pixmo.fileType = 2;
            pixmo.originName = "";
            pixmo.type = 1;
            pixmo.time = time;
            pixmo.mime = "image/jpeg";
            pixmo.meta = "";
            pixmo.size = (int) f.length();
            pixmo.hash = DateFormatter.fileHash(filepath);
            pixmo.duration = 0;
            pixmo.latitude = dataValid ? latitude : -1000.0;
            pixmo.longitude = dataValid ? longitude : -1000.0;
            pixmo.altitude = dataValid ? altitude : -1E08;

            MemMedia thumb = new MemMedia();
            thumb.filename = filepath + ".thumb.jpg";
            File fthumb = new File(thumb.filename);
            if (!fthumb.canWrite()) {
                me = null;
            } else {
                thumb.size = (int) fthumb.length();
                thumb.fileType = 2;
                thumb.type = 3;
                thumb.time = time;
                thumb.mime = "image/jpeg";
                thumb.hash = DateFormatter.fileHash(thumb.filename);
                thumb.meta = "";
                thumb.originName = "";
                thumb.duration = 0;
                thumb.latitude = dataValid ? latitude : -1000.0;
                thumb.longitude = dataValid ? longitude : -1000.0;
                thumb.altitude = dataValid ? altitude : -1E08;

                // Each medium holds the other's hash, and the event takes the main photo's hash
                // and time.
                pixmo.relativeMedia = thumb.hash;
                thumb.relativeMedia = pixmo.hash;

                me.setTime(time);
                me.setHash(pixmo.hash);

                me.medias.add(pixmo);
                me.medias.add(thumb);
            }
        }

        return me;
    }

    /**
     * Works like createPhotoEvent, but the position comes from location and the MIME type and
     * duration come from MediaMetadataRetriever. A null location makes dataValid false. It returns
     * null when the retriever rejects the path or either file is not writable, and the retriever
     * is released before each return.
     */
    public static MemEvent createVideoEvent(String filepath, int time, Location location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;
        double altitude = location != null ? location.getAltitude() : 0;
        boolean dataValid = location != null
                && (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180);

        String mime = "";
        try {
            retriever.setDataSource(filepath);
            mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // A missing or empty MIME type defaults to video/mp4.
            if (mime == null || mime.isEmpty()) {
                mime = "video/mp4";
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            releaseRetriever(retriever);
            return null;
        }

        MemEvent me = new MemEvent();
        me.medias = new ArrayList<MemMedia>();
        MemMedia pixmo = new MemMedia();

        File f = new File(filepath);

        if (!f.canWrite()) {
            me = null;
        } else {
            pixmo.filename = filepath;
            pixmo.fileType = 4;
            pixmo.originName = "";
            pixmo.type = 1;
            pixmo.time = time;
            pixmo.mime = mime;
            pixmo.meta = "";
            pixmo.size = (int) f.length();
            pixmo.hash = DateFormatter.fileHash(filepath);
            pixmo.latitude = dataValid ? latitude : -1000.0;
            pixmo.longitude = dataValid ? longitude : -1000.0;
            pixmo.altitude = dataValid ? altitude : -1E08;

            // The retriever reports duration in milliseconds and it is stored in whole seconds, so
            // "125400" becomes 125. A null or non-numeric value makes parseLong throw
            // NumberFormatException, which sets the duration to 0.
            String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                pixmo.duration = (int) (Long.parseLong(strDuration) / 1000);
            } catch (NumberFormatException e) {
                pixmo.duration = 0;
            }

            MemMedia thumb = new MemMedia();
            thumb.filename = filepath + ".thumb.jpg";
            File fthumb = new File(thumb.filename);
            if (!fthumb.canWrite()) {
                me = null;
            } else {
                thumb.size = (int) fthumb.length();
                thumb.fileType = 2;
                thumb.type = 3;
                thumb.time = time;
                thumb.mime = "image/jpeg";
                thumb.hash = DateFormatter.fileHash(thumb.filename);
                thumb.meta = "";
                thumb.originName = "";
                thumb.duration = 0;
                thumb.latitude = dataValid ? latitude : -1000.0;
                thumb.longitude = dataValid ? longitude : -1000.0;
                thumb.altitude = dataValid ? altitude : -1E08;

                pixmo.relativeMedia = thumb.hash;
                thumb.relativeMedia = pixmo.hash;

                me.setTime(time);
                me.setHash(pixmo.hash);

                me.medias.add(pixmo);
                me.medias.add(thumb);
            }
        }

        // Reached on both the success path and the null results from the file checks, so the
        // retriever is released either way.
        releaseRetriever(retriever);
        return me;
    }

    /**
     * Prints rather than propagates any exception from release, so callers can still return their
     * result.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each (path, capture time) pair into its own photo-and-thumbnail event. When videoPath
     * is given and the list is not empty, one video MemMedia is built with the first pair's time
     * and is placed first in every event. Entries that are null, fail the EXIF read, or whose
     * photo or thumbnail is not writable are skipped, so the result may be shorter than the list
     * or empty.
     */
    public static ArrayList<MemEvent> createPhotoBurstEvents(ArrayList<Pair<String, Double>> photoList, String videoPath) {
        ArrayList<MemEvent> burstEvents = new ArrayList<MemEvent>();
        // the burst video has no related media
        final byte[] zeroHash = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        MemMedia videoMedia = null;
        // The video is built once, and the same object is added to every event.
        if (videoPath != null && photoList.size() > 0) {
            videoMedia = new MemMedia();
            File fvideo = new File(videoPath);
            // An unwritable video stops the whole burst: the empty list is returned before any
            // photo is processed.
            if (!fvideo.canWrite()) {
                return burstEvents;
            }
            videoMedia.filename = videoPath;
            videoMedia.fileType = 3;
            videoMedia.originName = "";
            videoMedia.type = 4;
            videoMedia.mime = "video/mp4";
            videoMedia.meta = "";
            videoMedia.size = (int) fvideo.length();
            videoMedia.hash = DateFormatter.fileHash(videoPath);
            // The video's time is the first pair's time truncated to int; 1700.9, for example,
            // becomes 1700.
            videoMedia.time = (int) photoList.get(0).second.doubleValue();
            videoMedia.relativeMedia = zeroHash;
        }

        for (int i = 0; i < photoList.size(); i++) {
            if (photoList.get(i) != null) {
                String photoPath = photoList.get(i).first;
                double latitude = 0.0;
                double longitude = 0.0;
                double altitude = 0.0;
                boolean dataValid = false;
                try {
                    ExifInterface exif = new ExifInterface(photoPath);
                    float[] pos = new float[2];
                    // dataValid is the getLatLong result itself.
                    dataValid = exif.getLatLong(pos);
                    if (dataValid) {
                        latitude = pos[0];
                        longitude = pos[1];
                    }
                    altitude = exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0);
                    int altRef = exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, 0);
                    if (altRef == 1) {
                        altitude = -altitude;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }

                // Times are truncated to int for the event and both media, while the duration
                // below keeps the fractional offset.
                int time = (int) photoList.get(i).second.doubleValue();
                MemEvent me = new MemEvent();
                me.medias = new ArrayList<MemMedia>();
                MemMedia photo = new MemMedia();

                File fphoto = new File(photoPath);

                if (!fphoto.canWrite()) {
                    continue;
                } else {
                    photo.filename = photoPath;
                    photo.fileType = 2;
                    photo.originName = "";
                    photo.type = 1;
                    photo.time = time;
                    photo.mime = "image/jpeg";
                    photo.meta = "";
                    photo.size = (int) fphoto.length();
                    photo.hash = DateFormatter.fileHash(photoPath);
                    photo.duration = 0;
                    photo.latitude = dataValid ? latitude : -1000.0;
                    photo.longitude = dataValid ? longitude : -1000.0;
                    photo.altitude = dataValid ? altitude : -1E08;

                    MemMedia thumb = new MemMedia();
                    thumb.filename = photoPath + ".thumb.jpg";
                    File fthumb = new File(thumb.filename);
                    if (!fthumb.canWrite()) {
                        continue;
                    } else {
                        thumb.size = (int) fthumb.length();
                        thumb.fileType = 2;
                        thumb.type = 3;
                        thumb.time = time;
                        thumb.mime = "image/jpeg";
                        thumb.hash = DateFormatter.fileHash(thumb.filename);
                        thumb.meta = "";
                        thumb.originName = "";
                        thumb.duration = 0;
                        thumb.latitude = dataValid ? latitude : -1000.0;
                        thumb.longitude = dataValid ? longitude : -1000.0;
                        thumb.altitude = dataValid ? altitude : -1E08;

                        photo.relativeMedia = thumb.hash;
                        thumb.relativeMedia = photo.hash;

                        me.setTime(time);
                        me.setHash(photo.hash);
                        if (videoMedia != null) {
                            // With a video present, the photo's duration holds its offset from the
                            // first photo's time; times 10.0 and 10.4, for example, give 0.4, and
                            // a photo earlier than the first is clamped to 0.
                            photo.duration = (double) (photoList.get(i).second.doubleValue() - photoList.get(0).second.doubleValue());
                            if (photo.duration < 0) {
                                photo.duration = 0;
                            }
                            // The order in medias is video, photo, thumbnail; without a video it
                            // is photo, thumbnail.
                            me.medias.add(videoMedia);
                        }
                        me.medias.add(photo);
                        me.medias.add(thumb);
                        burstEvents.add(me);
                    }
                }
            }
        }
        return burstEvents;
    }
}
