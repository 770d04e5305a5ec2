package net.bradetec.core.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Queue of album downloads for the viewer, run one per main-loop turn in the order they were
 * asked for; a request already waiting is not queued twice.
 */
public class DownloadScheduler {

    private static DownloadScheduler instance;

    private final LinkedList<DownloadTask> queue = new LinkedList<DownloadTask>();
    private final Handler worker = new Handler(Looper.getMainLooper());
    private Handler handler;
    private boolean paused;

    private final Runnable runNext = new Runnable() {
        public void run() {
            if (paused || queue.isEmpty()) {
                return;
            }
            queue.removeFirst().run(handler);
            worker.post(this);
        }
    };

    private DownloadScheduler() {}

    public static DownloadScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadScheduler();
        }
        return instance;
    }

    /**
     * Receives an ImportTask message for each picture or video requested.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void schedule(DownloadTask task) {
        if (!queue.contains(task)) {
            queue.add(task);
        }
        paused = false;
        worker.removeCallbacks(runNext);
        worker.post(runNext);
    }

    /**
     * Prefetches the screen-size picture of an album event.
     */
    public void enqueue(EventCacheKey key) {
        schedule(new DownloadTask(key, DownloadTask.PICTURE));
    }

    public void enqueueAudio(EventCacheKey key) {
        schedule(new DownloadTask(key, DownloadTask.VOICE));
    }

    /**
     * Stops starting queued downloads until the next request.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Drops the queued downloads.
     */
    public void clear() {
        queue.clear();
    }
}
