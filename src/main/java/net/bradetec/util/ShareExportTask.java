/*
 * Collects a URI for each event and sends them together in one share Intent, with progress shown
 * in a dialog's TextView. prepareShare keeps URIs that already exist, puts the other events into
 * pendingEvents by major media id, and asks SLLib to download them. The listener, registered in
 * the constructor, adds the downloaded URIs and wakes the waiting thread. The Intent goes out only
 * when every event has a URI, and onPostExecute passes the events still without one to the
 * callback.
 */
package net.bradetec.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import net.bradetec.R;
import net.bradetec.eventbus.MediaProgressListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;

public class ShareExportTask extends AsyncTask<Intent, Integer, Object>{
    private static final String TAG = ShareExportTask.class.getSimpleName();
    private List<MemEvent> events = null;
    final Object lock = new Object();
    private Dialog dialog = null;
    /**
     * Mode 0 uses only the valid major URI, mode 1 prefers the optimized file, and any other value
     * prefers the major URI with the optimized one as fallback.
     */
    private int mode =0;
    private TextView textView = null;
    List<MemEvent> remainingEvents;
    /**
     * Kept as an ArrayList because putParcelableArrayListExtra takes one for ACTION_SEND_MULTIPLE.
     */
    ArrayList<Uri> sharedUris;
    ExportCallback callback;
    public boolean running = true;
    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

    public ShareExportTask(TextView textView,final AlertDialog dialog, ArrayList<MemEvent> events,
                                                   int mode){
        this.dialog = dialog;
        this.events = events;
        this.remainingEvents =new ArrayList<MemEvent>(events);
        this.textView = textView;
        this.sharedUris = new ArrayList<Uri>(events.size());
        this.mode = mode;
        MomentStore.getInstance().addMediaListener(listener);
    }

    /**
     * Events still waiting for a URI, keyed by major media id; prepareShare waits until it is
     * empty.
     */
    LongSparseArray<MemEvent> pendingEvents = new LongSparseArray<MemEvent>();

    MediaProgressListener listener = new MediaProgressListener() {

        @Override
        public void onMediaProgress(MemMedia media, double percent, boolean closed) {
            if (percent > 0 && percent < 1)
                return;
            // A media dropped on -1 keeps its event in remainingEvents, so the callback reports it
            // as not shared. pendingEvents is shared with the task's thread, so it is read and
            // changed under lock.
            synchronized (lock) {
                if (percent == -1) {
                    pendingEvents.remove(media.id);
                    publishProgress(new Integer[0]);
                } else if (percent == -2) {
                    // The URI here ignores mode and tries the major file before the optimized one;
                    // with neither, the event leaves pendingEvents but stays in remainingEvents.
                    MemEvent event = pendingEvents.get(media.id);
                    if (event != null) {
                        event.updateMedia(media);
                        Uri uri = event.getValidMajorUri();
                        if (uri == null) {
                            uri = OptizePitctureHelper.getInstance().getOptimizedFileUri(event.getHash(), event.getMajorMedia().mime);
                        }
                        if (uri != null) {
                            sharedUris.add(uri);
                            remainingEvents.remove(event);
                        }
                        pendingEvents.remove(media.id);
                        publishProgress(new Integer[0]);
                    }
                }
                // Notifies only once nothing is pending; otherwise the waiting loop wakes on its
                // two-second timeout to check cancellation.
                if (pendingEvents.size() == 0) {
                    lock.notifyAll();
                }
            }

        }

        @Override
        public void update(Observable observable, Object o) {
        }
    };




    @Override
    protected Object doInBackground(Intent... params) {
        return prepareShare(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgressText(values);
    }

    protected void updateProgressText(Integer... values) {
        // With 5 events and 2 pending this shows 4 of 5; once nothing is pending current is 6, so
        // the text is left as it was.
        int current = events.size() + 1 -pendingEvents.size();
        if (current <= events.size()) {
            textView.setText(dialog.getContext().getString(R.string.exporting_memories_progress, current, events.size()));
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        running = false;
        MomentStore.getInstance().removeMediaListener(listener);
        // The dismiss listener is cleared so dismissing here does not run it; allComplete is true
        // only when every event got a URI.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        if (callback != null) {
            callback.onComplete(remainingEvents.size() == 0, remainingEvents);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        // Only unregisters the listener; the dialog stays open and the callback is not called.
        MomentStore.getInstance().removeMediaListener(listener);
    }

    protected Object prepareShare(Intent... params) {
        // Without events or a target Intent there is nothing to share.
        if (events == null || params.length == 0) {
            return null;
        }
        OptizePitctureHelper optizePitctureHelper = OptizePitctureHelper.getInstance();


        //get URIs
        for (MemEvent event : events) {
            Uri uri = event.getValidMajorUri();
            Uri optimizedUri = optizePitctureHelper.getOptimizedFileUri(event.getHash(), event.getMajorMedia().mime);
            MemMedia media = event.getMajorMedia();
            switch (mode) {
                case 0:
                    break;
                case 1:
                    uri = optimizedUri != null? optimizedUri: uri;
                    break;
                default:
                    uri = uri != null? uri: optimizedUri;
                    break;
            }

            // No URI under the chosen mode means the event must be downloaded first.
            if (uri == null) {
                pendingEvents.put(media.id, event);
            } else {
                sharedUris.add(uri);
                remainingEvents.remove(event);

            }
        }

        publishProgress(new Integer[0]);

        {
            // Mode 1 requests images at screen size, with the longer side as width; the others
            // ask for the original (0), as MemoryExportTask does.
            int OPTIMIZED_WIDTH = mode == 1 ? optizePitctureHelper.getLongerScreenSide() : 0;
            int OPTIMIZED_HEIGHT = mode == 1 ? optizePitctureHelper.getShorterScreenSide() : 0;
            // The listener removes entries as downloads end, so the requests go from a copy.
            List<MemEvent> toDownload = new ArrayList<MemEvent>();
            synchronized (lock) {
                for (int i = 0 ; i < pendingEvents.size(); i++) {
                    toDownload.add(pendingEvents.valueAt(i));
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
        }



        // wait releases the lock so the listener can update pendingEvents; an interrupt ends the
        // task without sharing.
        synchronized (lock) {
            while (!isCancelled() && pendingEvents.size() > 0 ) {
                try {
                    lock.wait(2000); //2s for waiting download start
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        if (isCancelled()) {
            return null;
        }
        // Any event still lacking a URI stops the share, and onPostExecute reports those events.
        if (pendingEvents.size() != 0 || remainingEvents.size() != 0) {
            return null;
        }
        Intent intent = params[0];
        intent.putExtra(Intent.EXTRA_TEXT, dialog.getContext().getString(R.string.share_preloaded_message));
        // Two or more URIs go as a list with ACTION_SEND_MULTIPLE, exactly one goes as a single
        // stream with ACTION_SEND, and with none nothing is sent.
        if (sharedUris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
        } else if (sharedUris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, sharedUris.get(0));
        } else {
            return null;
        }
        // An Intent with no explicit component is wrapped in a chooser titled with R.string.share;
        // one that names a component is started directly.
        if (intent.getComponent() == null) {
            intent = Intent.createChooser(intent, dialog.getContext().getString(R.string.share));
        }
        try {
            Logger.info("share","share is working");
            // Started from the background thread with the dialog's Context; any exception, such as
            // no matching activity, is printed and the task still ends normally.
            dialog.getContext().startActivity(intent);


        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

}
