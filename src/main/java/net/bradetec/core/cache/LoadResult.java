/*
 * Carries a loadImage bitmap and whether BitmapWorkerTask may cache it; loaded starts true.
 */
package net.bradetec.core.cache;

import android.graphics.Bitmap;

public class LoadResult {

    public Bitmap bitmap;
    public boolean loaded;

    final ImageWorker loader;

    protected LoadResult(ImageWorker worker) {
        this.loader = worker;
        loaded = true;
    }
}
