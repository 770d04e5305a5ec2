/*
 * Slides the menu from startValue to endValue over 190 ms at constant speed, applying each
 * position through PullOutLayout.setSlideMenuScroll. The owner must post it once. The first run
 * records the start time, and each later run moves the menu and reposts itself every 16 ms until
 * the end value is hit or stop() is called.
 */
package net.bradetec.ui;

import android.os.Handler;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

final class SlideMenuAnimator implements Runnable {
    private final int startValue, endValue;
    private final Handler handler;
    private final Interpolator interpolator;
    final PullOutLayout layout;
    private long startTime;
    private int currentScroll;
    private boolean running;

    public SlideMenuAnimator(PullOutLayout layout, Handler handler, int startValue,
            int endValue) {
        this.layout = layout;
        running = true;
        startTime = -1;
        currentScroll = -1;
        this.handler = handler;
        this.startValue = startValue;
        this.endValue = endValue;
        interpolator = new LinearInterpolator();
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
            // Linear timing makes the ratio equal the elapsed share: start 0, end 300 and 95 ms
            // give 0.5, so distance is -150 and the scroll is 150.
            float ratioElapsed = interpolator.getInterpolation(normalizedTime / 1000f);
            float length = startValue - endValue;

            int distance = Math.round(ratioElapsed * length);
            currentScroll = startValue - distance;

            layout.setSlideMenuScroll(currentScroll);
        }

        if (running && endValue != currentScroll)
            handler.postDelayed(this, 16);
    }

    /**
     * Stopping both keeps a run in progress from reposting and removes any queued one.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }
}
