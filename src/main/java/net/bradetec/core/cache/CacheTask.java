/*
 * Runs doInBackground on an executor thread inside a FutureTask and posts its result to the main
 * thread through a shared Handler, where finish calls onCancelled or onPostExecute. An IOException
 * from doInBackground ends the task with a null result, while any other exception is rethrown from
 * done. The taskInvoked flag ensures the result is posted only once, whether the task ran or was
 * cancelled before starting. Each instance can be executed only once.
 */
package net.bradetec.core.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copy of android.os.AsyncTask for the loaders: its own executors (DUAL_THREAD_EXECUTOR for image
 * loads) and a doInBackground that may throw IOException, which ends the task with a null result.
 * Callbacks other than doInBackground run on the main thread.
 */
public abstract class CacheTask<Params, Progress, Result> {

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "CacheTask #" + count.getAndIncrement());
        }
    };

    /**
     * Five core threads and a queue of 10; when 128 threads are busy and the queue is full,
     * DiscardOldestPolicy drops the oldest queued task without running it.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10), threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, threadFactory);

    /**
     * One thread in submission order; it is the default for execute.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(threadFactory);

    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;

    /**
     * Created lazily on the main Looper by getHandler, which is synchronized so only one instance
     * is made.
     */
    private static Handler handler;

    private final FutureTask<Result> future;
    private Params[] params;
    private volatile TaskStatus status = TaskStatus.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    public CacheTask() {
        future = new FutureTask<Result>(new Callable<Result>() {
            public Result call() throws Exception {
                // Marks the task as started so done does not post the result a second time.
                taskInvoked.set(true);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return postResult(result);
            }
        }) {
            @Override
            protected void done() {
                try {
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    // A task cancelled before it ran never posts its result, so a null result is
                    // posted here and onCancelled still runs on the main thread.
                    postResultIfNotInvoked(null);
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                } catch (ExecutionException e) {
                    // Exceptions other than IOException escape call and are rethrown here on the
                    // executor thread.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                }
            }
        };
    }

    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Object[] data = (Object[]) msg.obj;
                    CacheTask task = (CacheTask) data[0];
                    if (msg.what == MESSAGE_POST_RESULT) {
                        task.finish(data[1]);
                    } else {
                        task.onProgressUpdate((Object[]) data[1]);
                    }
                }
            };
        }
        return handler;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // The message carries the task with its value, because the one static handler serves every
        // task.
        getHandler().obtainMessage(MESSAGE_POST_RESULT, new Object[] { this, result }).sendToTarget();
        return result;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    protected abstract Result doInBackground(Params... params) throws IOException;

    protected void onPreExecute() {}

    protected void onPostExecute(Result result) {}

    protected void onProgressUpdate(Progress... values) {}

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {}

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before cancelling the future, so finish sees it and calls onCancelled
        // even when the result is already on its way.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final CacheTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    /**
     * Runs at most once: a second call throws IllegalStateException, as AsyncTask does.
     */
    public final CacheTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = TaskStatus.RUNNING;
        // Runs synchronously on the calling thread before params are stored and the future is
        // submitted.
        onPreExecute();
        this.params = params;
        exec.execute(future);
        return this;
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped.
        if (!isCancelled()) {
            getHandler().obtainMessage(MESSAGE_POST_PROGRESS, new Object[] { this, values }).sendToTarget();
        }
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // FINISHED is set only after the callback has run on the main thread.
        status = TaskStatus.FINISHED;
    }
}
