package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.bradetec.CameraPickerActivity;
import net.bradetec.CameraPreview;
import net.bradetec.HomeActivity;
import net.bradetec.ImportService;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Gallery;
import net.bradetec.start.Library;
import net.bradetec.start.Surfaces;
import net.bradetec.start.ShadowDeviceCamera;
import net.bradetec.start.ShadowDeviceRecorder;
import net.bradetec.ui.cleanup.CleanPhoneModel;
import net.bradetec.util.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** The in-app camera and capture recovery, Clean up phone and the upload-progress screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceRecorder.class})
public class CameraCleanupJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void signIn() {
        app = Device.boot();
        ShadowDeviceCamera.install();
        ShadowDeviceRecorder.install();
        Accounts.signIn("kai@example.com", "secret12");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
    }

    /**
     * Home's camera button opens the camera; a photo, a video and an echo photo taken there (two shots over one
     * voice recording) are on the timeline once the camera is left.
     */
    @Test
    public void capturesOfTheInAppCameraAreOnTheTimeline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.imgbtnCamera).performClick();
        idle(2000);
        CameraPickerActivity camera = open(CameraPickerActivity.class, shadowOf(home).getNextStartedActivity());
        Surfaces.update(camera.getWindow().getDecorView()); // the preview's surface: the camera opens
        camera.findViewById(R.id.camera_mode_photo).performClick();
        camera.findViewById(R.id.camera_shutter).performClick();
        idle(1000);
        camera.findViewById(R.id.camera_mode_video).performClick();
        camera.findViewById(R.id.camera_shutter).performClick(); // records ...
        idle(2000);
        camera.findViewById(R.id.camera_shutter).performClick(); // ... and stops
        camera.findViewById(R.id.camera_mode_echo).performClick();
        camera.findViewById(R.id.camera_shutter).performClick(); // the voice starts with the first shot
        idle(1000);
        camera.findViewById(R.id.camera_shutter).performClick();
        idle(1000);
        camera.findViewById(R.id.camera_close).performClick(); // ends the voice
        camera.findViewById(R.id.camera_close).performClick(); // leaves

        TimelineFragment timeline = timeline(open(HomeActivity.class, shadowOf(camera).getNextStartedActivity()));
        until(() -> timeline.mAdapter.getCount() == 1 && moment(timeline).getEventSize() == 4);
        List<Integer> types = new ArrayList<Integer>();
        for (MemEvent e : moment(timeline).getEvents()) {
            types.add(e.getType()); // 0 photo, 1 photo with voice, 2 video
            assertTrue(new File(e.getThumbnailPath()).isFile());
        }
        Collections.sort(types);
        assertEquals(Arrays.asList(0, 1, 1, 2), types);
    }

    /** The modes run echo, photo, video from left to right: a swipe on the preview moves to the next one. */
    @Test
    public void swipingThePreviewMovesToTheNextMode() throws Exception {
        CameraPickerActivity camera = openCamera();
        camera.findViewById(R.id.camera_mode_echo).performClick();
        View preview = preview(camera.getWindow().getDecorView());
        fling(preview, 300, 100); // to the left
        assertEquals(0, camera.getMode()); // photo
        fling(preview, 100, 300);
        assertEquals(1, camera.getMode()); // echo again
    }

    /** A video taken with the front camera on a phone turned a quarter is marked to play upright. */
    @Test
    public void aFrontCameraVideoOnATurnedPhoneIsMarkedUpright() throws Exception {
        CameraPickerActivity camera = openCamera();
        camera.findViewById(R.id.camera_switch).performClick();
        camera.applyDisplayRotation(90); // as the orientation listener reports the turn
        camera.findViewById(R.id.camera_mode_video).performClick();
        camera.findViewById(R.id.camera_shutter).performClick();
        idle(1000);
        camera.findViewById(R.id.camera_shutter).performClick();

        File[] videos = new File(AppConfig.getInstance().getUserDir()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        MediaMetadataRetriever video = new MediaMetadataRetriever();
        video.setDataSource(videos[0].getPath());
        // The front sensor sits at 270; it is mirrored, so the phone's 90 is taken off.
        assertEquals("180", video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }

    /** Rule: captures left in the user folder become events when Home starts, each once; the avatar photo stays out. */
    @Test
    public void capturesLeftInTheFolderAreRecoveredOnce() throws Exception {
        File dir = new File(AppConfig.userDir);
        int t = DateFormatter.parseExifTime("2024:03:10 12:00:00");
        jpeg(new File(dir, t + ".jpg"));
        jpeg(new File(dir, "echopix" + (t + 5) + "/" + (t + 5) + ".jpg")); // an echo capture whose voice was lost
        jpeg(new File(dir, "echopix" + (t + 5) + "/" + (t + 6) + ".jpg"));
        jpeg(new File(dir, "camera_avatar.jpg"));

        TimelineFragment timeline = timeline(open(HomeActivity.class, null));
        until(() -> timeline.mAdapter.getCount() == 1 && moment(timeline).getEventSize() == 3);
        assertTrue(new File(dir, t + ".jpg.thumb.jpg").isFile());
        for (MemEvent e : moment(timeline).getEvents()) {
            assertFalse(e.getMajorMedia().hasValidGPS()); // none of the captures holds a place
        }
        TimelineFragment again = timeline(open(HomeActivity.class, null));
        Thread.sleep(1000); // its recovery adds nothing
        idle(1000);
        assertEquals(1, again.mAdapter.getCount());
        assertEquals(3, moment(again).getEventSize());
    }

    /** Three imported photos, uploaded: Clean up phone shows their size and deletes them; a second scan finds none. */
    @Test
    public void cleanUpDeletesUploadedPhotosFromThePhone() throws Exception {
        Gallery gallery = new Gallery(tmp.newFolder("DCIM"));
        File[] photos = {gallery.photo("a.jpg", "2024:05:01 10:00:00"), gallery.photo("b.jpg", "2024:05:02 10:00:00"),
                gallery.photo("c.jpg", "2024:05:03 10:00:00")};
        importAndUpload();

        TrunxCleanUpPhoneActivity screen = cleanUp();
        long size = photos[0].length() + photos[1].length() + photos[2].length();
        assertEquals(DateFormatter.formatSize(size).replace(' ', '\n'), text(screen, R.id.cal_size));
        assertEquals("3\nphotos", text(screen, R.id.cal_count));
        screen.findViewById(R.id.cal_clean_up_your_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> screen.findViewById(R.id.del_count) != null);
        assertEquals("3\nphotos", text(screen, R.id.del_count));
        for (File photo : photos) assertFalse(photo.exists());
        try (Cursor shown = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, shown.getCount()); // the gallery has none left
        }

        assertEquals("0\nphotos", text(cleanUp(), R.id.cal_count));
    }

    /**
     * Rule: only originals that were uploaded, are still in the library and still on the phone as uploaded qualify;
     * the reclaimable size is the sum of theirs. Not: a photo changed or deleted since, one removed from the library,
     * one imported after the upload, a photo taken in the app (not an original of the phone).
     */
    @Test
    public void onlyUploadedOriginalsStillOnThePhoneQualify() throws Exception {
        Gallery gallery = new Gallery(tmp.newFolder("DCIM"));
        File kept1 = gallery.photo("a.jpg", "2024:05:01 10:00:00"), kept2 = gallery.photo("b.jpg", "2024:05:02 10:00:00");
        File changed = gallery.photo("c.jpg", "2024:05:03 10:00:00"), deleted = gallery.photo("d.jpg", "2024:05:04 10:00:00");
        File removed = gallery.photo("e.jpg", "2024:05:05 10:00:00");
        jpeg(new File(AppConfig.userDir, DateFormatter.parseExifTime("2024:05:06 10:00:00") + ".jpg"));
        HomeActivity home = importAndUpload();
        try (FileOutputStream out = new FileOutputStream(changed, true)) {
            out.write(1);
        }
        assertTrue(deleted.delete());
        for (int i = 0; i < timeline(home).mAdapter.getCount(); i++) {
            MemEvent e = ((SPPartialMoment) timeline(home).mAdapter.getItem(i)).getFirstEvent();
            if (removed.getPath().equals(e.getMajorMedia().originName)) SLLib.removeEvent(e);
        }
        gallery.photo("f.jpg", "2024:05:07 10:00:00");
        runImport(true);

        cleanUp();
        assertEquals(2, CleanPhoneModel.getmInstance().getCleanCount());
        assertEquals(kept1.length() + kept2.length(), CleanPhoneModel.getmInstance().getTotalSize());
    }

    /** The upload-progress screen lists the media waiting to be sent, and moves each one sent to its second page. */
    @Test
    public void uploadProgressMovesSentMediaToTheSecondPage() throws Exception {
        Library.photos(true, DateFormatter.parseExifTime("2024:03:01 12:00:00"), DateFormatter.parseExifTime("2024:03:02 12:00:00"));
        UploadProgressActivity screen = open(UploadProgressActivity.class, null);
        assertEquals(4, screen.fragments[0].items.size()); // two photos and their thumbnails
        assertEquals(0, screen.fragments[1].items.size());

        ShadowSLLib.uploadLibrary().join();
        idle(500);
        assertEquals(0, screen.fragments[0].items.size());
        assertEquals(4, screen.fragments[1].items.size());
        EventMediaItem sent = screen.fragments[1].items.valueAt(0);
        assertEquals(sent.totalBytes, sent.doneBytes);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    // ---- helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        closeFinished();
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        screens.add(c.setup());
        idle(1000);
        return c.get();
    }

    /** Screens that finished are closed, as the system does. */
    private void closeFinished() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) screens.remove(i).pause().stop().destroy();
        }
    }

    /** Home with the import permitted; the import runs and the stand-in's upload run sends the library. */
    private HomeActivity importAndUpload() throws Exception {
        AppConfig.getInstance().setImportPermission(true);
        HomeActivity home = open(HomeActivity.class, null);
        runImport(false);
        ShadowSLLib.uploadLibrary().join(20000);
        idle(500);
        return home;
    }

    /** Runs the import service (started by Home, or now) as the system does, until its import thread ends. */
    private void runImport(boolean start) throws InterruptedException {
        if (start) app.startService(new Intent(app, ImportService.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ImportThread".equals(t.getName())) t.join(20000);
        }
        idle(1500);
    }

    /** Opens Clean up phone and waits for its scan to end. */
    private TrunxCleanUpPhoneActivity cleanUp() throws InterruptedException {
        TrunxCleanUpPhoneActivity screen = open(TrunxCleanUpPhoneActivity.class, null);
        until(() -> screen.findViewById(R.id.cal_state_dot).getVisibility() == View.GONE);
        return screen;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(file.getName().hashCode() & 0xff, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The camera screen opened with its permissions granted, its preview's surface ready (the camera opens). */
    private CameraPickerActivity openCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraPickerActivity camera = open(CameraPickerActivity.class, null);
        Surfaces.update(camera.getWindow().getDecorView());
        return camera;
    }

    private static View preview(View v) {
        if (v instanceof CameraPreview) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = preview(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A quick horizontal swipe across the view, from x to x2. */
    private static void fling(View view, float x, float x2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + x2) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 200, 0));
        idle(100);
    }

    private static SPPartialMoment moment(TimelineFragment timeline) {
        return (SPPartialMoment) timeline.mAdapter.getItem(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static TimelineFragment timeline(HomeActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.homepager);
        return (TimelineFragment) ((TrunxFragmentPagerAdapter) pager.getAdapter()).findFragment(pager.getId(), 0);
    }
}
