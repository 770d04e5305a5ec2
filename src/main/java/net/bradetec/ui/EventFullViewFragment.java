/*
 * Shows one event full screen, either as a zoomable image or as a video that plays in place.
 * bindArguments stores the position and event, and onCreate reads them back. onCreateView wires
 * the views and calls bindImage, which picks the best image file available. Tapping the type icon
 * plays a local file, converts a .mov first, streams an mp4 through a local HTTP port, or falls
 * back to a dialog or a download request. The flags paused and seeking, the polling
 * progressHandler and the one-thread videoExecutor are shared by the playback methods. activate
 * and deactivate refresh or tear down the page, and getColumnCount keeps the inherited position in
 * step with the activity's event list.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.ImportTask;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.ui.deepzoom.SubsamplingScaleImageView;
import net.bradetec.ui.deepzoom.MaxZoomListener;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;
import net.bradetec.util.MediaFiles;
import net.bradetec.util.PathResult;

public abstract class EventFullViewFragment extends LifeCycleFragment implements MediaPlayer.OnInfoListener {
    /**
     * The keys written here must match the ones onCreate reads, so call this before the fragment
     * is created or attached.
     */
    protected static void bindArguments(int position, MemEvent memEvent, Fragment target) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_image_data", position);
        bundle.putParcelable("memevent", memEvent);
        target.setArguments(bundle);
    }

    public MemEvent getEvent() {
        return memEvent;
    }

    /**
     * The index goes into the streaming URL built in typeIconClickListener; this default of 0
     * picks the first media of the event unless a subclass overrides it.
     */
    protected int getMediaIndex() {
        return 0;
    }

    MemEvent memEvent;
    private ImageView uploadStatusIcon;
    View videoContainer;
    VideoView videoView;
    View videoController;
    private ProgressBar bufferProgress;
    TextView timeText;
    SeekBar seekBar;
    private ImageView controlButton;
    private ImageView typeIcon;
    public double zoomScale;

    private boolean uploadStatusEnabled = true;

    SubsamplingScaleImageView imageView;

    /**
     * Set when a download or stream is started for this event, so that onDestroy knows to cancel
     * it through SLLib.cancelDownload.
     */
    boolean downloadRequested = false;
    /**
     * One worker with a queue of two: start and pause tasks run one at a time in submission order.
     * Once two tasks are already waiting, a further submission is rejected, and startPlayback and
     * pausePlayback swallow that rejection.
     */
    private static ThreadPoolExecutor videoExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2));
    /**
     * Shared by every instance, with an unbounded queue, so .mov conversions started by playMovie
     * run strictly one after another and are never rejected.
     */
    public final static ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private View.OnClickListener typeIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The path is checked as a plain file first; only when it is missing is streaming
            // tried, then the dialog, then a download request.
            if (memEvent != null) {
                final String path = memEvent.getValidMajorPath();
                final File mtFile = new File(path);
                final int eventId = memEvent.id;
                videoController.setVisibility(View.GONE);
                String extension = org.apache.commons.io.FilenameUtils.getExtension(path);
                if (!TextUtils.isEmpty(extension)) {
                    extension = extension.trim().toLowerCase();
                }
                // Local files play at once, except .mov files, which go through VideoConvertTask
                // on the background executor instead of straight into the VideoView.
                if (mtFile.exists() && mtFile.isFile())
                {
                    videoContainer.setVisibility(View.VISIBLE);
                    videoContainer.requestFocus();
                    if ("mov".equals(extension)) {
                        playMovie(EventFullViewFragment.this);
                    } else {
                        playVideo(memEvent.getValidMajorPath());
                    }
                    FullViewActivity fvActivity = (FullViewActivity) getActivity();
                    if (fvActivity != null) {
                        fvActivity.hideBars();
                    }
                } else {
                    // Streaming needs the extension mp4, a network connection and a positive local
                    // server port. If the port is 0 or less, nothing plays, but the bars are still
                    // hidden below.
                    if ("mp4".equals(extension) && DateFormatter.isNetworkAvailable(getActivity())) {
                        int port = SLLib.getLocalHttpServerPort();
                        if (port > 0) {
                            downloadRequested = true;
                            SLLib.getMediasOfEvent(memEvent);
                            videoContainer.setVisibility(View.VISIBLE);
                            videoContainer.requestFocus();
                            setControlLevel(1);

                            // The cast binds before the multiplication, so the duration is
                            // truncated first and then scaled, treating it as seconds. For
                            // example, 12.7 becomes 12 and then 12000 ms, shown as "0:12" until
                            // the player reports its own duration.
                            int duration = (int) memEvent.getMajorMedia().duration * 1000;
                            if (timeText != null) {
                                timeText.setText(formatTime(duration));
                            }
                            // Clears any earlier polling before message 1 restarts the buffer
                            // poll, so only one poll loop runs at a time.
                            progressHandler.removeCallbacksAndMessages(null);
                            playVideo(String.format("http://127.0.0.1:%d/%d/%d", port, getMediaIndex(), eventId));
                            progressHandler.sendEmptyMessage(1);//Start buffer progress
                        }

                        FullViewActivity fvActivity = (FullViewActivity) getActivity();
                        if (fvActivity != null) {
                            fvActivity.hideBars();
                        }
                    } else if (AppConfig.getInstance().isShowNoStreamDialog()) {
                        showNoStreamDialog();
                    } else
                    {
                        requestDownload();
                    }
                }
            }
        }
    };

    protected void requestDownload() {
        downloadRequested = true;
    }

    /**
     * Handed to the activity in requestOriginal so that it can report back to this fragment.
     */
    FullViewCallback activityCallback = new FullViewCallback(this);
    //region:video
    StringBuilder timeBuilder;
    Formatter timeFormatter;
    /**
     * True while the user drags the seek bar, so that updateProgress does not move the thumb under
     * the finger.
     */
    boolean seeking;
    /**
     * Records a pause so that onPrepared does not start playback on its own.
     */
    boolean paused;

    /**
     * Runs two polling loops on the thread that created the fragment. Message 0 refreshes progress
     * every 30 ms and stops by itself once the video is not playing. Message 1 maps buffer percent
     * to the 0–1000 seek scale every 100 ms, and runs until removeCallbacksAndMessages clears it.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (videoView.isPlaying()) {
                        updateProgress();
                        sendMessageDelayed(obtainMessage(0), 30);
                    }
                    break;
                case 1:
                    int bufferPercent = videoView.getBufferPercentage();
                    // The seek bar runs from 0 to 1000, so a percentage is multiplied by 10; for
                    // example, 45% buffered gives a secondary progress of 450.
                    seekBar.setSecondaryProgress(bufferPercent * 10);
                    sendMessageDelayed(obtainMessage(1), 100);
                    break;
            }
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawable level is the play state: 0 shows play, 1 shows pause. setControlLevel
            // keeps it in step, so a tap does the opposite of the current state.
            int level = ((ImageView) v).getDrawable().getLevel();
            switch (level) {
                case 0:
                    startPlayback();
                    break;
                case 1:
                    pausePlayback();
                    break;
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlayback();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // After reset, stopPlayback hides the player and requestDownload marks the event for
            // download. Returning false tells the framework the error was not handled.
            mp.reset();
            Logger.info("video", "onError is working: " + what + " extra: " + extra);
            stopPlayback();
            requestDownload();
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp1) {
            Logger.info("video", "onPrepared is working");
            // playVideo disables seeking until the media is prepared.
            seekBar.setEnabled(true);
            if (!paused) {
                startPlayback();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A drag pauses playback and stops the 30 ms progress loop. When the drag ends, only
            // one progress update is made, so playback stays paused until the user taps play.
            if (canSeek()) {
                seeking = true;
                pausePlayback();
                progressHandler.removeMessages(0);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (canSeek() && fromUser) {
                long duration = videoView.getDuration();
                if (duration != -1) {
                    // The progress value is thousandths of the duration. For example, duration
                    // 120000 and progress 250 give 30000 ms, and the text shows the remaining
                    // 90000 ms as "1:30".
                    long newPosition = (duration * progress) / 1000L;
                    videoView.seekTo((int) newPosition);
                    if (timeText != null) {
                        timeText.setText(formatTime((int) (duration - newPosition)));
                    }
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (canSeek()) {
                seeking = false;
                updateProgress();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys written by bindArguments; without arguments, memEvent stays null and most
        // methods below do nothing.
        position = getArguments() != null ? getArguments().getInt("extra_image_data") : null;
        memEvent = getArguments() != null ? getArguments().<MemEvent>getParcelable("memevent") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate and locate the main ImageView
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (SubsamplingScaleImageView) v.findViewById(R.id.imageView);
        // The placeholder is shown first; bindImage may then replace it with a real file for
        // photos.
        imageView.setImageWithPlaceholder(memEvent == null ? "" : memEvent.getThumbnailPath(), R.drawable.elem_moment_cover_pan);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullViewActivity activity = (FullViewActivity) getActivity();
                activity.toggleBars();
            }
        });
        bindImage(memEvent, imageView);
        //video
        videoController = v.findViewById(R.id.videoconroller);
        typeIcon = (ImageView) v.findViewById(R.id.typeIcon);
        typeIcon.setOnClickListener(typeIconClickListener);
        controlButton = (ImageView) v.findViewById(R.id.control);
        controlButton.setImageResource(R.drawable.video_fullview_control);
        controlButton.setOnClickListener(controlClickListener);
        videoView = (VideoView) v.findViewById(R.id.videoview);
        videoContainer = v.findViewById(R.id.videoview_container);
        // Only ACTION_DOWN is consumed, and it toggles the controls; every other action returns
        // false and passes on.
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        toggleControls();
                        return true;
                }
                return false;
            }
        });
        timeText = (TextView) v.findViewById(R.id.time);
        seekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        bufferProgress = (ProgressBar) v.findViewById(R.id.video_buffer_progress);
        uploadStatusIcon = (ImageView) v.findViewById(R.id.uploadStatus);
        updateTypeIcon();
        updateUploadStatus();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (memEvent != null) {
            // Set to -1 only when an event is present.
            zoomScale = -1;
        }
    }

    public void resetZoom() {
        if (imageView != null) {
            imageView.resetScaleAndCenter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetZoom();
    }

    /**
     * A server ID above 0 means the event is uploaded and the icon is hidden. Otherwise the icon
     * shows pending upload, or an error image when the store reports the quota exceeded.
     */
    protected void updateUploadStatus() {
        if (memEvent != null && uploadStatusEnabled) {
            if (memEvent.getServerID() > 0) {
                uploadStatusIcon.setVisibility(View.GONE);
            } else {
                uploadStatusIcon.setVisibility(View.VISIBLE);
                if (MomentStore.getInstance().isQuotaExceeded()) {
                    uploadStatusIcon.setImageResource(R.drawable.gridmode_elem_uploading_error);
                } else {
                    uploadStatusIcon.setImageResource(R.drawable.elem_uploading);
                }
            }
        }
    }

    /**
     * Types 0 and 1 hide the icon, and type 2 shows the video icon that starts playback. Any other
     * type leaves the icon unchanged.
     */
    private void updateTypeIcon() {
        if (this.memEvent != null) {
            final int type = memEvent.getType();
            switch (type) {
                case 0:
                    typeIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    typeIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    typeIcon.setImageResource(R.drawable.fullview_elem_video);
                    typeIcon.setVisibility(View.VISIBLE);
                    typeIcon.setOnClickListener(typeIconClickListener);
                    break;
            }
        }
    }

    /**
     * The player controls and the activity's bars are shown or hidden together.
     */
    final void toggleControls() {
        FullViewActivity fvActivity = (FullViewActivity) getActivity();
        if (videoController.getVisibility() != View.VISIBLE) {
            setControlsVisible(true);
            if (fvActivity != null) {
                fvActivity.showBars();
            }
        } else {
            setControlsVisible(false);
            if (fvActivity != null) {
                fvActivity.hideBars();
            }
        }
    }

    private void setControlsVisible(boolean visible) {
        // Fades over 300 ms. Hiding uses INVISIBLE rather than GONE, so the controller keeps its
        // layout space while toggled.
        AlphaAnimation animation = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
        animation.setDuration(300);
        videoController.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        videoController.startAnimation(animation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            imageView.recycle();
        }
        // Stopping clears the handler loops and listeners. The pending download is cancelled only
        // if one was requested, and memEvent is cleared last because the cancel call needs it.
        if (videoView != null) {
            stopPlayback();
        }
        if (downloadRequested && memEvent != null) {
            SLLib.cancelDownload(memEvent);
        }
        memEvent = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A video position saved in onPause and restored in onResume; 0 means nothing is stored.
     */
    private int resumePosition;

    @Override
    public void onResume() {
        super.onResume();
        if (null != memEvent) {
            try {
                // Seeks back to the saved point without restarting playback; the user resumes with
                // the control button.
                if (2 == memEvent.getType() && 0 != resumePosition) {
                    videoView.seekTo(resumePosition);
                    resumePosition = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("video", "onPause is working " + this);
        // Only a playing video saves its position; a paused or stopped one resumes from where the
        // player already is.
        if (null != memEvent && 2 == memEvent.getType() && videoView.isPlaying()) {
            resumePosition = videoView.getCurrentPosition();
            pausePlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("video", "onStop is working " + this);
        // Does nothing but log, since the switch has only an empty default branch.
        if (null != memEvent) {
            switch (memEvent.getType()) {
                default:
                    break;
            }
        }
    }

    protected void refresh() {
        bindImage(memEvent, imageView);
        updateTypeIcon();
        updateUploadStatus();
    }

    /**
     * Called when the page leaves view: zoom is reset, and for videos the player is stopped and
     * hidden. The type icon is hidden for every type, and activate restores it through refresh and
     * updateTypeIcon.
     */
    @Override
    public void deactivate() {
        Logger.info("video", "onDeActive start " + this);
        super.deactivate();
        imageView.resetScaleAndCenter();
        if (memEvent != null) {
            switch (memEvent.getType()) {
                case 0:
                    videoController.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    videoController.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    typeIcon.setVisibility(View.GONE);
                    videoContainer.setVisibility(View.GONE);
                    // Dims the system bars when leaving a video page, replacing the fullscreen
                    // flags set by playVideo.
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    stopPlayback();
                    break;
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Logger.info("video", "buffer start");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Logger.info("video", "buffer complete");
                break;
        }
        // Only logs buffering; returning false leaves the info to any other handling.
        return false;
    }

    /**
     * Queues a VideoConvertTask for the fragment on the shared background executor instead of
     * playing the file directly.
     */
    public static void playMovie(EventFullViewFragment fragment) {
        VideoConvertTask task = new VideoConvertTask(fragment);
        task.executeOnExecutor(backgroundExecutor);
    }

    /**
     * Compares the stored position with the event's current index in the activity. It returns -2
     * if there is no activity or the event is gone (position also becomes -2), and -1 if the event
     * is unchanged. Otherwise it returns the new index. For example, stored 3 and now 5 sets
     * position to 5 and returns 5.
     */
    @Override
    public int getColumnCount() {
        FullViewActivity fActivity = (FullViewActivity) getActivity();
        if (fActivity == null) {
            return -2;
        }
        int index = fActivity.getEventIndex(memEvent);
        Logger.error("TNX", "getChangeState : index = " + index);
        if (index != -1) {
            if (index == position) {
                memEvent = fActivity.getEventAt(position);
                updateUploadStatus();
                return -1;
            } else {
                position = index;
                memEvent = fActivity.getEventAt(position);
                updateUploadStatus();
                return position;
            }
        } else {
            position = -2;
            return -2;
        }
    }

    /**
     * Returns the position as last reconciled by getColumnCount.
     */
    @Override
    public int getRowCount() {
        return position;
    }

    @Override
    public void activate() {
        super.activate();
        refresh();
    }

    /**
     * Once an import task has produced the event's original file, swaps that full-size image into
     * the view.
     */
    void showExportedImage(boolean isCodecMt, ImportTask task) {
        final MemEvent event0 = task.getEvent();
        if (event0 != null) {
            final PathResult pathResult = MediaFiles.getValidMajorPathResult(event0);
            if (pathResult.isValid()) {
                imageView.setOriginalImage(pathResult.getPath());
            }
        }
    }

    //region: ui
    protected void bindImage(final MemEvent event, SubsamplingScaleImageView image) {
        // Photos (types 0 and 1) prefer the optimized file and fall back to the original. If the
        // optimized file is used, or neither exists, a MaxZoomListener is installed so the
        // original can be fetched or loaded when the user zooms to the limit.
        if (null != event) {
            switch (event.getType()) {
                case 0:
                case 1:
                    boolean useThumbnail = true;
                    final PathResult pathResult = MediaFiles.getOptimizedPathResult(event);
                    if (pathResult.isValid()) {
                        imageView.setImageFile(pathResult.getPath());
                    } else {
                        final PathResult majorPathResult = MediaFiles.getValidMajorPathResult(event);
                        if (majorPathResult.isValid()) {
                            imageView.setImageFile(majorPathResult.getPath());
                            useThumbnail = false;
                        }
                    }
                    // With the original already shown, there is nothing higher to load, so no
                    // listener is needed.
                    if (useThumbnail) {
                        imageView.setMaxZoomListener(new MaxZoomListener() {
                            @Override
                            public boolean requestOriginal() {
                                boolean exported = false;
                                PathResult majorPathResult = MediaFiles.getValidMajorPathResult(event);
                                if (!majorPathResult.isValid()) {
                                    FullViewActivity activity = (FullViewActivity) getActivity();
                                    activity.onMediaReady(false, null, activityCallback);
                                    exported = true;
                                }
                                return exported;
                            }

                            @Override
                            public boolean loadOriginal() {
                                boolean exported = false;
                                PathResult majorPathResult = MediaFiles.getValidMajorPathResult(event);
                                if (majorPathResult.isValid()) {
                                    imageView.setOriginalImage(majorPathResult.getPath());
                                    exported = true;
                                }
                                return exported;
                            }

                            @Override
                            public boolean isOriginalMissing() {
                                PathResult majorPathResult = MediaFiles.getValidMajorPathResult(event);
                                Log.i("export", "exist: " + majorPathResult.isValid() + " originalpath: " + event.getValidMajorUri());
                                return !majorPathResult.isValid();
                            }
                        });
                    }
                    break;
                case 2:
                    imageView.setImageWithPlaceholder(event.getThumbnailPath(), R.drawable.elem_moment_cover_pan);
                    break;
            }
        }
    }

    /**
     * Returns 0 without updating while the view is hidden or the user is seeking, and otherwise
     * the current position. For example, 30000 ms of 120000 sets progress 250 and shows "1:30"
     * remaining; a duration of 0 or less skips the update.
     */
    final int updateProgress() {
        if (videoView.getVisibility() != View.VISIBLE || seeking) {
            return 0;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            seekBar.setProgress((int) pos);
            if (timeText != null) {
                timeText.setText(formatTime(duration - position));
            }
        }
        return position;
    }

    /**
     * Negative times clamp to 0, giving "0:00". 65000 ms gives "1:05", and 3725000 ms gives
     * "1:02:05", since hours appear only when above zero. The shared builder is emptied before
     * each format.
     */
    private String formatTime(int timeMs) {
        if (timeBuilder == null) {
            timeBuilder = new StringBuilder();
        }
        if (timeFormatter == null) {
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        }
        if (timeMs < 0) {
            timeMs = 0;
        }
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%d:%02d", minutes, seconds).toString();
    }

    final void setControlLevel(int level) {
        controlButton.setImageLevel(level);
    }

    /**
     * Does nothing unless the VideoView itself is visible and the path is non-empty. paused is
     * cleared so that onPrepared starts playback once the media is ready.
     */
    void playVideo(String path) {
        if (videoView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(path)) {
            seekBar.setEnabled(false);
            setFullscreenFlags();
            paused = false;
            videoView.setVideoPath(path);
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            videoView.setOnInfoListener(this);
        }
    }

    /**
     * If the executor rejects the task, the state updates after it are skipped, and paused and the
     * button level stay as they were.
     */
    final void startPlayback() {
        try {
            VideoControlTask task = new VideoControlTask(videoView, VideoAction.START);
            task.executeOnExecutor(videoExecutor);
            paused = false;
            setControlLevel(1);
            // The 0 message is removed before it is sent again, so only one 30 ms progress loop
            // runs.
            progressHandler.removeMessages(0);
            progressHandler.sendEmptyMessage(0);
        } catch (RejectedExecutionException e)
        {}
    }

    final void pausePlayback() {
        try {
            // The pause task is queued only while playing, but the button and the progress loop
            // are reset either way.
            if (videoView.isPlaying()) {
                VideoControlTask task = new VideoControlTask(videoView, VideoAction.PAUSE);
                task.executeOnExecutor(videoExecutor);
                paused = true;
            }
            setControlLevel(0);
            progressHandler.removeMessages(0);
        } catch (RejectedExecutionException e)
        {}
    }

    final void stopPlayback() {
        paused = false;
        // Listeners are detached before stopping, so that no callbacks from the old playback reach
        // this fragment afterwards. All handler messages, including the buffer poll, are cleared.
        videoView.setOnPreparedListener(null);
        videoView.setOnErrorListener(null);
        videoView.setOnCompletionListener(null);
        videoView.stopPlayback();
        setControlLevel(0);
        progressHandler.removeCallbacksAndMessages(null);
        videoContainer.setVisibility(View.GONE);
        videoController.setVisibility(View.GONE);
        seekBar.setProgress(0);
    }

    public void setFullscreenFlags() {
        // Immersive sticky mode exists only from API 19, so older versions just hide the
        // navigation bar.
        if (Build.VERSION.SDK_INT < 19) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The ability to seek forward is used as the test for allowing any seek-bar drag.
     */
    final boolean canSeek() {
        return videoView.canSeekForward();
    }
    //endregion

    final void showNoStreamDialog() {
        View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.no_stream_alert_dialog, null);
        final CheckBox checkBox = (CheckBox) alertLayout.findViewById(R.id.nevershowCheckbox);
        checkBox.setTypeface(FontUtils.proximaRegular());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(alertLayout);
        final AlertDialog dialog = builder.create();
        TextView titleText = (TextView) alertLayout.findViewById(R.id.title);
        titleText.setTypeface(FontUtils.proximaRegular());
        Button buttonPositive = (Button) alertLayout.findViewById(R.id.ok);
        buttonPositive.setText(getString(R.string.accept));
        buttonPositive.setTypeface(FontUtils.proximaRegular());
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A checked box means never show again, so the stored flag is its inverse. A
                // download is requested in either case once the dialog is accepted.
                AppConfig.getInstance().setShowNoStreamDialog(!checkBox.isChecked());
                requestDownload();
            }
        });
        dialog.show();
    }
}
