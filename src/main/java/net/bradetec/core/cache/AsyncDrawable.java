package net.bradetec.core.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A custom Drawable that will be attached to the imageView while the work is
 * in progress. Contains a reference to the actual worker task, so that it can
 * be stopped if a new binding is required, and makes sure that only the last
 * started worker task can bind its result
 *
 */
public class AsyncDrawable extends BitmapDrawable {

    /**
     * Weak so a drawable still held by the view does not keep a finished task alive. The task
     * reachable from the view's current drawable is the only one allowed to bind.
     */
    private final WeakReference<BitmapWorkerTask> taskRef;

    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
        super(res, bitmap);
        taskRef = new WeakReference<BitmapWorkerTask>(task);
    }

    public BitmapWorkerTask getTask() {
        return taskRef.get();
    }
}
