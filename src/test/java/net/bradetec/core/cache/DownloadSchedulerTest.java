/*
 * Drives the shared DownloadScheduler and records what it posts. Its handler is replaced by one
 * that logs each ImportTask as "event time/media index". Because the scheduler is a singleton,
 * setUp clears it and swaps in the recording handler before each test.
 */
package net.bradetec.core.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.ImportTask;
import net.bradetec.model.MemEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadSchedulerTest {

    private final List<String> posted = new ArrayList<String>();
    private DownloadScheduler scheduler;

    /**
     * Time and hash come from the same number, so two calls with one value give equal events.
     */
    private static MemEvent event(int time) {
        MemEvent event = new MemEvent();
        event.setTime(time);
        event.setHash(new byte[] { (byte) time });
        return event;
    }

    @Before
    public void setUp() {
        CoreMessageHandler.init(RuntimeEnvironment.getApplication()); // download results arrive through it
        scheduler = DownloadScheduler.getInstance(RuntimeEnvironment.getApplication());
        scheduler.clear();
        scheduler.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ImportTask task = (ImportTask) msg.obj;
                posted.add(task.getEvent().getTime() + "/" + task.getIndex());
            }
        });
    }

    @Test
    public void downloadsRunInRequestOrderAndAWaitingOneIsNotQueuedTwice() {
        scheduler.enqueue(new EventCacheKey(5, event(1)));
        scheduler.schedule(new DownloadTask(5, event(2)));
        scheduler.enqueueAudio(new EventCacheKey(5, event(3)));
        // Same key as the first request, with an equal event: while that request still waits it is
        // not queued again and posts nothing.
        scheduler.enqueue(new EventCacheKey(5, event(1)));
        // Differs from the first key only in its first argument, so it counts as a new request and
        // gives the second "1/1".
        scheduler.enqueue(new EventCacheKey(6, event(1)));
        // Runs the queued downloads; the posts follow request order, minus the duplicate and the
        // audio request.
        ShadowLooper.idleMainLooper();

        // picture = index 1, video = index 0, voice posts nothing
        assertEquals("[1/1, 2/0, 1/1]", posted.toString());
    }

    @Test
    public void pauseHoldsTheQueueAndClearDropsIt() {
        scheduler.enqueue(new EventCacheKey(5, event(1)));
        // Paused right after enqueueing, so idling the looper runs nothing.
        scheduler.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(0, posted.size());

        // clear drops the held request and lets work run again: only the event enqueued after it
        // is posted.
        scheduler.clear();
        scheduler.enqueue(new EventCacheKey(5, event(2)));
        ShadowLooper.idleMainLooper();
        assertEquals("[2/1]", posted.toString());
    }
}
