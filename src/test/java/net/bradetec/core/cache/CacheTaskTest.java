/*
 * Exercises CacheTask, which runs work on a caller-given executor and reports back on the main
 * thread. A recording subclass logs each callback, and the main looper is idled so queued
 * progress, result and cancel callbacks run before the asserts. The tests cover the PENDING,
 * RUNNING, FINISHED path, cancelling before the work starts, an IOException from the work, and a
 * second execute.
 */
package net.bradetec.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheTaskTest {

    /** Records what reaches the main-thread callbacks. */
    static class Task extends CacheTask<Integer, Integer, String> {
        final List<String> calls = new ArrayList<String>();
        boolean fail;

        @Override
        protected String doInBackground(Integer... params) throws IOException {
            if (fail) throw new IOException("unreadable");
            publishProgress(params[0]);
            return "done " + params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress " + values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post " + result);
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled");
        }
    }

    /**
     * Runs each job at once on the calling thread, so doInBackground has finished by the time
     * executeOnExecutor returns and only the main-thread callbacks are left queued.
     */
    private static final Executor INLINE = new Executor() {
        public void execute(Runnable r) {
            r.run();
        }
    };

    @Test
    public void taskGoesPendingRunningFinishedAndDeliversProgressThenResult() {
        Task task = new Task();
        assertEquals(TaskStatus.PENDING, task.getStatus());
        task.executeOnExecutor(INLINE, 3);
        // RUNNING even though the work is done: FINISHED is reached only once the posted result is
        // handled on the main looper.
        assertEquals(TaskStatus.RUNNING, task.getStatus());
        // Delivers the queued progress and result in the order they were posted, giving the list
        // checked below.
        ShadowLooper.idleMainLooper();

        assertEquals(TaskStatus.FINISHED, task.getStatus());
        assertEquals("[progress 3, post done 3]", task.calls.toString());
    }

    @Test
    public void cancelledTaskSkipsWorkAndReportsOnCancelled() {
        final List<Runnable> queued = new ArrayList<Runnable>();
        Task task = new Task();
        // Holds the job instead of running it, so the cancel below happens before doInBackground
        // starts.
        task.executeOnExecutor(new Executor() {
            public void execute(Runnable r) {
                queued.add(r);
            }
        }, 1);
        // The task has not finished, so cancel returns true; the held job is run only afterwards.
        assertTrue(task.cancel(true));
        queued.get(0).run();
        ShadowLooper.idleMainLooper();

        assertTrue(task.isCancelled());
        // Only "cancelled" reaches the main thread: no progress entry and no onPostExecute.
        assertEquals("[cancelled]", task.calls.toString());
        assertEquals(TaskStatus.FINISHED, task.getStatus());
    }

    @Test
    public void ioExceptionEndsTaskWithNullResult() {
        Task task = new Task();
        task.fail = true;
        task.executeOnExecutor(INLINE, 1);
        ShadowLooper.idleMainLooper();

        assertFalse(task.isCancelled());
        // The IOException is not raised to the caller; the task ends uncancelled and onPostExecute
        // receives null.
        assertEquals("[post null]", task.calls.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void taskRunsOnlyOnce() {
        Task task = new Task();
        task.executeOnExecutor(INLINE, 1);
        // A second execute throws IllegalStateException, although the first run already completed
        // inline.
        task.executeOnExecutor(INLINE, 1);
    }
}
