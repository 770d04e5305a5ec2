package net.bradetec.ui.deepzoom;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A region of the source image, decoded at a given sample size.
 */
class Tile {
    Rect sourceRect;
    int sampleSize;
    Bitmap bitmap;
    /**
     * Set when a tile task is created; cleared when its bitmap is applied.
     */
    boolean loading;
    boolean visible;

    @Override
    public String toString() {
        return "Tile:  sampleSize: " + sampleSize + " loading: " + loading + " visible: " + visible +" sRect: " + sourceRect.toString() + " bitmap: " + bitmap;
    }
}
