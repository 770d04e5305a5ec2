/*
 * Keeps decoded bitmaps in a size-bounded LRU memory map and, when a disk directory is configured,
 * writes each new bitmap once to a file named by the MD5 of its key. Files are touched on every
 * read, and the least recently touched are deleted once the folder grows past its byte limit. Disk
 * reads, writes, trims and clears all hold one lock. The static getInstance builds one cache per
 * Activity with a thumbnail loader bound to it, which the display, drawable and release methods
 * need; caches from the public constructor have no loader.
 */
package net.bradetec.core.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

import net.bradetec.model.BaseKey;
import net.bradetec.model.MemEvent;

/**
 * Bitmap cache: an LRU memory part sized in KB and, for persistent params, a disk part of one
 * compressed file per key in diskCacheDir, trimmed by age to diskCacheSize bytes.
 * <p>
 * getInstance(Activity) gives each screen its own memory cache with an event-thumbnail loader
 * bound to it (loadImage, getDrawable, release ...).
 */
public class ImageCache {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * One cache per Activity; the map holds its Activity keys weakly.
     */
    private static final WeakHashMap<Activity, ImageCache> screenCaches = new WeakHashMap<Activity, ImageCache>();

    private final CacheParams params;
    /**
     * Null when memCacheEnabled is false, so every memory method checks it first; its limit is
     * counted in the KB units returned by sizeOf.
     */
    private LruCache<Object, BitmapDrawable> memCache;
    /**
     * Set only when the params are persistent, ask for a disk cache and name a directory; while it
     * is null, every disk method returns without touching files.
     */
    private File diskDir;
    /**
     * Serializes writes, reads, trims and clears of the disk directory, so a trim cannot run while
     * this cache is reading or writing a file.
     */
    private final Object diskLock = new Object();

    private ImageWorker loader;

    public ImageCache(CacheParams params) {
        this.params = params;
        if (params.memCacheEnabled) {
            memCache = new LruCache<Object, BitmapDrawable>(params.memCacheSize) {
                @Override
                protected int sizeOf(Object key, BitmapDrawable value) {
                    Bitmap bitmap = value.getBitmap();
                    // Entry weight in KB, at least 1: a 200x200 ARGB_8888 bitmap is 160000 bytes
                    // and counts as 156, while a tiny or missing bitmap still counts 1, so no
                    // entry is free.
                    return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
        if (params.persistent && params.initDiskCache && params.diskCacheDir != null) {
            diskDir = params.diskCacheDir;
            // Creates the directory if it is missing; the result is not checked, and an existing
            // directory is left as is.
            diskDir.mkdirs();
        }
    }

    public BitmapDrawable getBitmapFromMemCache(Object key) {
        return memCache != null ? memCache.get(key) : null;
    }

    public void addBitmapToMemCache(Object key, BitmapDrawable drawable) {
        // Null keys, null drawables or no memory part are ignored; an existing key is replaced.
        if (key != null && drawable != null && memCache != null) {
            memCache.put(key, drawable);
        }
    }

    /**
     * Adds to memory and, when persistent, writes the bitmap to disk (call off the main thread).
     */
    public void addBitmapToCache(Object key, BitmapDrawable drawable) {
        addBitmapToMemCache(key, drawable);
        // The disk part stores compressed pixels, so a drawable without a bitmap goes no further
        // than the memory part.
        if (key == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        synchronized (diskLock) {
            if (diskDir == null) {
                return;
            }
            // Any key object works on disk, because its String.valueOf form is what gets hashed
            // into the file name.
            File file = diskFile(String.valueOf(key));
            if (file.exists()) {
                // Files are written once per key; a later bitmap for the same key updates memory
                // but not the file.
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Format and quality come from the params; the compress result is not checked.
                drawable.getBitmap().compress(params.compressFormat, params.compressQuality, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {}
            }
            // Trimming after each new file keeps the folder near diskCacheSize, and it runs while
            // diskLock is still held.
            trimDisk();
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (diskLock) {
            if (diskDir == null) {
                return null;
            }
            File file = diskFile(key);
            if (!file.isFile()) {
                return null;
            }
            // Touching the file on every hit turns trimDisk's oldest-first order into a
            // least-recently-used order.
            file.setLastModified(System.currentTimeMillis());
            // A file that fails to decode gives null, and the decoded bitmap is not put into the
            // memory part here.
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    private File diskFile(String key) {
        String name;
        try {
            // The MD5 hex digest gives a 32-character name of only 0-9 and a-f for any key, so
            // keys with slashes or long text still map to one plain file.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(key.getBytes())) {
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            name = String.valueOf(key.hashCode());
        }
        return new File(diskDir, name);
    }

    // oldest files go first until the folder fits in diskCacheSize
    private void trimDisk() {
        // listFiles is null when the directory is gone or cannot be read, and trimming is then
        // skipped.
        File[] files = diskDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // diskCacheSize is in bytes, compared with the summed file lengths.
        if (total <= params.diskCacheSize) {
            return;
        }
        // Ascending last-modified time, so the least recently written or read files come first.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }
        });
        // Example: limit 10 MB and files of 3, 4 and 5 MB, oldest first, for a total of 12 MB.
        // Deleting the 3 MB file leaves 9 MB, so the loop stops and keeps the other two.
        for (int i = 0; i < files.length && total > params.diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    public void clear() {
        doClearMemCache();
    }

    /**
     * Empties memory now and the disk part in the background.
     */
    public void clearAll() {
        doClearMemCache();
        // Memory is emptied at once on the calling thread; the disk clear is handed to a
        // CacheOpTask.
        new CacheOpTask(this).execute(3);
    }

    public void flush() {
        doFlush();
    }

    public void close() {
        doClose();
    }

    /**
     * Disk entries are written through, so there is nothing to flush.
     */
    void doFlush() {}

    /**
     * Releases the memory part; the disk part holds no open files, so the cache stays usable.
     */
    void doClose() {
        doClearMemCache();
    }

    void doClearMemCache() {
        if (memCache != null) {
            memCache.evictAll();
        }
    }

    void doClearDiskCache() {
        synchronized (diskLock) {
            // Only the files go and the directory stays, so later writes still work without
            // another mkdirs.
            File[] files = diskDir != null ? diskDir.listFiles() : null;
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    // ---- per-screen event thumbnails ----

    public static ImageCache getInstance(Activity activity) {
        ImageCache cache = screenCaches.get(activity);
        if (cache == null) {
            // A new screen gets fresh params with its memory part sized by
            // setMemCacheSizePercent(0.1f).
            CacheParams param = new CacheParams("");
            param.setMemCacheSizePercent(0.1f);
            cache = new ImageCache(param);
            // The loader and the cache point at each other: getDrawable uses loader.loadThumbnail
            // and loader.resources, and the loader is handed this cache through setImageCache.
            cache.loader = new ThumbnailLoader(activity);
            cache.loader.setImageCache(cache);
            screenCaches.put(activity, cache);
        }
        return cache;
    }

    public static ImageCache from(Activity activity) {
        return getInstance(activity);
    }

    public void setPlaceholder(int resId) {
        // loader is set only by getInstance(Activity); on a cache built with the constructor it is
        // null, so this method, loadImage and release need a per-screen instance.
        loader.setPlaceholder(resId);
    }

    public void setDefaultImage(int resId) {
        // Default and loading images both map to the one placeholder.
        setPlaceholder(resId);
    }

    public void setLoadingImage(int resId) {
        setPlaceholder(resId);
    }

    public void loadImage(MemEvent event, ImageView imageView) {
        loader.display(event, imageView);
    }

    public void load(MemEvent event, ImageView imageView) {
        loadImage(event, imageView);
    }

    /**
     * The thumbnail in memory, else read from its file at once (thumbnails are small) and kept;
     * null when the event has none.
     */
    public BitmapDrawable getDrawable(MemEvent event) {
        // ThumbnailLoader.getKey2 gives the same event.getKey(), so both paths use one key per
        // event.
        BitmapDrawable drawable = getBitmapFromMemCache(event.getKey());
        // Only a memory miss reads the file, and a miss on a cache without a loader returns null.
        Bitmap bitmap = drawable == null && loader != null ? loader.loadThumbnail(event) : null;
        if (bitmap != null) {
            drawable = new BitmapDrawable(loader.resources, bitmap);
            addBitmapToMemCache(event.getKey(), drawable);
        }
        return drawable;
    }

    public ImageWorker getLoader() {
        return loader;
    }

    public ImageWorker getImageWorker() {
        return loader;
    }

    public ImageCache getKeyCache() {
        return this;
    }

    public void remove(ArrayList<BaseKey> keys) {
        // Only memory entries go; files in a disk part stay.
        if (memCache != null) {
            for (BaseKey key : keys) {
                memCache.remove(key);
            }
        }
    }

    /**
     * Cancels pending loads and frees the memory part; later loads fill it again.
     */
    public void release() {
        loader.cancelAll();
        doClearMemCache();
    }

    /**
     * Loads an event's thumbnail file, keyed by the event key.
     */
    private static class ThumbnailLoader extends BitmapLoader {

        /**
         * The 0x0 decode box is not used, because loadImage goes through loadThumbnail rather than
         * decodeSampledBitmap.
         */
        ThumbnailLoader(Activity activity) {
            super(activity, 0, 0);
        }

        @Override
        protected Object getKey2(Object data) {
            return ((MemEvent) data).getKey();
        }

        @Override
        protected LoadResult loadImage(Object data) {
            LoadResult result = new LoadResult(this);
            result.bitmap = loadThumbnail((MemEvent) data);
            // loaded is false when the event has no thumbnail.
            result.loaded = result.bitmap != null;
            return result;
        }
    }
}
