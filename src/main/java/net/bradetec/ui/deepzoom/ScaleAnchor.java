package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

/**
 * Holds a scale together with a center point (the same pair as ScaleCenter).
 */
class ScaleAnchor extends ScaleCenter {
    /**
     * The passed point is stored by reference, not copied.
     */
    ScaleAnchor(float scale, PointF center) {
        super(scale, center);
    }
}
