/*
 * Maps animation progress onto a bounce curve by stretching the input by 1.17 and running it
 * through three parabolic segments that overshoot, dip and then settle.
 */
package net.bradetec.ui;

import android.animation.TimeInterpolator;

class BounceInterpolator implements TimeInterpolator {
    private static float square(float a) {
        return a * a;
    }

    private static float invertedSquare(float a) {
        return -4 * a * a;
    }

    @Override
    public float getInterpolation(float i) {
        i = i * 1.17f;
        if (i < 0.5145f) {
            return invertedSquare(i - .455f) + 1.044f;
        } else if (i < 1.0016f) {
            return square(i - .76f) + .97f;
        } else {
            // At input 1, i becomes 1.17, so this segment returns exactly 1.
            return square(i - 1.17f) + 1.000f;
        }
    }
}
