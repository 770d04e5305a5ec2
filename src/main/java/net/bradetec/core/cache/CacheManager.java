/*
 * Lazily builds two process-wide ImageCache objects from a single instance: one non-persistent,
 * and one persistent one rooted at AppConfig.eventThumbDir. Each gets a memory share of a tenth of
 * the heap limit. The folder used for the persistent cache is remembered, so checkForUpdates can
 * drop that cache after the folder changes.
 */
package net.bradetec.core.cache;

import android.text.TextUtils;

import net.bradetec.core.AppConfig;

/**
 * Holds the shared image caches.
 *
 */
public class CacheManager {

    private static CacheManager instance;

    private ImageCache memoryCache;
    private ImageCache sharedCache;
    private String sharedCacheDir;

    private CacheManager() {}

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public ImageCache getMemoryCache() {
        if (memoryCache == null) {
            CacheParams param = new CacheParams("");
            param.persistent = false;
            // With a 256 MB heap limit this gives round(0.1 × 268435456 / 1024) = 26214 KB.
            param.setMemCacheSizePercent(0.1f);

            memoryCache = new ImageCache(param);
        }
        return memoryCache;
    }

    public ImageCache getSharedCache() {
        if (sharedCache == null) {
            CacheParams param = new CacheParams(AppConfig.eventThumbDir);
            param.persistent = true;
            param.setMemCacheSizePercent(0.1f);

            sharedCache = new ImageCache(param);
            sharedCacheDir = AppConfig.eventThumbDir;
        }

        return sharedCache;
    }

    public void clearAll() {
        if (memoryCache != null) {
            memoryCache.close();
        }
        if (sharedCache != null) {
            sharedCache.clearAll();
        }
    }

    /**
     * The shared cache lives in the account's folder: when AppConfig.eventThumbDir has changed it
     * is dropped, and the next getSharedCache builds it in the new folder.
     */
    public void checkForUpdates() {
        if (sharedCache != null && !TextUtils.equals(sharedCacheDir, AppConfig.eventThumbDir)) {
            // Only this reference is cleared; loaders already holding the old cache keep it.
            sharedCache = null;
        }
    }
}
