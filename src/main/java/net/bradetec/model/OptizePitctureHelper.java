/*
 * Builds cache file paths for optimized media from a lazily created single instance. A path is the
 * user directory, a "cache/<shorter>x<longer>" folder, the upper-case hex of a hash and an
 * extension looked up from a MIME table. Call setScreenResolution before the two-argument path
 * methods: until then mOptimizedDir is null and the string concatenation writes "null" into the
 * folder name. isOptimizeFile builds its prefix once, so a later resolution change does not affect
 * it.
 */
package net.bradetec.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import net.bradetec.core.AppConfig;
import net.bradetec.util.DateFormatter;

public class OptizePitctureHelper {
    private static OptizePitctureHelper mInstance;

    private int mShorterScreenSide;
    private int mLongerScreenSide;
    private HashMap<String, String> mTables;
    private String mOptimizedDir;
    private String mOptimizeDirPath;


    public static OptizePitctureHelper getInstance() {
        if (mInstance == null) {
            mInstance = new OptizePitctureHelper();
        }
        return mInstance;
    }

    private OptizePitctureHelper() {
        super();
        mTables = new HashMap<String, String>();
        mTables.put("audio/aac", ".aac");
        mTables.put("audio/aiff", ".aif");
        mTables.put("audio/caf", ".caf");
        mTables.put("audio/midi", ".mid");
        mTables.put("audio/mpeg", ".mp3");
        mTables.put("audio/ogg", ".ogg");
        mTables.put("audio/silk", ".sil");
        mTables.put("audio/wav", ".wav");
        mTables.put("audio/webm", ".webm");
        mTables.put("audio/x-aac", ".aac");
        mTables.put("audio/x-aiff", ".aif");
        mTables.put("audio/x-caf", ".caf");
        mTables.put("audio/x-wav", ".wav");
        mTables.put("image/bmp", ".bmp");
        mTables.put("image/gif", ".gif");
        mTables.put("image/jpeg", ".jpg");
        mTables.put("image/png", ".png");
        mTables.put("image/svg+xml", ".svg");
        mTables.put("image/tiff", ".tif");
        mTables.put("image/webp", ".webp");
        mTables.put("image/x-pcx", ".pcx");
        mTables.put("image/x-tga", ".tga");
        mTables.put("text/html", ".html");
        mTables.put("text/plain", ".txt");
        mTables.put("text/richtext", ".rtx");
        mTables.put("video/quicktime", ".mov");
        mTables.put("video/mp4", ".mp4");
        mTables.put("video/3gpp", ".3gp");
        mTables.put("*/*","");


    }

    public void setScreenResolution(int shorter, int longer) {
        // Sorts the two sides whatever order they arrive in, so (1920, 1080) and (1080, 1920) both
        // give "1080x1920".
        mLongerScreenSide = longer > shorter ? longer : shorter;
        mShorterScreenSide = shorter <= longer ? shorter : longer;
        mOptimizedDir = mShorterScreenSide + "x" + mLongerScreenSide;
    }

    public int getLongerScreenSide() {
        return mLongerScreenSide;
    }

    public long getScreenPixels() {
        // The product is computed in int and then widened. For example, 1920 * 1080 = 2073600.
        return mLongerScreenSide * mShorterScreenSide;
    }

    public int getShorterScreenSide() {
        return mShorterScreenSide;
    }

    public String getFileFormat(String mimeType) {
        String format = mTables.get(mimeType);
        // A missing entry gives "", so a path never ends in "null".
        return format == null ? "" : format;
    }

    /**
     * This overload names the directory shorter side first, as setScreenResolution does:
     * shorterSide 1080 with longerSide 1920 gives "cache/1080x1920/".
     */
    public String getFileOptimizePath(byte[] hash, int shorterSide, int longerSide, String mimeType) {
        // Does not read or change the stored screen sides, so it can address any size folder.
        return AppConfig.getInstance().getUserDir() + "/cache/" + shorterSide + "x" + longerSide + "/"
                + DateFormatter.toHexString(hash).toUpperCase() + getFileFormat(mimeType);
    }

    public boolean isOptimizeFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // The prefix is built once from the mOptimizedDir set at that moment and then reused.
        if (TextUtils.isEmpty(mOptimizeDirPath)) {
            mOptimizeDirPath = AppConfig.getInstance().getUserDir() + "/cache/" + mOptimizedDir + "/";
        }
        // The trailing slash in the prefix stops a folder such as "1080x19200" from matching
        // "1080x1920".
        return path.startsWith(mOptimizeDirPath);
    }

    public String getFileOptimizePath(byte[] hash, String mimeType) {
        return AppConfig.getInstance().getUserDir() + "/cache/" + mOptimizedDir + "/"
                + DateFormatter.toHexString(hash).toUpperCase() + getFileFormat(mimeType);
    }

    public Uri getOptimizedFileUri(byte[] hash, String mimeType) {

        try {
            final String path = getFileOptimizePath(hash, mimeType);
            File file = new File(path);
            // Returns null when the path is missing or is a directory, and also when building the
            // path throws, after printing the stack trace.
            return file.exists() && file.isFile() ? Uri.fromFile(file) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
