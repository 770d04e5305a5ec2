package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

/**
 * Plain state for one scale and pan animation. Defaults are 500 ms, interruptible, easing 2.
 */
class SubsamplingAnimation {
    float startScale;
    float targetScale;
    PointF startCenter;
    PointF endCenter;
    PointF sourceViewPoint;
    PointF viewCenter;
    PointF focusCenter;
    long duration = 500L;
    boolean interruptible = true;
    int easing = 2;
    long startTime = System.currentTimeMillis();

}
