package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

/**
 * Holds a scale together with a center point.
 */
class ScaleAnchor {
    float scale;
    /**
     * The passed point is stored by reference, not copied.
     */
    PointF center;

    ScaleAnchor(float scale, PointF center) {
        this.scale = scale;
        this.center = center;
    }
}
