/*
 * Binds images to ImageViews. display checks the memory cache first; on a miss it tags the view
 * with an AsyncDrawable that holds a placeholder and a new BitmapWorkerTask, then runs the task on
 * CacheTask.DUAL_THREAD_EXECUTOR. Subclasses supply getKey2 for cache keys and loadImage for the
 * decode. The AsyncDrawable on the view links view and task: shouldStartTask, cancelWork and the
 * task itself read it back through getBitmapWorkerTask. Running tasks read the pause flag and
 * lock, exitTasksEarly and useMemCache to decide whether to wait or skip, and which cache calls to
 * use.
 */
package net.bradetec.core.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.BitmapUtils;

/**
 * Loads images for ImageViews in background tasks, backed by an optional
 * ImageCache.
 */
public abstract class ImageWorker {

    protected Resources resources;
    protected Bitmap placeholder;
    protected ImageCache imageCache;

    private boolean fadeEnabled = true;

    /**
     * When true, running tasks skip loading and drop any finished result.
     */
    boolean exitTasksEarly = false;

    /**
     * Used to temporarily pause the task
     */
    protected boolean pauseWork = false;

    // for pause
    protected final Object pauseLock = new Object();

    /**
     * Chooses the BitmapWorkerTask path: true reads the cache and stores with addBitmapToCache,
     * while false skips the read and stores with addBitmapToMemCache.
     */
    protected boolean useMemCache = false;

    /**
     * Tasks started by this worker, held weakly; BitmapWorkerTask adds itself.
     */
    final Set<BitmapWorkerTask> tasks = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<BitmapWorkerTask, Boolean>()));

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * @param data The data to load; its cache key identifies it in the cache
     * @param imageView The ImageView instance
     */
    public void display(Object data, ImageView imageView) {
        displayWithPlaceholder(data, imageView, null);
    }

    public void displayWithPlaceholder(Object data, ImageView imageView, Bitmap placeholder) {
        // Null data does nothing and leaves the view's current drawable.
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;
        if (imageCache != null) {
            value = imageCache.getBitmapFromMemCache(getKey2(data));
        }
        if (value != null) { // already in cache
            // A memory hit is set directly, with no task. Any earlier task for this view stops
            // binding, because the view no longer shows that task's AsyncDrawable.
            imageView.setImageDrawable(value);
        } else if (shouldStartTask(data, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder != null ? placeholder : this.placeholder, task);
            // The AsyncDrawable must be on the view before the task runs, or the task's
            // getAttachedView check finds no match and skips the load.
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(CacheTask.DUAL_THREAD_EXECUTOR, data);
        }
    }

    protected Bitmap loadThumbnail(MemEvent info) {
        Bitmap tmp = null;
        if (info != null) {
            MemMedia media = info.getThumbMedia();
            if (media != null) {
                String path = media.filename;
                File file = new File(path);
                // Touches the file, decodes the thumbnail at full resolution, then rotates it by
                // EXIF. Any exception leaves whatever tmp held, which is null if decoding had not
                // finished.
                if (file.exists() && file.isFile()) {
                    try {
                        SLLib.TouchFile(path);
                        tmp = BitmapFactory.decodeFile(path);
                        tmp = BitmapUtils.rotateByExif(path, tmp);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return tmp;
    }

    public void setPlaceholder(int resId) {
        placeholder = BitmapFactory.decodeResource(resources, resId);
    }

    public void setImageCache(ImageCache cacheCallback) {
        imageCache = cacheCallback;
    }

    public void setFadeEnabled(boolean fade) {
        fadeEnabled = fade;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Cancels every load this worker started that has not finished.
     */
    public void cancelAll() {
        // Iterating a synchronized set needs its own lock; the clear only drops references to
        // tasks already cancelled.
        synchronized (tasks) {
            for (BitmapWorkerTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    public void clear() {
        cancelAll();
    }

    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    public static boolean shouldStartTask(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // A task with no data yet, or with different data, is cancelled so the new request
            // replaces it; equal data means the same load is already running.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled for different data
        return true;
    }

    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Returns null for a null view, a plain drawable, or a task already collected through
            // the weak reference.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    protected abstract Object getKey2(Object data);

    protected abstract LoadResult loadImage(Object data) throws IOException;

    protected void onImageLoaded(ImageView imageView, BitmapDrawable drawable) {}

    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }
}
