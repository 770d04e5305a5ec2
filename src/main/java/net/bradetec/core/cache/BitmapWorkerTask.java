/*
 * Loads one image off the UI thread for one ImageView and binds it back only while the view still
 * shows this task's AsyncDrawable. The constructor registers the task with its loader.
 * doInBackground runs loadBitmap, which waits out a pause, may read the cache, otherwise calls the
 * loader's loadImage, and stores loaded results. onPostExecute passes the drawable to
 * displayBitmap, and onCancelled wakes paused tasks. Each step re-checks cancellation and
 * getAttachedView, so a recycled view, or one given a newer task, receives nothing.
 */
package net.bradetec.core.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads an image in the background and binds it to its ImageView, as long as
 * the view is still attached to this task.
 */
public class BitmapWorkerTask extends CacheTask {
    private final WeakReference<ImageView> imageViewRef;

    /**
     * Set only when loadBitmap starts, so a queued task that has not run yet has null data, and
     * ImageWorker.shouldStartTask cancels and replaces it even for an equal request.
     */
    Object data;

    final ImageWorker loader;

    @Override
    protected Object doInBackground(Object... params) throws IOException {
        Object result = loadBitmap(params);
        return result;
    }

    @Override
    protected void onPostExecute(Object value) {
        // is being loaded and end of the work
        Object drawable = value;

        displayBitmap((BitmapDrawable) drawable);
    }

    @Override
    protected void onCancelled(Object value) {
        handleCancelled((BitmapDrawable) value);
    }

    public BitmapWorkerTask(ImageWorker loader, ImageView imageView) {
        this.loader = loader;
        imageViewRef = new WeakReference<ImageView>(imageView);
        // Registering here lets ImageWorker.cancelAll reach the task.
        loader.tasks.add(this);
    }

    protected BitmapDrawable loadBitmap(Object... params) throws IOException {

        BitmapDrawable drawable = null;
        Bitmap memoryBitmap = null;

        data = params[0];

        // The key is computed once and used for both cache reads and writes; the disk lookup uses
        // its toString form, while the stores use the key object.
        final Object dataString = loader.getKey2(data);

        // If paused, wait until loadWorker non-paused state or cancel
        synchronized (loader.pauseLock) {
            // The loop re-checks after every wake-up. An interrupt from cancel(true) is swallowed,
            // and the loop ends once isCancelled is true; handleCancelled also notifies the lock.
            while (loader.pauseWork && !isCancelled()) {
                try {
                    loader.pauseLock.wait();
                } catch (InterruptedException e) {}
            }
        }
        // Try to read the image from the cache

        if (loader.imageCache != null && !isCancelled() && getAttachedView() != null && !loader.exitTasksEarly &&
                loader.useMemCache) {
            // Only loaders with useMemCache set take this path; a hit is written back with
            // addBitmapToCache and skips loadImage below.
            memoryBitmap = loader.imageCache.getBitmapFromDiskCache(dataString.toString());
            if (memoryBitmap != null) {
                drawable = new BitmapDrawable(loader.resources, memoryBitmap);
                if (loader.imageCache != null) {

                    loader.imageCache.addBitmapToCache(dataString, drawable);
                }
            }
        }

        // Cancellation and rebinding are checked again because the view may have moved on during
        // the cache read.
        if (memoryBitmap == null && !isCancelled() && getAttachedView() != null && !loader.exitTasksEarly) {
            LoadResult result = loader.loadImage(data);
            Bitmap bitmap = result.bitmap;
            if (bitmap != null) {
                drawable = new BitmapDrawable(loader.resources, bitmap);
                // Results whose loaded flag is false are still shown but never cached.
                if (loader.imageCache != null && result.loaded) {

                    if (loader.useMemCache) {
                        loader.imageCache.addBitmapToCache(dataString, drawable);
                    } else {
                        loader.imageCache.addBitmapToMemCache(dataString, drawable);
                    }
                }
            }
        }
        return drawable;
    }

    protected void displayBitmap(BitmapDrawable drawable) {
        if (isCancelled() || loader.exitTasksEarly) {
            // A result that arrives after a cancel or an early exit is dropped rather than drawn.
            drawable = null;
        }
        final ImageView imageView = getAttachedView();
        if (drawable != null && imageView != null) {
            imageView.setImageDrawable(drawable);
            loader.onImageLoaded(imageView, drawable);
        }
    }

    protected void handleCancelled(BitmapDrawable value) {
        super.onCancelled(value);
        synchronized (loader.pauseLock) {
            loader.pauseLock.notifyAll();
        }
    }

    /**
     * Returns the ImageView associated with this task as long as the ImageView's
     * task still points to this task as well. Returns null otherwise.
     */
    private ImageView getAttachedView() {
        final ImageView imageView = imageViewRef.get();
        final BitmapWorkerTask bitmapWorkerTask = ImageWorker.getBitmapWorkerTask(imageView);

        if (this == bitmapWorkerTask) {
            return imageView;
        }

        return null;
    }

}
