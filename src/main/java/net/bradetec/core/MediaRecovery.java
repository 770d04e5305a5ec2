/*
 * Rebuilds media events from files left in the user directory. scanRecoveryDirectory lists
 * AppConfig.userDir on an AsyncTask background thread and sends each entry to one of three
 * routines: echopix folders of photos, loose .jpg files, and .mp4 videos. Each routine makes sure
 * a .thumb.jpg file sits beside the media, creating one when it is missing, and parses a numeric
 * id from the file name. It then builds MemEvent objects through MediaEventFactory, passes them to
 * SLLib.addBulkOfNewEvents and logs an analytics event. Each routine catches its own errors, so
 * one bad file does not stop the rest.
 */
package net.bradetec.core;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.bradetec.analytics.Analytics;
import net.bradetec.lib.MediaEventFactory;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.Logger;

public class MediaRecovery {
    /**
     * Returns at once while the scan runs in the background, so events are not yet added when the
     * call returns.
     */
    public static void scanRecoveryDirectory() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... nothing) {
                try {
                    File home = new File(AppConfig.userDir);
                    if (home.exists() && home.isDirectory()) {
                        // listFiles gives no fixed order, so files are recovered in no particular
                        // sequence.
                        File[] f = home.listFiles();
                        for (File ff : f) {
                            String path = ff.getPath();
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            String name = ff.getName();
                            // Thumbnail files also end in .jpg, so they reach recoverPhoto and are
                            // handled in its thumbnail branch.
                            if (name.startsWith("echopix") && ff.isDirectory()) {
                                // A folder of photos, optionally with an mp4 audio track.
                                recoverEchopixFolder(ff);
                            } else if (ff.isFile() && name.endsWith(".jpg")
                                    && !name.contains("avatar")) { // Avatar images are skipped.
                                // it's a photo            
                                recoverPhoto(path, name);
                            } else if (ff.isFile() && name.endsWith(".mp4")) {
                                // it's a video
                                recoverVideo(ff);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
    
    static void recoverPhoto(String tmppath, String name) {
        Logger.info("recover", "recoverPhoto tmppath: " + tmppath + " name: " + name);
        try {
            if (name.endsWith(".thumb.jpg")) {  // compressed thumbnail
                // For a name such as 123.jpg.thumb.jpg, stripping the suffix gives the origin path
                // 123.jpg.
                String originPath = tmppath.replace(".thumb.jpg", "");
                File originFile = new File(originPath);
                if (originFile.exists() && originFile.isFile()) {
                    // If the original file exists, recover the media unless the original is
                    // recovered from its own file as a photo or a video.
                    String originName = originFile.getName();
                    if (originName.endsWith(".jpg") || originName.endsWith(".mp4")) {
                        return;
                    }
                    // Only originals with other extensions get here; the id is the name up to its
                    // first dot, and a non-numeric id fails parseInt and falls into the catch
                    // below, adding nothing.
                    String id = originName.substring(0, originName.indexOf("."));

                    if (!TextUtils.isEmpty(id)) {
                        int tid = Integer.parseInt(id);
                        ArrayList<MemEvent> events = new ArrayList<MemEvent>();
                        events.add(MediaEventFactory.createPhotoEvent(originPath, tid));
                        SLLib.addBulkOfNewEvents(events);
                        
                        // Track event "AddMemori" -- "CreateNewPhoto"
                        Analytics.getInstance().trackEventWithValue("AddMemori", "CreateNewPhoto", "Create a new Photo in app", null);
                    }
                    
                } else {
                    // If the original file does not exist, delete the thumbnail file.
                    new File(tmppath).delete();
                }
            } else {    // original file
                // An original 123.jpg pairs with 123.jpg.thumb.jpg; because of the short-circuit,
                // saveThumbnail runs only when that file is missing.
                String thumbPath = tmppath + ".thumb.jpg";
                File thumbFile = new File(thumbPath);
                
                // thumbnail which will be created from original or is already exists.
                if ((thumbFile.exists() && thumbFile.isFile()) || saveThumbnail(tmppath, thumbFile)) {
                    // The id is the text before the first dot, so 123.jpg gives 123; a name such
                    // as .jpg yields an empty id and is skipped.
                    String id = name.substring(0, name.indexOf("."));

                    if (!TextUtils.isEmpty(id)) {
                        int tid = Integer.parseInt(id);
                        ArrayList<MemEvent> events = new ArrayList<MemEvent>();
                        events.add(MediaEventFactory.createPhotoEvent(tmppath, tid));
                        SLLib.addBulkOfNewEvents(events);
                        
                        // Track event "AddMemori" -- "CreateNewPhoto"
                        Analytics.getInstance().trackEventWithValue("AddMemori", "CreateNewPhoto", "Create a new Photo in app", null);
                    }
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static void recoverVideo(File file) {
        try {
            String video_name = file.getName();
            // Callers pass only names ending in .mp4, so indexOf finds the suffix; its first
            // occurrence marks where the id ends.
            String id = video_name.substring(0, video_name.indexOf(".mp4"));
        
            if (!TextUtils.isEmpty(id)) {
                String thumbPath = file.getPath() + ".thumb.jpg";
                File thumbFile = new File(thumbPath);
                // An existing thumbnail is reused; otherwise a frame is extracted and written
                // beside the video at JPEG quality 100.
                if (!thumbFile.exists() || !thumbFile.isFile()) {
                    try {
                        Bitmap thumb = BitmapUtils.videoThumbnail(file.getPath());
                        if (thumb == null) {
                            // can not extract the thumbnail, skip this video   
                            return;
                        }
                        
                        FileOutputStream fos = new FileOutputStream(thumbPath);
                        boolean ok = thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        if (!ok) {
                            // Removes the partial file so the next scan tries to create the
                            // thumbnail again.
                            thumbFile.delete();
                            return;
                        }
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                        return;
                    }
                } 
                
                // The name holds the id, then optionally latitude, longitude and altitude, separated by "_".
                String[] gps = id.split("_");
                Location loc = new Location("");
                for (int i = 0; i < gps.length; i++) {
                   switch(i) {
                   case 0:
                       id = gps[0];
                       break;
                   case 1:
                       loc.setLatitude(Double.parseDouble(gps[1]));
                       break;
                   case 2:
                       loc.setLongitude(Double.parseDouble(gps[2]));
                       break;
                   case 3:
                       loc.setAltitude(Double.parseDouble(gps[3]));
                       break;
                   default:
                       break;
                   }
                }

                // This runs after the thumbnail is written, so a non-numeric id leaves the
                // thumbnail in place but adds no event.
                int tid = Integer.parseInt(id);
                
                ArrayList<MemEvent> events = new ArrayList<MemEvent>();                
                events.add(MediaEventFactory.createVideoEvent(file.getPath(), tid, loc));
                SLLib.addBulkOfNewEvents(events);
                
                // Track event "AddMemori" -- "CreateNewVideo"
                Analytics.getInstance().trackEventWithValue("AddMemori", "CreateNewVideo", "Create a new Video in app", null);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    // Creates missing thumbnails for the photos in the folder and adds the photos as events,
    // together with the audio track if the folder has one. An empty folder is deleted.
    static void recoverEchopixFolder(File dir) {
        try {
            File[] files = dir.listFiles();
            if (files.length == 0) {
                // delete empty folder
                dir.delete();
                return;
            }

            ArrayList<Pair<String, Double>> pathids = 
                    new ArrayList<Pair<String, Double>>();
            // Stays empty unless an mp4 is found; when there are several, the last one listed
            // wins.
            String audio_path = "";
            for (File f : files) {
                String path = f.getPath();
                String name = f.getName();
                if (TextUtils.isEmpty(path))
                    continue;
                // The suffix checks have no leading dot, so any name ending in mp4 or jpg matches.
                if (path.endsWith("mp4")) {
                    audio_path = path;
                } else if (path.endsWith("jpg") && !path.endsWith(".thumb.jpg")) {
                    String thumbPath = path + ".thumb.jpg";
                    File thumbFile = new File(thumbPath);
                    if ((thumbFile.exists() && thumbFile.isFile()) ||
                            saveThumbnail(path, thumbFile)) {
                        String id = name.substring(0, name.indexOf("."));
                        if (!TextUtils.isEmpty(id)) {
                            int tid = Integer.parseInt(id);
                            // The id is stored as a double to fit the Pair type the burst factory
                            // takes, and intValue converts it back for single photos.
                            pathids.add(new Pair<String, Double>(path, (double)tid));
                        }
                    }
                }
            }

            // With an audio track, all photos go to createPhotoBurstEvents together with it and
            // are tracked once; without one, each photo becomes its own event and is tracked
            // separately.
            if (!TextUtils.isEmpty(audio_path)) {
            	
                ArrayList<MemEvent> events = 
                        MediaEventFactory.createPhotoBurstEvents(
                                pathids, audio_path);
                for (MemEvent ev : events) {
                }
                SLLib.addBulkOfNewEvents(events);
                
                // Track event "CreateBatchMemories" -- "CreateNewVoicePhoto"
                Analytics.getInstance().trackEventWithValue("CreateBatchMemories", "CreateNewVoicePhoto", "Create a new VoicePhoto in app", null);
            } else {
                // No audio was found so just add photos
                ArrayList<MemEvent> events = new ArrayList<MemEvent>();
                for (Pair<String, Double> pi : pathids) {
                    events.add(MediaEventFactory.createPhotoEvent(pi.first, pi.second.intValue()));
                    // Track event "AddMemori" -- "CreateNewPhoto"
                    Analytics.getInstance().trackEventWithValue("AddMemori", "CreateNewPhoto", "Create a new Photo in app", null);
                }
                // A folder with no usable photos adds nothing and is kept, since only an empty
                // listing leads to deletion.
                if (events.size() > 0) {
                    SLLib.addBulkOfNewEvents(events);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the JPEG was written; a decode failure, an exception or an
     * OutOfMemoryError all give false.
     */
    private static boolean saveThumbnail(String origPath, File thumbnail) {
        boolean saved = false;
        
        Bitmap thumb = BitmapUtils.decodeThumbnail(origPath);
        if (thumb != null) {
            try {
                FileOutputStream fos = new FileOutputStream(thumbnail);
                boolean ok = thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                if (!ok) {
                    // Removes the incomplete file so that callers checking for an existing
                    // thumbnail do not take it as valid.
                    thumbnail.delete();
                }
                saved = ok;
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                
            }
        }
        return saved;
    }
}
