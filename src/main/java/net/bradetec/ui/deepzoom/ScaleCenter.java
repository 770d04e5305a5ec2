/*
 * Scale and center pair that start passes to fitToBounds and reads back.
 */
package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

class ScaleCenter {
    float scale;
    PointF center;

    ScaleCenter(float scale, PointF center) {
        this.scale = scale;
        this.center = center;
    }
}
