/*
 * Animates a header scroll from startValue to endValue over 190 ms with ease-in-out timing,
 * applying each position through PullToRefreshBase.setHeaderScroll. The owner posts it once. The
 * first run only records the start time, and each later run sets the interpolated position and
 * reposts itself every 16 ms until the end value is reached or stop() is called.
 */
package net.bradetec.ui;

import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

final class HeaderScroller implements Runnable {
    private final int startValue, endValue;
    private final Handler handler;
    private final Interpolator interpolator;
    final PullToRefreshBase base;
    private long startTime;
    private int currentScroll;
    private boolean running;

    public HeaderScroller(PullToRefreshBase base,Handler handler, int startValue,
            int endValue) {
        this.base = base;
        running = true;
        startTime = -1;
        currentScroll = -1;
        this.handler = handler;
        this.startValue = startValue;
        this.endValue = endValue;
        interpolator = new AccelerateDecelerateInterpolator();
    }

    public void run() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        } else {

            // Interpolate the rate of scrolling, getting a normalized value
            // between
            // 0 and 1000, based on how long we should have been scrolling
            // through
            long normalizedTime = Math.max(Math.min(
                    ((System.currentTimeMillis() - startTime) * 1000) / 190, 1000), 0);
            // Example: start 0, end -100 and 95 ms elapsed give 500, which eases to 0.5, so
            // distance is 50 and currentScroll is -50.
            float ratioElapsed = interpolator.getInterpolation(normalizedTime / 1000f);
            float length = startValue - endValue;

            int distance = Math.round(ratioElapsed * length);
            currentScroll = startValue - distance;

            base.setHeaderScroll(currentScroll);
        }

        if (running && endValue != currentScroll)
            handler.postDelayed(this, 16);
    }

    /**
     * Clearing running keeps a run already in progress from reposting, and removeCallbacks drops
     * any queued run.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }
}
