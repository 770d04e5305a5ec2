/*
 * Drives a PullToRefreshListView under Robolectric with real touch events and direct calls, then
 * checks its refreshing state, how often the refresh listener ran, and the header arrow's
 * animation. The first test measures and lays the view out at 480 by 800 before touching, because
 * the drag distance is worked out from the header's measured height. It then drags down, releases
 * and resets. The second test only switches refreshing on from code, then runs the main looper
 * until the view has scrolled by the header's height.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradetec.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

    @Test
    public void pullPastTheHeaderRefreshesUntilReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity, null);
        activity.setContentView(view);
        // Before measure and layout the header's measured height is zero, so the drag below would
        // end only 200 px down and might not pass the header.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // This is a one-element array because the anonymous listener can only capture effectively
        // final locals, but it still has to count its calls.
        final int[] refreshes = {0};
        // The view calls onScroll when a refresh starts. The assert below expects exactly one call
        // for one pull and release.
        view.setOnRefreshListener(new ScrollListener() {
            @Override
            public void onScroll() {
                refreshes[0]++;
            }
        });

        // Friction halves the finger distance, so twice the header height passes the threshold.
        int end = 100 + 2 * view.getHeaderView().getMeasuredHeight() + 100;
        // With a 60 px header, for example, end is 100 + 120 + 100 = 320, so the finger travels
        // 220 px in total. The small first move comes before the long one.
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 140);
        touch(view, MotionEvent.ACTION_MOVE, end);
        touch(view, MotionEvent.ACTION_UP, end);

        View image = view.getHeaderView().findViewById(R.id.pull_to_refresh_image);
        assertTrue(view.isRefreshing());
        assertEquals(1, refreshes[0]);
        assertNotNull(image.getAnimation());

        // This must stop the refresh and also clear the arrow's animation, which it had started
        // when the refresh began.
        view.resetIfNotIdle();
        assertFalse(view.isRefreshing());
        assertNull(image.getAnimation());
    }

    /** An empty list asks for a refresh from code before any pull: the header shows it, above the list. */
    @Test
    public void refreshingFromCodeBeforeAnyPullShowsTheHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity, null);
        activity.setContentView(view);
        // Nothing has been touched or laid out here. The test waits until scrollY equals minus the
        // header height, meaning the header is shown above the list.
        view.setRefreshing(true);
        ViewerJobsTest.idleUntil(() -> view.getScrollY() == -view.getHeaderView().getMeasuredHeight());

        assertNotNull(view.getHeaderView().findViewById(R.id.pull_to_refresh_image).getAnimation());
        assertEquals(-view.getHeaderView().getMeasuredHeight(), view.getScrollY());
    }

    /**
     * Down time and event time are both now, and x is fixed at 200. The event goes back to the
     * pool after dispatch, so it must not be used again.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 200, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
