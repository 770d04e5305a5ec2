/*
 * Runs a full-screen portrait camera that saves photos, echo captures (photos plus one voice
 * track) and videos, or a single avatar photo. onCreate builds the CameraPreview and the controls
 * in code, and the mode buttons go through switchTo, which moves the preview and stores the
 * choice. The shutter starts and stops MediaRecorder sessions or takes stills. While anything
 * records, videoStartTime or voiceStartTime is nonzero; a TimerTask updates timerText each second,
 * and the close button stops the recording instead of leaving. onPause ends any recording and
 * cancels the Timer, so onResume has to create a fresh one.
 */
package net.bradetec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.bradetec.core.AppConfig;
import net.bradetec.ui.AvatarCropActivity;
import net.bradetec.ui.BaseActivity;
import net.bradetec.ui.PinCodeActivity;

/**
 * In-app camera (also started as CameraTrunxActivity): photo (mode 0), echo (1: photos over one
 * voice recording) and video (2, at most 5 minutes). Captures are only written under
 * AppConfig.userDir; MediaRecovery turns them into events when HomeActivity starts, which is where
 * leaving the camera goes. Photos are "<id>.jpg", videos "<id>_<lat>_<lng>_<alt>.mp4" (-1000 for no
 * location) and echo captures an "echopix<id>" folder of photos plus "voice.mp4", the id being the
 * capture time in seconds. With action "pick_avatar" a single photo goes to AvatarCropActivity.
 */
public class CameraPickerActivity extends BaseActivity {

	private static final String MODE_PREF = "camera_current_mode";

	/**
	 * Set to a CameraHandler bound to this activity in onCreate.
	 */
	Handler handler;
	TextView timerText;
	/**
	 * Wall-clock start of the running video, or 0 when no video records; isRecording and the stop
	 * methods test it against 0.
	 */
	long videoStartTime;
	/**
	 * Wall-clock start of the echo voice track, or 0 when none records.
	 */
	long voiceStartTime;

	private CameraPreview preview;
	private int previewHeight;
	private int previewWidth;
	/**
	 * Current mode (0 photo, 1 echo, 2 video), kept equal to preview.currentMode by onCreate and
	 * switchTo.
	 */
	private int mode;
	private boolean pickAvatar;
	/**
	 * True from a takePicture call until its callback fires, so a second shot or a mode switch
	 * cannot overlap a capture.
	 */
	private boolean capturing;

	private ImageView closeButton;
	private ImageView shutterButton;
	private ImageView switchButton;
	/**
	 * Indexed by mode number, not by position on screen, so updateControls can highlight
	 * modeButtons[mode] directly.
	 */
	private final ImageView[] modeButtons = new ImageView[3];
	/**
	 * Starts at -1, which no rounded rotation equals, so the first applyDisplayRotation call
	 * always turns the controls.
	 */
	private int controlRotation = -1;

	/**
	 * Created in onCreate but only enabled in onResume and disabled in onPause.
	 */
	private CameraOrientationListener orientationListener;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so onResume creates a new one after each
	 * onPause.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private MediaRecorder recorder;
	/**
	 * Non-null only while an echo voice track records; photos taken then go into this folder
	 * instead of userDir.
	 */
	private File echoFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The capture geometry (focus areas, preview sizing) assumes a portrait display.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		handler = new CameraHandler(this);
		pickAvatar = "pick_avatar".equals(getIntent().getAction());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		previewHeight = dm.heightPixels;
		previewWidth = dm.widthPixels;
		// The preview reads the sizes above and the stored mode while it is built.
		preview = new CameraPreview(this);
		if (getIntent().hasExtra("StartParamMode")) {
			preview.setCurrentMode(getIntent().getIntExtra("StartParamMode", 0));
		}
		if (pickAvatar) {
			// The avatar picker only takes photos, whatever mode was stored.
			preview.setCurrentMode(0);
		}
		// The preview resolves the mode from the intent extra, the avatar override or the stored
		// value, so the activity copies it from there.
		mode = preview.currentMode;
		setContentView(buildLayout());
		// Must follow setContentView, because updateControls touches the buttons that buildLayout
		// creates.
		updateControls();
		orientationListener = new CameraOrientationListener(this, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
	}

	private View buildLayout() {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		root.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

		timerText = new TextView(this);
		timerText.setTextColor(Color.WHITE);
		timerText.setTextSize(18);
		timerText.setVisibility(View.GONE);
		FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		timerParams.topMargin = dp(16);
		root.addView(timerText, timerParams);

		LinearLayout bottom = new LinearLayout(this);
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setBackgroundColor(0x66000000);
		LinearLayout modes = new LinearLayout(this);
		modes.setGravity(Gravity.CENTER);
		// Left to right: echo, photo, video.
		int[] modeOrder = { 1, 0, 2 };
		int[] modeIcons = { android.R.drawable.ic_btn_speak_now, android.R.drawable.ic_menu_camera,
				android.R.drawable.presence_video_online };
		int[] modeIds = { R.id.camera_mode_echo, R.id.camera_mode_photo, R.id.camera_mode_video };
		for (int i = 0; i < 3; i++) {
			final int m = modeOrder[i];
			modeButtons[m] = icon(modeIcons[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTo(m);
				}
			});
			modeButtons[m].setId(modeIds[i]);
			modes.addView(modeButtons[m], new LinearLayout.LayoutParams(dp(56), dp(48)));
		}
		bottom.addView(modes);
		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		closeButton = icon(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClick();
			}
		});
		shutterButton = icon(android.R.drawable.ic_menu_camera, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShutterClick();
			}
		});
		shutterButton.setBackgroundColor(0x33FFFFFF);
		switchButton = icon(android.R.drawable.ic_menu_rotate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRecording()) {
					preview.switchCamera();
				}
			}
		});
		// With a single camera the switch button stays INVISIBLE rather than GONE, so its weighted
		// slot keeps the shutter centered.
		switchButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
		closeButton.setId(R.id.camera_close);
		shutterButton.setId(R.id.camera_shutter);
		switchButton.setId(R.id.camera_switch);
		actions.addView(closeButton, new LinearLayout.LayoutParams(0, dp(72), 1f));
		actions.addView(shutterButton, new LinearLayout.LayoutParams(dp(72), dp(72)));
		actions.addView(switchButton, new LinearLayout.LayoutParams(0, dp(72), 1f));
		bottom.addView(actions);
		root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

		// Quota overlay (type 3) shown by CameraPreview.
		FrameLayout top = new FrameLayout(this);
		top.setId(R.id.topContainer);
		top.setVisibility(View.GONE);
		root.addView(top, new FrameLayout.LayoutParams(-1, -1));
		return root;
	}

	private ImageView icon(int resId, View.OnClickListener listener) {
		ImageView view = new ImageView(this);
		view.setImageResource(resId);
		view.setScaleType(ImageView.ScaleType.CENTER);
		view.setOnClickListener(listener);
		return view;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onResume() {
		super.onResume();
		timer = new Timer();
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	protected void onPause() {
		// Recordings end before the surface, and with it the camera, goes away.
		stopVideoRecording();
		// Both stop methods return at once when their start time is 0, so calling both is harmless
		// whichever one runs.
		stopEchoRecording();
		orientationListener.disable();
		// Cancels the Timer and any scheduled task; the Timer is not reused.
		timer.cancel();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The quota overlay sits on the back stack and closes first.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			findViewById(R.id.topContainer).setVisibility(View.GONE);
		} else {
			onCloseClick();
		}
	}

	/** Preview height in pixels. */
	public int logoutFacebook() {
		return previewHeight;
	}

	/** Preview width in pixels. */
	public int logoutNone() {
		return previewWidth;
	}

	public int getMode() {
		return mode;
	}

	public void switchToPhotoMode() {
		switchTo(0);
	}

	public void switchToEchoMode() {
		switchTo(1);
	}

	public void switchToVideoMode() {
		switchTo(2);
	}

	private void switchTo(int newMode) {
		// The avatar picker stays on photos, and no switch happens while recording.
		if (newMode == mode || isRecording() || capturing || (pickAvatar && newMode != 0)) {
			return;
		}
		if (newMode == 2) {
			preview.switchToVideoMode();
		} else if (mode == 2) {
			// Back from video the camera is reopened for stills.
			if (newMode == 0) {
				preview.switchToPhotoMode(true);
			} else {
				preview.switchToPreviewMode(true);
			}
		}
		preview.setCurrentMode(newMode);
		mode = newMode;
		// Persisted under MODE_PREF so the next launch opens in this mode, unless an extra or the
		// avatar picker overrides it.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(MODE_PREF, newMode).apply();
		updateControls();
	}

	private boolean isRecording() {
		return videoStartTime != 0L || voiceStartTime != 0L;
	}

	private void updateControls() {
		for (int m = 0; m < 3; m++) {
			// The active mode is drawn opaque and the others at 40% alpha.
			modeButtons[m].setAlpha(m == mode ? 1f : 0.4f);
			modeButtons[m].setVisibility(pickAvatar && m != 0 ? View.INVISIBLE : View.VISIBLE);
		}
		boolean recording = isRecording();
		// While recording, the close button shows a pause icon, because onCloseClick then stops
		// the recording.
		closeButton.setImageResource(recording ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_menu_close_clear_cancel);
		shutterButton.setImageResource(mode == 2 ? (recording ? android.R.drawable.ic_media_pause
				: android.R.drawable.presence_video_online) : android.R.drawable.ic_menu_camera);
		timerText.setVisibility(recording ? View.VISIBLE : View.GONE);
	}

	private void onCloseClick() {
		if (videoStartTime != 0L) {
			stopVideoRecording();
		} else if (voiceStartTime != 0L) {
			stopEchoRecording();
		} else if ("come_from_backgound".equals(getIntent().getAction()) && AppConfig.getAccessLock() >= 0) {
			// Opened on return from the background with a PIN set: only the PIN leads on to the app.
			startActivityForResult(new Intent(this, PinCodeActivity.class).putExtra("purpose", "verify"), 1);
		} else {
			leave();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the PIN check; a cancelled or failed check keeps the camera open.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			leave();
		}
	}

	/** Back to the caller: the profile for an avatar, otherwise a fresh home screen. */
	private void leave() {
		if (!pickAvatar) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TASK drops every activity below, so HomeActivity becomes the only screen of a
			// new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}

	private void onShutterClick() {
		if (mode == 2) {
			if (videoStartTime != 0L) {
				stopVideoRecording();
			} else {
				startVideoRecording();
			}
		} else {
			// In echo mode the first shot starts the voice track; if the recorder cannot start, no
			// photo is taken. Later shots while it records only add photos.
			if (mode == 1 && voiceStartTime == 0L && !startEchoRecording()) {
				return;
			}
			takePicture();
		}
	}

	private static int newId() {
		// Second resolution, so two captures in the same second get the same id; newPhotoFile
		// steps past taken names.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private File userDir() {
		File dir = new File(AppConfig.userDir);
		dir.mkdirs();
		return dir;
	}

	/** A free "<id>.jpg" in the folder, the id being the capture second or the next free one. */
	private static File newPhotoFile(File dir) {
		int id = newId();
		File file = new File(dir, id + ".jpg");
		// Example: if 100.jpg exists the loop tries 101.jpg, then 102.jpg, and so on until it
		// finds a free name.
		while (file.exists()) {
			file = new File(dir, (++id) + ".jpg");
		}
		return file;
	}

	private void takePicture() {
		Camera camera = preview.getCamera();
		if (camera == null || capturing) {
			return;
		}
		capturing = true;
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					capturing = false;
					onPhotoTaken(data);
					try {
						// The camera stops its preview after a still capture, so it is restarted
						// here so the next shot can be framed.
						cam.startPreview();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			// If takePicture throws, no callback will come, so the flag is reset here or the
			// shutter would stay blocked.
			capturing = false;
			e.printStackTrace();
		}
	}

	final void onPhotoTaken(byte[] data) {
		File file;
		if (pickAvatar) {
			// "avatar" in the name keeps MediaRecovery from turning it into an event.
			file = new File(userDir(), "camera_avatar.jpg");
		} else {
			// The echo folder is set only while echo voice records, so echo photos collect beside
			// voice.mp4.
			file = newPhotoFile(echoFolder != null ? echoFolder : userDir());
		}
		if (!write(file, data)) {
			Toast.makeText(this, R.string.camera_unavaliable, Toast.LENGTH_SHORT).show();
			return;
		}
		if (pickAvatar) {
			Intent intent = new Intent(this, AvatarCropActivity.class);
			intent.putExtra("data_type", "data_path");
			intent.putExtra("data_key", file.getPath());
			startActivity(intent);
			// The avatar crop screen takes over, and the camera closes without going through
			// leave, so no home screen is started.
			finish();
		}
	}

	private static boolean write(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is removed so it cannot be picked up as a capture.
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Starts the voice of an echo capture in a new echopix folder. */
	private boolean startEchoRecording() {
		// newId gives second resolution, so two echo captures started in the same second share a
		// folder name.
		File folder = new File(userDir(), "echopix" + newId());
		folder.mkdirs();
		MediaRecorder voice = new MediaRecorder();
		try {
			voice.setAudioSource(MediaRecorder.AudioSource.MIC);
			voice.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			voice.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			voice.setOutputFile(new File(folder, "voice.mp4").getPath());
			voice.prepare();
			voice.start();
		} catch (Exception e) {
			e.printStackTrace();
			voice.release();
			// Deletes the folder only when it is still empty, which it is here because recording
			// never started.
			folder.delete();
			Toast.makeText(this, R.string.camera_unavaliable, Toast.LENGTH_SHORT).show();
			return false;
		}
		recorder = voice;
		echoFolder = folder;
		voiceStartTime = System.currentTimeMillis();
		startTimer(new ElapsedTimeTask(this));
		updateControls();
		return true;
	}

	private void stopEchoRecording() {
		if (voiceStartTime == 0L) {
			return;
		}
		voiceStartTime = 0L;
		// The voice task is cancelled before the recorder is released, so the timer no longer
		// reads the elapsed time.
		stopTimer();
		releaseRecorder();
		echoFolder = null;
		updateControls();
	}

	private void startVideoRecording() {
		Camera camera = preview.getCamera();
		if (camera == null) {
			return;
		}
		File file = new File(userDir(), newId() + "_" + locationSuffix() + ".mp4");
		MediaRecorder video = new MediaRecorder();
		try {
			// The camera must be unlocked before MediaRecorder.setCamera can use it; every path
			// that stops afterward locks it again.
			camera.unlock();
			video.setCamera(camera);
			// MediaRecorder needs its sources set before setProfile, and the output file and
			// preview surface set before prepare and start.
			video.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			video.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			video.setProfile(CamcorderProfile.get(preview.getCameraId(), CamcorderProfile.QUALITY_HIGH));
			// Rotation metadata for players; the frames themselves are recorded as the sensor
			// delivers them.
			video.setOrientationHint(preview.getCameraDisplayOrientation());
			video.setOutputFile(file.getPath());
			video.setPreviewDisplay(preview.getHolder().getSurface());
			video.prepare();
			video.start();
		} catch (Exception e) {
			e.printStackTrace();
			video.release();
			camera.lock();
			file.delete();
			Toast.makeText(this, R.string.camera_unavaliable, Toast.LENGTH_SHORT).show();
			return;
		}
		recorder = video;
		videoStartTime = System.currentTimeMillis();
		startTimer(new CountdownTask(this));
		updateControls();
	}

	/** Ends a video recording; a no-op when none runs (the 5-minute limit repeats the request). */
	public void stopVideoRecording() {
		if (videoStartTime == 0L) {
			return;
		}
		// Cleared first so that repeated requests, such as the limit firing again, return at the
		// check above.
		videoStartTime = 0L;
		stopTimer();
		releaseRecorder();
		Camera camera = preview.getCamera();
		if (camera != null) {
			try {
				// Gives the camera back to this process after MediaRecorder used it, so stills and
				// preview work again.
				camera.lock();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateControls();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when no valid data was recorded; the recorder is
				// still released and the field cleared below.
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopped right after starting: the file holds no data.
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/** "<lat>_<lng>_<alt>" of the last known position, or -1000 values when there is none. */
	private String locationSuffix() {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// Takes the most recent fix among the enabled providers, compared by
				// Location.getTime.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (Exception e) {
			// no location permission
		}
		if (best == null) {
			return "-1000_-1000_0";
		}
		return best.getLatitude() + "_" + best.getLongitude() + "_" + best.getAltitude();
	}

	private void startTimer(TimerTask task) {
		stopTimer();
		timerText.setText(formatDuration(0));
		timerTask = task;
		// First run at once, then every 1000 ms on the Timer's own thread.
		timer.schedule(task, 0L, 1000L);
	}

	private void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	public String formatDuration(long seconds) {
		// Example: 75 seconds gives "01:15"; minutes are not capped at 59, so 125 minutes shows as
		// "125:00".
		return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
	}

	/** Turns the controls upright and sets the rotation written into photos. */
	public void applyDisplayRotation(int degrees) {
		// Rounds to the nearest quarter turn: 100 gives (145/90)*90 = 90, 330 gives 375/90*90 =
		// 360, and % 360 makes it 0.
		int rotation = ((degrees + 45) / 90 * 90) % 360;
		if (rotation == controlRotation) {
			return;
		}
		controlRotation = rotation;
		if (preview.getCameraId() >= 0) {
			preview.setDisplayRotation(degrees, 0);
		}
		View[] controls = { closeButton, shutterButton, switchButton, modeButtons[0], modeButtons[1], modeButtons[2] };
		for (View control : controls) {
			// Turned opposite to the device so the icons stay upright while the activity is locked
			// to portrait.
			control.setRotation(-rotation);
		}
	}
}
