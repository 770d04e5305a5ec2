/*
 * Writes a list of events out through DateFormatter while a dialog's TextView shows progress, then
 * hands the unwritten events to an ExportCallback. exportEvents resolves a URI for each event and
 * writes those URIs at once from pendingUris. Events with no URI but a non-zero serverID go into
 * failedEvents and are downloaded through SLLib. The media listener, registered in the constructor
 * and removed in onPostExecute or onCancelled, moves media reported with progress -2 into
 * deferredUris, which processDeferredUris writes while waiting on lock.
 */
package net.bradetec.util;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Queue;

import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.core.cache.CacheTask;
import net.bradetec.eventbus.MediaProgressListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;

public class MemoryExportTask extends CacheTask<Integer, Integer, Object> {
    private static final String TAG = MemoryExportTask.class.getSimpleName();
    List<MemEvent> events;
    /**
     * Guards deferredUris, failedEvents and the counters, which the listener changes on its own
     * thread while the background loops read them; its notifyAll wakes processDeferredUris early.
     */
    final Object lock = new Object();
    AlertDialog dialog;
    TextView textView;
    /**
     * Starts as a copy of events, and each successful write removes its event, so whatever remains
     * is reported to the callback as not exported.
     */
    List<MemEvent> remainingEvents;
    Queue<Uri> pendingUris;
    Queue<Uri> deferredUris;
    Map<Uri, MemEvent> uriToEvent;
    public boolean running = true;
    /**
     * Mode 0 uses only the event's valid major URI; other values prefer the optimized file, and
     * mode 1 also makes downloads request screen-sized images.
     */
    int mode;
    LongSparseArray<MemEvent> failedEvents;
    ExportCallback callback;
    int totalCount;
    int progressCount;
    /**
     * Volatile because the listener thread raises it while the background loops compare it with
     * totalCount; a failed pending write sets both to -1.
     */
    volatile int completedCount;
    public MemoryExportTask(TextView textView, AlertDialog dialog, List<MemEvent> events, int mode) {
        this.textView = textView;
        this.dialog = dialog;
        this.events = events;
        this.pendingUris = new ArrayDeque<Uri>(events.size());
        this.deferredUris = new ArrayDeque<Uri>(events.size());
        this.failedEvents = new LongSparseArray<MemEvent>();
        this.mode = mode;
        this.uriToEvent = new HashMap<Uri, MemEvent>(events.size());
        this.remainingEvents = new ArrayList<MemEvent>(events);
        MomentStore.getInstance().addMediaListener(listener);
    }

    MediaProgressListener listener = new MediaProgressListener() {
        @Override
        public void update(Observable observable, Object o) {

        }

        @Override
        public void onMediaProgress(MemMedia media, double progress, boolean closed) {
            // Progress strictly between 0 and 1 is ignored, and the branches below act only on
            // media ids still found in failedEvents.
            if (progress > 0 && progress < 1)
                return;

            // On -1 the event is counted as completed without being written, so it stays in
            // remainingEvents; the notify lets the deferred loop recheck its condition.
            if (progress == -1) {
                if (failedEvents.get(media.id) == null) return;
                synchronized (lock) {
                    completedCount++;
                    progressCount++;
                    lock.notifyAll();
                }

                publishProgress(new Integer[0]);
            } else if (progress == -2) {
                MemEvent event = failedEvents.get(media.id);
                if (event == null) return;
                event.updateMedia(media);
                Uri uri = resolveUri(event);
                if (uri != null) {
                    synchronized (lock) {
                        deferredUris.add(uri);
                        uriToEvent.put(uri, event);
                        failedEvents.remove(media.id);
                        progressCount++;
                        //add uri to deffered uris
                        lock.notifyAll();
                    }
                    publishProgress(new Integer[0]);
                } else {
                    synchronized (lock) {
                        failedEvents.remove(media.id);
                        completedCount++;
                        progressCount++;
                        lock.notifyAll();
                    }
                    publishProgress(new Integer[0]);
                }
            }
        }
    };

    @Override
    protected Object doInBackground(Integer... params) {
        return exportEvents(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgressText(values);
    }

    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

    /**
     * In mode 0 only the valid major URI is tried; otherwise the optimized file URI from hash and
     * mime comes first. Null means neither is available.
     */
    private Uri resolveUri(MemEvent event) {
        Uri uri;
        if (mode == 0) {
            uri = event.getValidMajorUri();
        } else {
            // check optimized and downloaded
            uri = OptizePitctureHelper.getInstance().getOptimizedFileUri(event.getHash(), event.getMajorMedia().mime);
            // use original if optimized wasn't exists
            if (uri == null)
                uri = event.getValidMajorUri();
        }
        return uri;
    }

    protected Object exportEvents(Integer... params) {
        if (events == null || textView == null)
            return null;
        for (MemEvent event : events) {
            Uri uri = resolveUri(event);
            if (uri != null) {

                try {
                    pendingUris.add(uri);
                    uriToEvent.put(uri, event);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // Events whose serverID is 0 are neither queued nor downloaded, so they are left
                // out of totalCount and remain in remainingEvents.
                if (event.serverID != 0) {
                    MemMedia media = event.getMajorMedia();
                    failedEvents.put(media.id, event);
                }
            }
        }
        // For example, 3 resolved URIs and 2 events to download give progressCount 3 and
        // totalCount 5, and the deferred loop keeps going until completedCount reaches 5.
        completedCount = 0;
        progressCount = pendingUris.size();
        totalCount = progressCount + failedEvents.size();
        publishProgress(new Integer[0]);
        if (isCancelled() || completedCount >= totalCount) {
            return null;
        }
        processPendingUris();
        // A failed pending write leaves -1 >= -1, so downloads are skipped; they are also skipped
        // when every event has already been written.
        if (isCancelled() || completedCount >= totalCount) {
            return null;
        }
        // Both sizes stay 0 unless mode is 1, and each is passed twice to downloadMajorImage.
        int OPTIMIZED_WIDTH = 0, OPTIMIZED_HEIGHT = 0;
        if (mode == 1) {
            OPTIMIZED_WIDTH = OptizePitctureHelper.getInstance().getLongerScreenSide();
            OPTIMIZED_HEIGHT = OptizePitctureHelper.getInstance().getShorterScreenSide();
        }
        // all pending Events are downloading
        List<MemEvent> toDownload = new ArrayList<MemEvent>();
        synchronized (lock) {
            for (int i = 0; i < failedEvents.size(); i++) {
                toDownload.add(failedEvents.valueAt(i));
            }
        }
        for (MemEvent event : toDownload) {

            if (event.getMajorMedia().fileType == 2) {
                SLLib.downloadMajorImage(event.getTime(), event.getHash(), OPTIMIZED_WIDTH, OPTIMIZED_HEIGHT,
                        OPTIMIZED_WIDTH, OPTIMIZED_HEIGHT);
            } else {
                SLLib.downloadMajorVideo(event.getTime(), event.getHash());
            }
        }

        processDeferredUris();

        return null;
    }

    private void processPendingUris() {
        // pendingUris is touched only on the background thread, so it is polled without the lock;
        // the loop stops when the queue empties, on cancel, or after a failed write.
        while (completedCount < totalCount && !isCancelled()) {
            Uri uri = pendingUris.poll();
            if (uri == null)
                break;
            MemEvent event = uriToEvent.get(uri);
            if (event.getType() == 2) {
                boolean res = DateFormatter.writeUriWithMime(MemApplication.getAppContext(), uri, event.getMajorMedia().mime);
                if (res) {
                    completedCount++;
                    remainingEvents.remove(event);
                } else {
                    // Setting both counters to -1 ends this loop and the caller's checks, and
                    // makes updateProgressText show the insufficient-space toast.
                    completedCount = totalCount = -1;
                }
            } else {
                boolean res = DateFormatter.writeUri(uri, mode, false);
                if (res) {
                    completedCount++;
                    remainingEvents.remove(uriToEvent.get(uri));
                } else {
                    completedCount =totalCount = -1;
                }
            }
            publishProgress(new Integer[0]);
        }
    }

    private void processDeferredUris() {
        try {
            while (completedCount < totalCount && !isCancelled()) {
                Uri uri;
                synchronized (lock) {
                    uri = deferredUris.poll();
                }
                if (uri != null) {
                    MemEvent event = uriToEvent.get(uri);
                    if (event != null) {
                        if (event.getType() == 2) {
                            boolean res = DateFormatter.writeUriWithMime(MemApplication.getAppContext(),
                                    uri, event.getMajorMedia().mime);
                            if (res) {
                                synchronized (lock) {
                                    completedCount++;
                                }
                                remainingEvents.remove(event);
                            } else {
                                // A failed write here sets completedCount to totalCount, which
                                // ends the loop; the event stays in remainingEvents and no toast
                                // is shown.
                                completedCount = totalCount ;
                            }
                        } else {
                            boolean res = DateFormatter.writeUri(uri, mode, false);
                            if (res) {
                                synchronized (lock) {
                                    completedCount++;
                                }
                                remainingEvents.remove(uriToEvent.get(uri));
                            } else {
                                completedCount = totalCount;
                            }
                        }
                        publishProgress(new Integer[0]);
                    }

                } else {
                    synchronized (lock) {
                        // wait releases the lock so the listener can queue URIs; its notifyAll
                        // ends the wait early, otherwise the loop rechecks cancellation and
                        // counters every two seconds.
                        lock.wait(2000); //2s for waiting download start
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void updateProgressText(Integer... values) {
        // Shows the 1-based item in progress, so completedCount 2 of 5 reads 3 of 5; nothing is
        // shown once all are done or after -1.
        if (completedCount < totalCount) {
            textView.setText(dialog.getContext().getString(R.string.exporting_memories_progress, completedCount+1, totalCount));
        }
        if (completedCount == -1) {
            Toast.makeText(dialog.getContext(), R.string.available_space_insufficient, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled(Object result) {
        // Only unregisters the listener; the dialog stays open and the callback is not called.
        MomentStore.getInstance().removeMediaListener(listener);
    }

    @Override
    protected void onPostExecute(Object result) {
        running = false;
        MomentStore.getInstance().removeMediaListener(listener);
        // The dismiss listener is cleared first so dismissing here does not run it; allComplete is
        // true only when no event remains.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        if (callback != null) {
            callback.onComplete(remainingEvents.size() == 0, remainingEvents);
        }
    }
}
