package net.bradetec.core.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;

public class CacheParams {

    /**
     * Units differ: memCacheSize is in kilobytes (5120 KB, 5 MB), diskCacheSize in bytes (20 MB).
     */
    public int memCacheSize = 1024 * 5; // Default memory cache size in KB
    public int diskCacheSize = 1024 * 1024 * 20; // Default disk cache size in
    // bytes

    public File diskCacheDir; // dir for image cache
    public Bitmap.CompressFormat compressFormat = ImageCache.DEFAULT_COMPRESS_FORMAT;
    public int compressQuality = 70;

    public boolean initDiskCache = true;
    public boolean memCacheEnabled = true;
    public boolean persistent = false;

    public CacheParams(String diskCachePath) {
        // A null or empty path leaves diskCacheDir null.
        if (!TextUtils.isEmpty(diskCachePath)) {
            diskCacheDir = new File(diskCachePath);
        }
    }

    /**
     * Sets the memory cache size based on a percentage of the max available VM
     * memory. Eg. setting percent to 0.2 would set the memory cache to one
     * fifth of the available memory. Throws {@link IllegalArgumentException} if
     * percent is < 0.05 or > .8. memCacheSize is stored in kilobytes instead of
     * bytes.
     *
     * @param percent Percent of available app memory to use to size memory cache
     */
    public void setMemCacheSizePercent(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        // Result is in KB. With a 256 MB heap and 0.1: 0.1 * 268435456 / 1024 = 26214.4, rounded
        // to 26214 KB.
        memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

}
