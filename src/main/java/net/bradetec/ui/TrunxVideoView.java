/*
 * Plays a video on a SurfaceView, scales it to fill the view, crops the overflow and exposes
 * MediaController.MediaPlayerControl so a controller can drive it. Playback needs both a URI (from
 * setVideoPath, setVideoURI or openVideo) and a surface. startPlayback is called when either
 * arrives, returns until both exist, then builds a looping MediaPlayer and prepares it
 * asynchronously. Two integers track progress: currentState is where the player is, targetState
 * where callers want it. So a start() before preparation is remembered and honoured later by the
 * prepared or surface-changed callback. The internal MediaPlayer listeners update these states,
 * then forward to the listeners the host has set.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

import net.bradetec.util.Logger;

public class TrunxVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    String logTag = "VideoView";
    /**
     * Values used here: -1 error, 0 idle or released, 1 preparing, 2 prepared, 3 started, 4
     * paused, 5 completed.
     */
    int currentState = 0;
    /**
     * Same scale as currentState, holding what start, pause, completion or an error last asked
     * for.
     */
    int targetState = 0;
    private Uri videoUri;
    private Map<String, String> headers;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed; startPlayback does nothing while
     * it is null.
     */
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    private boolean seekForwardAllowed;
    private boolean seekBackAllowed;
    private boolean pauseAllowed;
    /**
     * Read from the player; zero means unknown, which onMeasure and the prepared callback treat as
     * no size.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Last size reported by surfaceChanged, compared with the video size before starting.
     */
    int surfaceWidth;
    int surfaceHeight;
    MediaController mediaController;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnPreparedListener preparedListener;
    int bufferPercentage;
    MediaPlayer.OnErrorListener errorListener;
    private int videoDuration;
    /**
     * Milliseconds to seek to once prepared. seekTo stores it while the player is not ready, and
     * openVideo clears it.
     */
    int seekWhenPrepared;
    /**
     * Pins the surface buffer to the video's pixel size whenever the player reports one, ignoring
     * a zero width or height.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };
    /**
     * Marks the player prepared, tells the host first, then applies any pending seek. With a known
     * video size, it fixes the surface to that size but starts only if the surface already has
     * that exact size. Otherwise surfaceChanged starts playback once the sizes match. With an
     * unknown size, it starts at once when targetState is 3.
     */
    MediaPlayer.OnPreparedListener preparedInternalListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            currentState = 2;
            if (preparedListener != null) {
                preparedListener.onPrepared(TrunxVideoView.this.mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (targetState == 3) {
                        start();
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0) && mediaController != null) {
                        mediaController.show(0);
                    }
                }
            } else {
                if (targetState == 3) {
                    start();
                }
            }
        }
    };
    /**
     * Sets both states to 5, which isInPlaybackState still accepts, so start() can play again; the
     * host listener is told afterwards.
     */
    private MediaPlayer.OnCompletionListener completionInternalListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = 5;
            targetState = 5;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };
    /**
     * Puts both states into error, hides the controller and lets the host listener react. It
     * returns true whatever the host answers, so MediaPlayer treats each error as handled.
     * startPlayback also calls it directly when opening the source throws.
     */
    private MediaPlayer.OnErrorListener errorInternalListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Logger.debug(logTag, "Error: " + framework_err + "," + impl_err);

            currentState = -1;
            targetState = -1;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (errorListener != null) {
                if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }
            return true;
        }
    };

    /**
     * Keeps the last percentage for getBufferPercentage.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int perc) {
            bufferPercentage = perc;
        }
    };

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Records the surface size. Playback starts here only if a start is pending and the new
        // size equals the video size, i.e. the fixed size set in the prepared callback has taken
        // effect. A pending seek is applied first.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;
            boolean isValidState = (targetState == 3);
            boolean hasValidSize = (videoWidth == w && videoHeight == h);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                start();
                if (mediaController != null) {
                    mediaController.show();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored first because startPlayback returns early without it.
            surfaceHolder = holder;
            // Except for currentState 6 with targetState 7, a new surface always goes through
            // startPlayback, which replaces any existing player.
            if (mediaPlayer != null && currentState == 6 && targetState == 7) {
                mediaPlayer.setDisplay(surfaceHolder);
                start();
            } else {
                startPlayback();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hide();
            }
            // Unless currentState is 6, the player is freed along with any pending start request,
            // and surfaceCreated builds a fresh one later.
            if (currentState != 6) {
                releaseResources(true);
            }
        }
    };

    public TrunxVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public TrunxVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

    public TrunxVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scale the video to fill the view, cropping the overflow, and center it
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without dividing. Example: a 640x360 video
            // in an exact 1080x1920 spec gives 640*1920 > 360*1080, so width becomes 640*1920/360
            // = 3413 and height stays 1920.
            if (videoWidth * height > videoHeight * width) {
                width = videoWidth * height / videoHeight;
            } else if (videoWidth * height < videoHeight * width) {
                height = videoHeight * width / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
        // The spec sizes are read again to centre the enlarged view: in the example, (1080-3413)/2
        // puts it at x = -1166, and y stays 0.
        int selfWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int selfHeight = getDefaultSize(videoHeight, heightMeasureSpec);
        setX((selfWidth - width) / 2);
        setY((selfHeight - height) / 2);
    }

    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        // Older platforms need push buffers for MediaPlayer output; newer ones set this type on
        // their own.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus lets onKeyDown receive media keys.
        requestFocus();
        currentState = 0;
        targetState = 0;
    }


    public void setVideoPath(String videoPath) {
        setVideoURI(Uri.parse(videoPath));
    }

    public void setVideoURI(Uri uri) {
        openVideo(uri, null);
    }

    /**
     * Clears any pending seek and tries to start. Without a surface yet, startPlayback returns,
     * and surfaceCreated picks the source up later.
     */
    public void openVideo(Uri videoUri, Map<String, String> headersUri) {
        this.videoUri = videoUri;
        headers = headersUri;
        seekWhenPrepared = 0;
        startPlayback();
        requestLayout();
        invalidate();
    }

    /**
     * Stops and frees the player and resets both states to 0; a later openVideo or surfaceCreated
     * builds a new one.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
        }
    }


    /**
     * Any earlier player is released with targetState kept, so a start() asked for before the
     * rebuild still applies. Listeners go on before setDataSource and prepareAsync so no callback
     * is missed. currentState becomes 1, and the prepared callback moves it on.
     */
    final void startPlayback() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // Ask music players to pause before playback starts
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        getContext().sendBroadcast(intent);
        releaseResources(false);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedInternalListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // -1 tells getDuration that the duration has not been read yet.
            videoDuration = -1;
            mediaPlayer.setOnCompletionListener(completionInternalListener);
            mediaPlayer.setOnErrorListener(errorInternalListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(getContext(), videoUri, headers);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Looping is turned on for every source opened here.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
                    return false;
                }
            });
            currentState = 1;
            attachMediaController();
        } catch (IOException ex) {
            Logger.warnWithThrowable(logTag, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Logger.warnWithThrowable(logTag, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Hides the old controller before the swap. It is attached now only if a player exists;
     * otherwise startPlayback attaches it later.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    /**
     * Anchors to the parent view when there is one, else to this view, and enables the controller
     * only once the player is past preparing.
     */
    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ?
                    (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    /**
     * Resets, frees and drops the player and returns to state 0. targetState is cleared only on
     * request: surfaceDestroyed asks, startPlayback does not.
     */
    final void releaseResources(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (cleartargetstate) {
                targetState = 0;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Acts only when a controller is set and playback is ready; returning false leaves the
        // event unconsumed.
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControllerVisibility();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState() && mediaController != null) {
            toggleMediaControllerVisibility();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys never touch the controller, so the system keeps
        // handling them.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_MENU &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL;

        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            // Play/pause and headset hook toggle playback and are consumed. Stop pauses only while
            // playing, and any other key toggles the controller; both still go on to the
            // superclass.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                toggleMediaControllerVisibility();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaControllerVisibility() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Before preparation only targetState becomes 3, so the prepared or surfaceChanged callback
     * starts playback later.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
        }
        targetState = 3;
    }

    /**
     * Pauses only a player that is actually playing. targetState becomes 4 regardless, which
     * cancels a pending start.
     */
    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = 4;
            }
        }
        targetState = 4;
    }

    /**
     * Caches the player's duration once it is positive. Outside playback, it resets the cache and
     * returns -1.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            if (videoDuration > 0) {
                return videoDuration;
            }
            videoDuration = mediaPlayer.getDuration();
            return videoDuration;
        }
        videoDuration = -1;
        return videoDuration;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Seeks now when ready; otherwise it stores the position for the prepared callback.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    /**
     * True when a player exists and currentState is not -1, 0 or 1: prepared, started, paused or
     * completed.
     */
    private boolean isInPlaybackState() {
        boolean isPreparedState = (mediaPlayer != null);
        boolean hasUnavailableState = currentState == -1;
        boolean isUninitializedOrPreparing = (currentState == 0 || currentState == 1);

        return (isPreparedState && !hasUnavailableState && !isUninitializedOrPreparing);
    }

    @Override
    public boolean canPause() {
        return pauseAllowed;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackAllowed;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardAllowed;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
