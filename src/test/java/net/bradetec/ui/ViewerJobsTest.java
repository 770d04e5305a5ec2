/*
 * Tests for the full-screen event viewer and the library calls behind it: opening and swiping, the
 * limited window of events it holds, the zoom swap to the original, download progress, converting
 * and streaming video, echo voice playback, deleting, saving, sharing, share links and place
 * names. Before each test the device is booted, the player is installed and an account signs in.
 * Each test then builds its own library with photo, video or echoBurst and opens the viewer
 * through open. Work on other threads is waited for with idle and idleUntil, which move the main
 * looper on in 50 ms steps with short real sleeps.
 */
package net.bradetec.ui;

import static net.bradetec.start.Library.add;
import static net.bradetec.start.Library.jpeg;
import static net.bradetec.start.Library.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.function.BooleanSupplier;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MediaProgressListener;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.MediaEventFactory;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Places;
import net.bradetec.start.Player;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.MediaFiles;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Places.class)
public class ViewerJobsTest {

    @Before
    public void signIn() {
        Device.boot();
        Player.install();
        Accounts.signIn("vera@example.com", "secret12");
    }

    @Test
    public void viewerOpensOnTheTappedPhotoAndSwipesToTheNext() throws IOException {
        List<MemEvent> events = photos(3);
        AllEventFullViewActivity viewer = open(events.get(1));

        assertEquals(events.get(1), viewer.getCurrentEvent());
        // The pager moves forward one page. The idle lets the page-change handling update the
        // current event and the date label.
        viewer.pager.setCurrentItem(viewer.pager.getCurrentItem() + 1);
        idle(500);
        assertEquals(events.get(2), viewer.getCurrentEvent());
        assertEquals(DateFormatter.format(events.get(2).getTime()), ((TextView) viewer.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void viewerHoldsAtMostAPageOfEventsAndMovesItWhileSwiping() throws IOException {
        // There are 20 photos a minute apart. After every swipe the viewer's list may hold at most
        // 16, so it must shift which events it holds as the pager moves.
        List<MemEvent> events = photos(20);
        AllEventFullViewActivity viewer = open(events.get(0));

        for (int i = 1; i < 20; i++) {
            viewer.pager.setCurrentItem(viewer.pager.getCurrentItem() + 1);
            idle(300);
            assertEquals(events.get(i), viewer.getCurrentEvent());
            assertTrue(viewer.events.size() <= 16);
        }
        // A swipe past the 20th photo has no page to go to, so the current event stays at index
        // 19.
        viewer.pager.setCurrentItem(viewer.pager.getCurrentItem() + 1);
        idle(300);
        assertEquals(events.get(19), viewer.getCurrentEvent());
    }

    @Test
    public void maximumZoomSwapsTheOptimizedCopyForTheOriginal() throws IOException {
        // The photo is 2400 by 1800, larger than the screen, so its optimized copy is a different,
        // smaller file from the original.
        MemEvent event = photo((int) (System.currentTimeMillis() / 1000), 2400, 1800);
        screenSides();
        download(event, OptizePitctureHelper.getInstance().getLongerScreenSide(),
                OptizePitctureHelper.getInstance().getShorterScreenSide());
        AllEventFullViewActivity viewer = open(event);
        View image = viewer.getCurrentFragment().imageView;
        // The private isReady is called by reflection up to 100 times, with a draw each round,
        // because the zoomable view prepares itself while it is drawn.
        for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.callInstanceMethod(image, "isReady"); i++) {
            idle(100);
            draw(viewer);
        }
        String optimized = OptizePitctureHelper.getInstance().getFileOptimizePath(event.getHash(), "image/jpeg");
        assertEquals(optimized, ReflectionHelpers.getField(image, "imagePath"));

        // After the double tap, the loop waits until imagePath no longer points at the optimized
        // copy. It then expects the original file's path.
        doubleTap(viewer, image);
        for (int i = 0; i < 100 && optimized.equals(ReflectionHelpers.getField(image, "imagePath")); i++) {
            idle(100);
            draw(viewer);
        }
        assertEquals(event.getMajorMedia().originName, ReflectionHelpers.getField(image, "imagePath"));
    }

    /**
     * A download reports 0..1, then -2 when the file is there, then the media (core 6); -1 when it fails. The
     * optimized copy fits the screen; an original no longer on the phone comes from the backup, in parts.
     */
    @Test
    public void downloadReportsProgressThenReadyOrFailed() throws Exception {
        screenSides();
        int longer = OptizePitctureHelper.getInstance().getLongerScreenSide();
        int shorter = OptizePitctureHelper.getInstance().getShorterScreenSide();
        int now = (int) (System.currentTimeMillis() / 1000);
        MemEvent event = photo(now, 2400, 1800);
        // join waits for the upload of the library so far to finish. notBackedUp is added
        // afterwards, so it has no backup copy.
        ShadowSLLib.uploadLibrary().join();
        MemEvent notBackedUp = photo(now - 60, 640, 480);

        // Each reported ratio is appended as Java prints a double, separated by spaces. Here the
        // optimized download reports one halfway step.
        assertEquals("0.0 0.5 1.0 -2.0 ready", download(event, longer, shorter));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(OptizePitctureHelper.getInstance().getFileOptimizePath(event.getHash(), "image/jpeg"), o);
        assertTrue(o.outWidth <= longer);
        // With screen sides of 800 and 480, for example, 2400 by 1800 scaled to a height of 480 is
        // 640 wide, which is within 800.
        assertEquals(shorter, o.outHeight); // 4:3 fits by its height

        // Sides of 0 ask for the original. The first time it is still on the phone, and progress
        // goes straight from 0 to 1.
        assertEquals("0.0 1.0 -2.0 ready", download(event, 0, 0));
        new File(event.getMajorMedia().originName).delete();
        // With the original deleted, it is fetched from the backup, and progress comes in quarters
        // before the -2 marker and "ready".
        assertEquals("0.0 0.25 0.5 0.75 1.0 -2.0 ready", download(event, 0, 0));
        assertTrue(MediaFiles.hasValidMajorFile(open(event).getCurrentEvent()));
        new File(notBackedUp.getMajorMedia().originName).delete();
        // With no backup and no file, progress stops at -1.0. That ending also ends the wait
        // inside download.
        assertEquals("0.0 -1.0", download(notBackedUp, 0, 0));
    }

    /** Taps the page's video icon and lets the player run until the video plays. */
    private static void play(AllEventFullViewActivity viewer, EventDetailFragment page) {
        page.getView().findViewById(R.id.typeIcon).performClick();
        for (int i = 0; i < 100 && !page.videoView.isPlaying(); i++) {
            idle(100);
            Player.videos(viewer.getWindow().getDecorView());
        }
        assertTrue(page.videoView.isPlaying());
    }

    @Test
    public void theVideoIconConvertsAMovieToMp4AndPlaysIt() throws IOException {
        MemEvent event = video((int) (System.currentTimeMillis() / 1000), "mov", "video/quicktime");
        AllEventFullViewActivity viewer = open(event);
        EventDetailFragment page = viewer.getCurrentFragment();

        play(viewer, page);
        // Playing the .mov has to leave a .mp4 with the same name beside it.
        assertTrue(new File(event.getMajorMedia().originName.replace(".mov", ".mp4")).isFile());
    }

    /** A video backed up and then cleaned off the phone streams from the local server. */
    @Test
    public void aVideoNoLongerOnThePhoneStreamsFromTheLocalServer() throws Exception {
        MemEvent event = video((int) (System.currentTimeMillis() / 1000), "mp4", "video/mp4");
        ShadowSLLib.uploadLibrary().join();
        // The original is deleted after the backup finishes, so the viewer has no local file to
        // play.
        new File(event.getMajorMedia().originName).delete();
        AllEventFullViewActivity viewer = open(event);
        EventDetailFragment page = viewer.getCurrentFragment();

        play(viewer, page);
        String url = ((ShadowVideoView) Shadow.extract(page.videoView)).getVideoPath();
        // The path is passed as the assert message so a failure shows the URL that was used.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void theVoiceOfAnEchoPhotoPlaysAndPauses() throws IOException {
        ArrayList<MemEvent> events = echoBurst();
        AllEventFullViewActivity viewer = open(events.get(1));
        View voice = viewer.findViewById(R.id.audio_control);
        // The voice control is shown only because the event was created with a voice clip.
        assertEquals(View.VISIBLE, voice.getVisibility());

        voice.performClick();
        idle(300);
        assertTrue(viewer.mediaPlayer.isPlaying());
        voice.performClick();
        idle(300);
        assertEquals(1, viewer.audioState); // paused
    }

    @Test
    public void deletingInTheViewerAsksFirstAndThenDropsTheEvent() throws IOException {
        int now = (int) (System.currentTimeMillis() / 1000);
        // There are three photos a day (86400 s) apart, newest first. The viewer opens on the
        // middle one.
        List<MemEvent> events = Arrays.asList(photo(now, 1200, 900), photo(now - 86400, 1200, 900), photo(now - 2 * 86400, 1200, 900));
        AllEventFullViewActivity viewer = open(events.get(1));

        viewer.findViewById(R.id.delete).performClick();
        viewer.findViewById(R.id.two).performClick(); // no
        idle(500);
        // Answering no leaves all three events in the viewer's list.
        assertEquals(3, viewer.events.size());

        viewer.findViewById(R.id.delete).performClick();
        viewer.findViewById(R.id.first).performClick(); // yes
        idle(500);
        assertEquals(2, viewer.events.size());
        assertTrue(!viewer.events.contains(events.get(1)));
        // Once the middle event is removed, the viewer shows the newer neighbour, events.get(0).
        assertEquals(events.get(0), viewer.getCurrentEvent());

        viewer.findViewById(R.id.delete).performClick(); // the first: the pager stays on its page
        viewer.findViewById(R.id.first).performClick();
        idle(500);
        // Only events.get(2) is left, so the date label must show its time.
        assertEquals(DateFormatter.format(events.get(2).getTime()), ((TextView) viewer.findViewById(R.id.date)).getText().toString());
    }

    /** Save to gallery: the optimized copy when chosen and there, else the original. */
    @Test
    public void savingToTheGalleryWritesTheChosenSize() throws IOException {
        screenSides();
        MemEvent event = photo((int) (System.currentTimeMillis() / 1000), 2400, 1800);
        AllEventFullViewActivity viewer = open(event);

        saveToGallery(viewer, "Original size");
        // Before any download there is no optimized copy, so the original's file name is the one
        // saved.
        assertEquals(new File(event.getMajorMedia().originName).getName(), lastSaved());

        download(event, OptizePitctureHelper.getInstance().getLongerScreenSide(),
                OptizePitctureHelper.getInstance().getShorterScreenSide());
        saveToGallery(viewer, "Optimized size");
        assertEquals(new File(OptizePitctureHelper.getInstance().getFileOptimizePath(event.getHash(), "image/jpeg")).getName(),
                lastSaved());
        assertEquals(viewer.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingSendsThePhotoFileToTheChosenApp() throws IOException {
        MemEvent event = photos(1).get(0);
        AllEventFullViewActivity viewer = open(event);

        viewer.findViewById(R.id.share).performClick();
        // The share menu's "more" item opens a system chooser. The SEND intent it wraps is read
        // from EXTRA_INTENT.
        clickText(viewer, viewer.getString(R.string.more));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream has to be a file Uri of the original photo, not of a copy.
        assertEquals(Uri.fromFile(new File(event.getMajorMedia().originName)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aShareLinkOpensAPageOfThePhotoOnTheLocalServer() throws IOException {
        MemEvent event = photos(1).get(0);
        AllEventFullViewActivity viewer = open(event);

        viewer.findViewById(R.id.share).performClick();
        clickText(viewer, viewer.getString(R.string.create_share_link));
        idle(500);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
        String page = new String(fetch(link), "UTF-8");
        // The photo path is the text between the first href=" and the first "> in the page. If
        // either is missing, substring gets bad bounds and throws.
        String photo = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">"));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(event.getMajorMedia().originName).toPath()),
                fetch(new URL(new URL(link), photo).toString())));
    }

    @Test
    public void theViewerShowsThePlaceFoundForThePhoto() throws IOException {
        Address lisbon = new Address(Locale.US);
        lisbon.setLocality("Lisbon");
        lisbon.setCountryName("Portugal");
        lisbon.setLatitude(38.72);
        lisbon.setLongitude(-9.14);
        // The address is added to the Places shadow named in @Config. The photo's coordinates
        // below are close to the address but not equal to it.
        Places.add(lisbon);
        int now = (int) (System.currentTimeMillis() / 1000);
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        MemMedia original = media(jpeg(new File(dcim, "IMG_" + now + ".jpg"), 640, 480, now), 1, now, "image/jpeg");
        original.latitude = 38.71;
        original.longitude = -9.14;
        AllEventFullViewActivity viewer = open(add(now, original, thumbnail(now)));

        // The place lookup finishes off the main thread, so the test waits for the location row to
        // become visible before reading the text.
        idleUntil(() -> viewer.findViewById(R.id.loc_container).getVisibility() == View.VISIBLE);
        assertEquals("Lisbon, Portugal", ((TextView) viewer.findViewById(R.id.location)).getText().toString());
    }

    // ---- the library and the screen

    static void saveToGallery(AllEventFullViewActivity viewer, String size) {
        viewer.findViewById(R.id.share).performClick();
        clickText(viewer, viewer.getString(R.string.save_to_gallery));
        // The size is chosen by its shown label, so the label text has to match exactly.
        clickText(viewer, size);
        idle(300);
    }

    /** The file name of the last picture written to the gallery (MediaStore). */
    static String lastSaved() {
        List<ShadowContentResolver.InsertStatement> saved =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // The gallery entry is the last insert into the content resolver. If nothing was inserted,
        // get(-1) throws.
        return saved.get(saved.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends when read gives -1 at end of stream. It also stops on a read of 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Taps the shown text, as a finger does: the tap goes to the item that holds it. */
    static void clickText(android.app.Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on screen", v);
        // The climb stops at the first clickable view, or at the root if none is found. Whatever
        // view it reached is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View withText(View v, String text) {
        // isShown is false when the view or any ancestor is hidden, so only visible text is
        // matched and hidden subtrees are skipped.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Downloads the major picture as the viewer asks for it; returns the progress it reported, and "ready" for core 6. */
    static String download(MemEvent event, int longer, int shorter) {
        final StringBuilder states = new StringBuilder();
        // Every ratio is appended, separated by spaces. So a run gives text like "0.0 0.5 1.0 -2.0
        // ready".
        MediaProgressListener progress = new MediaProgressListener() {
            @Override
            public void update(Observable o, Object arg) {
            }

            @Override
            public void onMediaProgress(MemMedia media, double ratio, boolean flag) {
                states.append(states.length() > 0 ? " " : "").append(ratio);
            }
        };
        MomentListenerAdapter ready = new MomentListenerAdapter() {
            @Override
            public void onMediaChanged(MemMedia media) {
                states.append(" ready");
            }
        };
        // The listeners go on the shared MomentStore and are removed after the wait, so later
        // downloads in the same test do not append to this string.
        MomentStore.getInstance().addMediaListener(progress);
        MomentStore.getInstance().addMomentListener(ready);
        SLLib.downloadMajorImage(event.getTime(), event.getHash(), longer, shorter, longer, shorter);
        // The wait ends when the text ends with "ready" or "-1.0". If neither comes within
        // idleUntil's limit, the partial text is returned for the caller's assert to reject.
        idleUntil(() -> states.toString().matches(".*(ready|-1\\.0)"));
        MomentStore.getInstance().removeMediaListener(progress);
        MomentStore.getInstance().removeMomentListener(ready);
        return states.toString();
    }

    /** What the home screen tells the library about the display before any viewer opens. */
    static void screenSides() {
        DisplayMetrics d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The optimized sizes in the other tests are taken from these two sides, so any test that
        // compares file sizes calls this first.
        OptizePitctureHelper.getInstance().setScreenResolution(d.widthPixels, d.heightPixels);
    }

    /** Two quick taps on the middle of the view, through the activity as the touch screen sends them. */
    static void doubleTap(android.app.Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre is in window coordinates, which is what the activity's dispatch expects.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {t, t + 50, t + 150, t + 200};
        for (int i = 0; i < 4; i++) {
            // The first tap's down and up share down time t, and the second pair's share t + 150.
            // That gives two 50 ms taps with 100 ms between them.
            MotionEvent e = MotionEvent.obtain(i < 2 ? t : t + 150, times[i], actions[i], x, y, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Runs the main looper until the condition holds (at most about 30 s), as work on other threads finishes. */
    public static void idleUntil(BooleanSupplier done) {
        // 300 rounds of idle(100) move the looper clock on by 30 s. They sleep only about 3 s of
        // real time, since each round makes two 5 ms sleeps. The method does not fail on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
        }
    }

    /** Runs the main looper for ms of clock time, giving background work time too. */
    static void idle(long ms) {
        // Steps are 50 ms, so a time that is not a multiple of 50 is rounded up. idle(120) runs
        // three steps, which is 150 ms, and idle(0) does nothing.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The viewer as a tap on a timeline or grid cell opens it (AllEventFullViewActivity.start). */
    static AllEventFullViewActivity open(MemEvent event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllEventFullViewActivity.class);
        intent.putExtra("ExtraStartParam_MemEvent", event);
        // setup runs create, start and resume. The draw and idle that follow let the first page
        // load its picture.
        AllEventFullViewActivity a = Robolectric.buildActivity(AllEventFullViewActivity.class, intent).setup().get();
        draw(a);
        idle(500);
        return a;
    }

    /** What the display does: draws the window (zoomable views set themselves up while drawing). */
    static void draw(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        // Math.max keeps each side at least 1, because createBitmap throws on a width or height of
        // 0, as happens before layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** n photos imported from the gallery, a minute apart, as ImportThread adds them; newest first. */
    static List<MemEvent> photos(int n) throws IOException {
        List<MemEvent> events = new ArrayList<MemEvent>();
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < n; i++) {
            // File names come from the timestamp, so the one-minute spacing gives each photo its
            // own file.
            events.add(photo(now - 60 * i, 1200, 900));
        }
        return events;
    }

    static MemEvent photo(int time, int width, int height) throws IOException {
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        // jpeg writes the file and returns its path. The media and its thumbnail are then stored
        // together as one event.
        return add(time, media(jpeg(new File(dcim, "IMG_" + time + ".jpg"), width, height, time), 1, time, "image/jpeg"),
                thumbnail(time));
    }

    /** A short video imported from the gallery, with its thumbnail. */
    static MemEvent video(int time, String extension, String mime) throws IOException {
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        MemMedia original = media(mp4(new File(dcim, "VID_" + time + "." + extension)), 1, time, mime);
        original.fileType = 4;
        original.duration = 1;
        return add(time, original, thumbnail(time));
    }

    static MemMedia thumbnail(int time) throws IOException {
        // The thumbnail is a 160 by 120 JPEG in the thumbnail folder, named after the event's
        // time.
        return media(jpeg(new File(AppConfig.thumbnailDir, time + ".jpg"), 160, 120, time), 3, time, "image/jpeg");
    }

    /** Two echo photos taken now over one voice, in the library. */
    public static ArrayList<MemEvent> echoBurst() throws IOException {
        int now = (int) (System.currentTimeMillis() / 1000);
        // The folder name has the current second in it. Each photo is written with a .thumb.jpg
        // beside it, and its time is paired with its path.
        File dir = new File(AppConfig.userDir, "echopix" + now);
        ArrayList<Pair<String, Double>> photos = new ArrayList<Pair<String, Double>>();
        for (int i = 0; i < 2; i++) {
            String path = jpeg(new File(dir, (now + i) + ".jpg"), 640, 480, now + i);
            jpeg(new File(path + ".thumb.jpg"), 160, 120, now + i);
            photos.add(new Pair<String, Double>(path, (double) (now + i)));
        }
        // Both photos share one voice clip. The events are added to the library in one bulk call.
        ArrayList<MemEvent> events = MediaEventFactory.createPhotoBurstEvents(photos, mp4(new File(dir, "voice.mp4")));
        SLLib.addBulkOfNewEvents(events);
        return events;
    }

    /** One second of H.264 video in an MP4 container. */
    static String mp4(File file) throws IOException {
        // The folder is created first so the encoder has somewhere to write the file.
        file.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
        // 25 frames at 25 frames per second make one second. Plane 0 of frame i is filled with i *
        // 4, from 0 up to 96, so each frame is different.
        for (int i = 0; i < 25; i++) {
            Picture frame = Picture.create(64, 48, ColorSpace.RGB);
            Arrays.fill(frame.getPlaneData(0), (byte) (i * 4));
            encoder.encodeNativeFrame(frame);
        }
        // finish writes out the container, so the file is only complete after this call.
        encoder.finish();
        return file.getPath();
    }
}
