package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.bradetec.HomeActivity;
import net.bradetec.ImportService;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TimelineListener;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Gallery;
import net.bradetec.start.Library;
import net.bradetec.ui.sharepix.SharepixHandler;
import net.bradetec.ui.sharepix.SharepixPageListener;
import net.bradetec.util.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The home screen, the automatic import of the phone's photos and videos, and the timeline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Gallery gallery;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void signIn() throws Exception {
        app = Device.boot();
        Accounts.signIn("hana@example.com", "secret12");
        gallery = new Gallery(tmp.newFolder("DCIM"));
    }

    /** The photos (dated by EXIF) and the video of the gallery become events, grouped by day, newest first. */
    @Test
    public void importPutsTheGalleryOnTheTimeline() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        gallery.photo("b.jpg", "2024:05:01 18:30:00");
        gallery.photo("c.jpg", "2024:03:15 09:00:00");
        gallery.video("clip.mp4");
        HomeActivity home = home(true);
        runImport();

        TimelineFragment timeline = timeline(home);
        assertEquals(3, timeline.mAdapter.getCount());
        MemEvent clip = moment(timeline, 0).getFirstEvent();
        assertEquals(4, clip.getMajorMedia().fileType);
        assertEquals(2, clip.getMajorMedia().duration, 0);
        assertTrue(new File(clip.getThumbnailPath()).isFile());
        assertFalse(clip.getMajorMedia().hasValidGPS()); // the media store gives it no place
        SPPartialMoment may = moment(timeline, 1);
        assertEquals(2, may.getEventSize());
        assertEquals(DateFormatter.parseExifTime("2024:05:01 10:00:00"), may.mStartTime);
        assertEquals(DateFormatter.parseExifTime("2024:05:01 18:30:00"), may.mEndTime);
        assertEquals("3", text(home, R.id.txtvUploadNum)); // photos waiting for upload
    }

    /** Rule: a second import skips what is held (same path, size and date); a new photo still comes in. */
    @Test
    public void importSkipsMediaAlreadyHeld() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        gallery.photo("b.jpg", "2024:04:01 10:00:00");
        HomeActivity home = home(true);
        runImport();
        startImportService();
        runImport();
        assertEquals(2, timeline(home).mAdapter.getCount());

        gallery.photo("c.jpg", "2024:03:01 10:00:00");
        startImportService();
        runImport();
        assertEquals(3, timeline(home).mAdapter.getCount());
    }

    /** Rule: a media change seen just before import is switched off (the service destroyed) imports nothing. */
    @Test
    public void aChangeJustBeforeImportIsSwitchedOffImportsNothing() throws Exception {
        HomeActivity home = home(false);
        ServiceController<ImportService> service = Robolectric.buildService(ImportService.class).create();
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null); // as the scanner does
        service.destroy();
        idle(1000);
        awaitImport();
        assertEquals(0, timeline(home).mAdapter.getCount());
    }

    /** Three pages under the tab header; a tab selects and activates its page; the avatar opens the drawer. */
    @Test
    public void homeShowsThreePagesUnderItsTabs() {
        HomeActivity home = home(false); // switched off in the synced accounts: the red dot shows
        ViewPager pager = (ViewPager) home.findViewById(R.id.homepager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imagevNotifyIndicator).getVisibility());

        home.findViewById(R.id.textvTags).performClick();
        idle(500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Color.rgb(0x5b, 0x2e, 0x91), ((TextView) home.findViewById(R.id.textvTags)).getCurrentTextColor());
        assertTrue(page(pager, 2).isActive());
        assertFalse(page(pager, 0).isActive());

        home.findViewById(R.id.imagevAvantar).performClick();
        frames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    /** The first start explains the upload; "continue" grants the import, starts it and builds Home. */
    @Test
    public void uploadGuideGrantsTheImport() {
        HomeActivity home = started(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        idle(500);
        assertNull(home.findViewById(R.id.homepager));
        home.findViewById(R.id.i_understand).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.continue_tv).getVisibility());
        home.findViewById(R.id.continue_tv).performClick();
        idle(500);

        assertTrue(AppConfig.getInstance().isImportPermission());
        assertNotNull(home.findViewById(R.id.homepager));
        assertEquals(ImportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The first Home shows the timeline tip and the side menu tip; each touch closes one, and they do not return. */
    @Test
    public void firstUseOverlaysCloseOnATouch() {
        HomeActivity home = home(true);
        assertTrue(home.findViewById(R.id.getextra).isShown());
        assertTrue(home.findViewById(R.id.myphotos).isShown());
        touch(home);
        assertNull(home.findViewById(R.id.getextra));
        assertTrue(home.findViewById(R.id.myphotos).isShown());
        touch(home);
        assertNull(home.findViewById(R.id.myphotos));

        HomeActivity again = home(true);
        assertNull(again.findViewById(R.id.getextra));
        assertNull(again.findViewById(R.id.myphotos));
    }

    /** Rows by day with day and weekday; a pull refreshes; a second tap on the Timeline tab goes to the top. */
    @Test
    public void timelineRefreshesOnPullAndScrollsToTop() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        gallery.photo("b.jpg", "2024:03:15 09:00:00");
        gallery.photo("c.jpg", "2023:12:24 20:00:00");
        HomeActivity home = home(true);
        runImport();
        TimelineFragment timeline = timeline(home);
        assertEquals("1st", row(timeline, 0).dayText.getText().toString());
        assertEquals("Sun", row(timeline, 2).weekText.getText().toString());

        timeline.mPullToRefresh.setRefreshing(true);
        timeline.onPulledOut();
        idle(500);
        assertFalse(timeline.mPullToRefresh.isRefreshing());

        int version = timeline.mVersionCode;
        timeline.mListView.setSelection(2);
        idle(100);
        home.findViewById(R.id.textvTimeLine).performClick();
        idle(500);
        assertEquals(0, timeline.mListView.getFirstVisiblePosition());
        assertEquals(version, timeline.mVersionCode); // what 32 hands back the version, not the row
    }

    /** A moment of several events expands into its grid; a cell opens the viewer, the last one the moment pager. */
    @Test
    public void momentExpandsAndOpensItsEvents() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        gallery.photo("b.jpg", "2024:05:01 18:30:00");
        HomeActivity home = home(true);
        runImport();
        TimelineFragment timeline = timeline(home);
        row(timeline, 0).momentImage.performClick();
        idle(1000);
        TimelineItemView row = row(timeline, 0);
        assertEquals(View.VISIBLE, row.eventGrid.getVisibility());
        assertEquals(3, row.eventGrid.getAdapter().getCount()); // two events and "more"

        row.eventGrid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(AllEventFullViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(moment(timeline, 0).getFirstEvent(), viewer.getParcelableExtra("ExtraStartParam_MemEvent"));
        row.eventGrid.performItemClick(null, 2, 2);
        Intent pager = shadowOf(app).getNextStartedActivity();
        assertEquals(PaginateMomentEventsListActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(moment(timeline, 0).mStartTime, pager.getIntExtra("moment_startTime", -1));
    }

    /** A caption typed into a row is kept for its moment and shown again. */
    @Test
    public void captionEditIsKeptForTheMoment() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        HomeActivity home = home(true);
        runImport();
        TimelineFragment timeline = timeline(home);
        TextView caption = row(timeline, 0).captionEdit;
        caption.requestFocus();
        assertTrue(timeline.isSliderPending()); // rows hold still while the caption is edited
        caption.setText("Picnic");
        caption.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);

        assertEquals("Picnic", moment(timeline, 0).getCaption());
        assertFalse(timeline.isSliderPending());
        assertEquals("Picnic", row(timeline, 0).captionEdit.getText().toString());
    }

    /** The moment pager opens on the moment asked for, among its neighbours, with that moment's events. */
    @Test
    public void momentPagerShowsTheMomentAmongItsNeighbours() throws Exception {
        List<MemEvent> events = Library.photos(true, day(1), day(1) + 60, day(2), day(3));
        PaginateMomentEventsListActivity activity = started(Robolectric.buildActivity(PaginateMomentEventsListActivity.class,
                new Intent(app, PaginateMomentEventsListActivity.class).putExtra("moment_startTime", day(2))).setup()).get();
        idle(500);

        assertEquals(3, activity.moments.size());
        assertEquals(1, activity.currentIndex);
        assertEquals(day(2), activity.moments.get(1).getMomentStartTime());
        PaginateMomentEventsListFragment page = (PaginateMomentEventsListFragment) activity.getCurrentPage();
        assertEquals(1, page.getEventCount());
        assertEquals(events.get(2), page.getEventAt(0));
    }

    /** The drawer shows the name row, the quota, the upload status and the six menu rows. */
    @Test
    public void drawerShowsAccountQuotaAndUploadStatus() throws Exception {
        gallery.photo("a.jpg", "2024:05:01 10:00:00");
        gallery.photo("b.jpg", "2024:04:01 10:00:00");
        HomeActivity home = home(true);
        runImport();
        home.openDrawer();
        frames(home);
        SideMenu menu = (SideMenu) home.findViewById(R.id.settingMenu);
        assertEquals(app.getString(R.string.sidemenu_uploading_status, 2), text(menu, R.id.uploadLable));
        long used = new File(gallery.dir, "a.jpg").length() + new File(gallery.dir, "b.jpg").length();
        assertTrue(text(menu, R.id.viewprofile).startsWith(DateFormatter.formatSize(used)));
        assertEquals(6, ((android.view.ViewGroup) menu.findViewById(R.id.container)).getChildCount());
    }

    /** Rule: moments are days, newest first; a row holds 12 events; the pager counts offsets from a moment (+1 newer). */
    @Test
    public void momentsGroupByDayAndPage() throws Exception {
        int[] times = new int[14];
        for (int i = 0; i < times.length; i++) times[i] = day(1) + 60 * i;
        Library.photos(true, times);
        Library.photos(true, day(2));
        SLLib.initializeTimeline_paginate(12, 5, 100);

        assertEquals(2, SLLib.getMomentCountForTimeline_paginate(0));
        SPPartialMoment older = SLLib.getMomentForTimeline_paginate(0, 1);
        assertEquals(12, older.getEventSize());
        assertEquals(day(1), older.mStartTime);
        assertEquals(day(1) + 60 * 13, older.getFirstEvent().getTime());
        assertEquals(14, SLLib.getEventCountInMoment_deprecated(day(1)));
        assertEquals(day(2), SLLib.getMomentForGridView_deprecated(day(1), 1).mStartTime);
        assertNull(SLLib.getMomentForGridView_deprecated(day(1), -1));

        final List<Integer> reloads = new ArrayList<Integer>();
        SharepixHandler.getInstance().setPageListener(new SharepixPageListener() {
            @Override
            public void onPageSelected(int room) {
            }

            @Override
            public void onPageDeselected(int room) {
                reloads.add(room);
            }
        });
        SLLib.reserveEventsInMoment_deprecated(day(2), 0, 1, 0, 1);
        Library.photos(true, day(1) + 3600 * 5);
        idle(100);
        assertTrue(reloads.isEmpty()); // another moment changed
        Library.photos(true, day(2) + 60);
        idle(100);
        assertEquals(1, reloads.size());
        assertEquals(0, (int) reloads.get(0)); // own library
    }

    /** Rule: a caption changes only for a held event and a new text (307 gives 0 otherwise); "" removes it. */
    @Test
    public void captionIsValidated() throws Exception {
        MemEvent e = Library.photos(true, day(1)).get(0);
        SLLib.initializeTimeline_paginate(12, 5, 100);
        final List<Integer> versions = new ArrayList<Integer>();
        CoreMessageHandler.getInstance().setTimelineListener(new TimelineListener() {
            public void onTimelineDeleted(int eventId, int version) {
                versions.add(version);
            }

            public void onMomentsChanged(int type, int version, int[] inserted, int[] removed) {
            }

            public void onTimelineConsumed(int type, int version) {
            }

            public void onMediaSaved(String path, boolean succeed) {
            }

            public void onTimelineUpdated(int arg1, int arg2) {
            }

            public void onTimelineRefreshed(int arg1, int arg2) {
            }
        });
        SLLib.updateEventCaption(e.id + 100, "Nobody's");
        SLLib.updateEventCaption(e.id, "Snow");
        SLLib.updateEventCaption(e.id, "Snow");
        idle(100);
        assertEquals(0, (int) versions.get(0));
        assertTrue(versions.get(1) > 0);
        assertEquals(0, (int) versions.get(2));
        assertEquals("Snow", SLLib.getMomentForTimeline_paginate(0, 0).getCaption());
        SLLib.updateEventCaption(e.id, "");
        assertEquals("", SLLib.getMomentForTimeline_paginate(0, 0).getCaption());
    }

    /** Rule: the list's rows change only with the 28 that announces their version, not as the store changes (import). */
    @Test
    public void timelineChangesOnlyWhenAnnounced() throws Exception {
        Library.photos(true, day(1));
        TimelineFragment timeline = timeline(home(true));
        assertEquals(1, timeline.mAdapter.getCount());
        Library.photos(true, day(2));
        assertEquals(1, timeline.mAdapter.getCount()); // 28 not handled yet
        idle(100);
        assertEquals(2, timeline.mAdapter.getCount());
    }

    /** The screens of a test are closed after it, as the system would (they unregister from the app's singletons). */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    // ---- helpers

    private <T extends Activity> ActivityController<T> started(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    /** Noon of the nth of March 2024, local time. */
    private static int day(int n) {
        return DateFormatter.parseExifTime(String.format("2024:03:%02d 12:00:00", n));
    }

    /** Home of a user who has passed the upload guide (and so permitted the import, unless importPermitted is false). */
    private HomeActivity home(boolean importPermitted) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
        AppConfig.getInstance().setImportPermission(importPermitted);
        HomeActivity home = started(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        idle(1000);
        return home;
    }

    private void startImportService() {
        app.startService(new Intent(app, ImportService.class));
    }

    /** Runs the import service the app started, as the system does, and waits until its import thread ends. */
    private void runImport() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(ImportService.class, started).create().startCommand(0, 1);
        awaitImport();
    }

    /** Waits until the import thread, if one runs, ends. */
    private static void awaitImport() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ImportThread".equals(t.getName())) t.join(20000);
        }
        idle(1500);
    }

    private static void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The screen's frames for a second (the drawer slides as they are drawn). */
    private static void frames(HomeActivity home) {
        View root = home.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(screen));
        }
    }

    private static LifeCycleFragment page(ViewPager pager, int position) {
        return (LifeCycleFragment) ((TrunxFragmentPagerAdapter) pager.getAdapter()).findFragment(pager.getId(), position);
    }

    private static TimelineFragment timeline(HomeActivity home) {
        return (TimelineFragment) page((ViewPager) home.findViewById(R.id.homepager), 0);
    }

    private static SPPartialMoment moment(TimelineFragment timeline, int position) {
        return (SPPartialMoment) timeline.mAdapter.getItem(position);
    }

    /** The row view of the list position. */
    private static TimelineItemView row(TimelineFragment timeline, int position) {
        for (int i = 0; i < timeline.mListView.getChildCount(); i++) {
            View v = timeline.mListView.getChildAt(i);
            if (v instanceof TimelineItemView && Integer.valueOf(position).equals(v.getTag())) return (TimelineItemView) v;
        }
        throw new AssertionError("row " + position + " is not shown");
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap in the middle of the screen, as the touch screen sends it. */
    private static void touch(HomeActivity home) {
        View root = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, root.getWidth() / 2f, root.getHeight() / 2f, 0);
            home.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(100);
    }
}
