/*
 * Checks whether an event's files exist on disk. Each check resolves a path and passes it to
 * fileExists: the path comes from OptizePitctureHelper by hash and mime, from the event's valid
 * major path, or from its audio media. The PathResult methods return that path together with the
 * answer, and isViewable combines the checks by event type.
 */
package net.bradetec.util;

import android.text.TextUtils;

import java.io.File;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;

public class MediaFiles
{
    public static boolean hasOptimizedFile(MemEvent event)
    {
        return fileExists(OptizePitctureHelper.getInstance().getFileOptimizePath(event.getHash(),
                event.getMajorMedia().mime));
    }

    /**
     * The path is returned whether or not a file is there; isValid tells which.
     */
    public static PathResult getOptimizedPathResult(MemEvent event)
    {
        String path = OptizePitctureHelper.getInstance().getFileOptimizePath(event.getHash(),
                event.getMajorMedia().mime);
        boolean exists = fileExists(path);
        return new PathResult(exists, path);
    }

    public static PathResult getValidMajorPathResult(MemEvent event)
    {
        // A null event yields an invalid result with an empty path; the other event methods here,
        // except hasVideoFile and isViewable, dereference the event without this check.
        if (event == null)
            return new PathResult(false, "");

        String path = event.getValidMajorPath();
        boolean exists = fileExists(path);
        return new PathResult(exists, path);
    }

    public static boolean hasValidMajorFile(MemEvent event)
    {
        return  fileExists(event.getValidMajorPath());
    }

    public static boolean hasAudioFile(MemEvent event)
    {
        return fileExists(event.getAudioMedia().filename);
    }

    public static boolean fileExists(String filename)
    {
        boolean exist = false;
        // Null or empty names return false without touching the file system, and a directory at
        // the path also gives false because isFile must hold.
        if (!TextUtils.isEmpty(filename)) {
            File file = new File(filename);
            if (file.exists() && file.isFile()) {
                exist = true;
            }
        }
        return exist;
    }
    public static boolean hasVideoFile(MemEvent event) {


        boolean is = false;
        if (event == null) {
            return is;
        }
        String path =event.getValidMajorPath();
        if (event.getType() == 2 && !TextUtils.isEmpty(path))
        {
            return fileExists(path);
        }
        return is;
    }


    public static boolean isViewable(MemEvent event)
    {
        boolean viewable = false;
        if(event != null)
        {
            switch (event.getType())
            {
                // Types 0 and 1 accept either the optimized or the major file, type 2 accepts only
                // the major file, and any other type is never viewable.
                case 0:
                case 1:
                    if(hasOptimizedFile(event) || hasValidMajorFile(event))
                    {
                        viewable = true;
                    }
                    break;
                case 2:
                    viewable = hasValidMajorFile(event);
                    break;
                default:
                    break;
            }
        }

        return viewable;
    }

        public static boolean isMp4(MemEvent event)
        {
            boolean bMp4 = false;
            MemMedia media = event.getMajorMedia();
            if(media != null){
                // Only fileType 4 media are examined; a mime containing mp4 or an extension equal
                // to mp4, each trimmed and lower-cased, returns true.
                if(media.fileType == 4){
                    String mime = media.mime;
                    String fileName = media.filename;
                    if(!TextUtils.isEmpty(mime) && mime.trim().toLowerCase().contains("mp4"))
                        return true;
                    String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
                    if(!TextUtils.isEmpty(extension) && extension.trim().toLowerCase().equals("mp4"))
                        return true;
                }
            }
            return  bMp4;

        }
}
