/*
 * Checks what the app does on events from outside any screen: GCM pushes arriving as ordered
 * broadcasts, a fired alarm, connectivity and screen broadcasts, and results the native core
 * reports through SLLib's static notify calls. The outcomes it reads are posted notifications,
 * started activities, shown dialogs, state on the shadowed server, and the calls a Recorder
 * collects on the core's listeners. Each test boots a device (directly or through signIn()) and
 * sets app before any helper runs, because push(), inFront(), notifications() and network() all
 * read it. Time passes through idle(ms), which steps the paused main looper in 50 ms slices, while
 * push() also waits in real time for the GCM service to stop itself.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CleanupListener;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.StateObserver;
import net.bradetec.core.TimelineListener;
import net.bradetec.eventbus.MomentListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.gcm.ClearNotificatonService;
import net.bradetec.gcm.GcmIntentService;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.SealionLink;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPRoom;
import net.bradetec.model.ServerMessage;
import net.bradetec.model.TrunxAccount;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Library;
import net.bradetec.start.Recorder;
import net.bradetec.start.ShadowGooglePlayServicesUtil;
import net.bradetec.ui.sharepix.SharepixTimelineActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push messages, the reminder, network state, analytics, result dispatch and image loading. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class BackgroundJobsTest {
    /**
     * Set by each test before it uses a helper, since most helpers look up system services through
     * it.
     */
    private Application app;
    /**
     * The account that signIn() or the test loop created; its uid keys lookups on the shadowed
     * server.
     */
    private TrunxAccount user;
    /**
     * A fresh Recorder for each test instance; its calls list holds one string per recorded
     * listener call, in call order.
     */
    private final Recorder recorder = new Recorder();

    @After
    public void noPushToken() {
        // The registration id is static, so a token left by one test would show up in the next.
        GoogleCloudMessaging.setRegistrationId(null);
    }

    /** Home registers the device for pushes; the server keeps GCM's token for the signed-in account. */
    @Test
    public void homeRegistersThePushToken() throws Exception {
        signIn();
        // Set before home(), so the shadow's flag is already in place when Home starts registering
        // for pushes.
        ShadowGooglePlayServicesUtil.installed = true;
        GoogleCloudMessaging.setRegistrationId("gcm-token-1");
        home();
        // Polls up to 100 times, and each idle(50) runs two 50 ms slices, so the wait is at most
        // 10 s of looper time; it stops early once the server holds a token.
        for (int i = 0; i < 100 && SealionLink.pushToken(user.uid).isEmpty(); i++) {
            idle(50);
        }
        assertEquals("gcm-token-1", SealionLink.pushToken(user.uid));
        // The app keeps the same token locally as well as on the server.
        assertEquals("gcm-token-1", AppConfig.getInstance().getRegistrationId(app));
    }

    /** A push that arrives while the app is in front goes to the open screen (a closed album ends), no notification. */
    @Test
    public void pushInTheForegroundReachesTheOpenScreen() throws Exception {
        signIn();
        SLLib.createRoom("Beach");
        idle(100);
        // The album just created is the only one, so index 0 reaches it; its local and server ids
        // are both passed to the timeline.
        SPRoom album = SLLib.getRoom(0);
        SharepixTimelineActivity screen = Robolectric.buildActivity(SharepixTimelineActivity.class, new Intent()
                .putExtra("arg_room_id", album.getId()).putExtra("arg_room_server_id", album.getServerId())).setup().get();
        idle(500);

        // Data comes in key/value pairs; the room value is the album's server id as text, which
        // ties the close push to the open screen.
        push("lk", "push_msg_close_room", "room", String.valueOf(album.getServerId()));

        assertTrue(screen.isFinishing());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    /** In the background pushes add up in one notification; opening it after an album push shows Home's albums. */
    @Test
    public void pushesInTheBackgroundNotifyAndOpenTheAlbums() throws Exception {
        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(500);
        // Pausing and stopping Home and marking the process cached together make the app treat the
        // next pushes as arriving in the background.
        home.pause().stop();
        inFront(false);

        push("lk", "quota_almost_up");
        // The quota push has no action of its own, so opening it just brings Home up as it was.
        assertNull(shadowOf(shown().contentIntent).getSavedIntent().getAction()); // a quota push opens Home as it is
        push("lk", "push_msg_shared_pix_one_param", "la0", "Ben", "room", "7");
        Notification shown = shown();
        // The second push updates the same notification: its number counts both messages, and the
        // text puts the newer one first, joined by a newline.
        assertEquals(2, shown.number);
        assertEquals(app.getString(R.string.push_msg_shared_pix_one_param, "Ben") + "\n"
                + app.getString(R.string.push_msg_quota_almost_up), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        inFront(true);
        // The notification's own saved intent is delivered to the restarted Home through
        // newIntent, as a tap on it would be, after the process is marked in front again.
        home.restart().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume();
        idle(500);
        assertTrue(home.get().getSupportFragmentManager().findFragmentByTag("tag_sharedpix").isAdded());
        // Opening the albums this way also removes the notification.
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    /** Rule: swiping the notification away empties its list, so the next push starts a new one. */
    @Test
    public void dismissedNotificationStartsAfresh() throws Exception {
        app = Device.boot();
        inFront(false);
        push("lk", "quota_almost_up");
        Intent dismissed = shadowOf(shown().deleteIntent).getSavedIntent();
        // Running the service with the notification's delete intent stands for the system's call
        // when the user swipes it away.
        Robolectric.buildService(ClearNotificatonService.class, dismissed).create().startCommand(0, 1);

        push("lk", "push_msg_close_room");
        // After clearing, the count starts again at 1 and the text holds only the new message.
        assertEquals(1, shown().number);
        assertEquals(app.getString(R.string.push_msg_close_room), shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A new account gets the reminder a week later; it opens the app and sets the next one. */
    @Test
    public void newAccountIsRemindedAWeekLater() {
        app = Device.boot();
        JoinFromBranchActivity join = Robolectric.buildActivity(JoinFromBranchActivity.class).setup().get();
        ((TextView) join.findViewById(R.id.user_input_email)).setText("kim@example.com");
        ((TextView) join.findViewById(R.id.user_input_password)).setText("secret12");
        join.findViewById(R.id.join_via_email).performClick();
        idle(100);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm leaves the alarm queued; fireAlarm below then runs it.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // Seven days is 604800000 ms; the one-minute delta absorbs time that passed during
        // registration.
        assertEquals(System.currentTimeMillis() + 604800000L, reminder.getTriggerAtMs(), 60000);
        alarms.fireAlarm(reminder);
        idle(100);

        // The reminder posts its own notification, and at this point it is the only active one.
        Notification shown = notifications().getActiveNotifications()[0].getNotification();
        assertEquals(app.getString(R.string.notification_first), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("remote_notification", open.getStringExtra("source"));
        // After the first reminder fires, another alarm is queued.
        assertNotNull(alarms.peekNextScheduledAlarm()); // the second reminder
    }

    /** Home tells the native side when the network changes and when the screen goes off and on; uploads hold them. */
    @Test
    public void networkAndScreenStateReachTheNativeSide() throws Exception {
        signIn();
        home();
        MemEvent photo = Library.photos(true, 1700000000).get(0);
        // A null active network reports as no network; the upload run below finds nothing to send.
        network(null);
        assertEquals(SLLib.NS_NO_NETWORK, SealionLink.networkState());
        ShadowSLLib.uploadLibrary().join();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals(SLLib.NS_3G, SealionLink.networkState());
        // On mobile data the photo stays unsent.
        ShadowSLLib.uploadLibrary().join(); // Wi-Fi only is on
        assertFalse(photo.isInServer());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals(SLLib.NS_WIFI, SealionLink.networkState());
        ShadowSLLib.uploadLibrary().join();
        // Only once on Wi-Fi does the same upload pass send the photo.
        assertTrue(photo.isInServer());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        // Screen off makes the link report disconnected, and screen on reports it connected again.
        assertFalse(SealionLink.connected());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        assertTrue(SealionLink.connected());
    }

    /** The start measures the install for attribution, except on the debug channel, which also drops server messages. */
    @Test
    public void debugChannelTurnsAnalyticsAndServerMessagesOff() {
        signIn();
        // On the default channel the splash creates its tracker.
        assertNotNull(Robolectric.buildActivity(SplashActivity.class).setup().get().mobileAppTracker);

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("TrunxChannelId", "debug");
        // The channel is read from the package's metadata, so AppConfig must be initialised again
        // to pick up the change before the next splash.
        AppConfig.getInstance().init(app);
        assertNull(Robolectric.buildActivity(SplashActivity.class).setup().get().mobileAppTracker);
        SLLib.notifyServerMessagesArrived(new ServerMessage[] {
                ServerMessage.createInstance(ServerMessage.ACTION_ENFORCE_READING, "Please read", "")});
        idle(100);
        // On the debug channel a server message never reaches the store.
        assertNull(MomentStore.getInstance().peekMessage());
    }

    /** A failed automatic sign-in (wrong password: core 21; expired social sign-in: 26) signs out to the tutorial. */
    @Test
    public void failedAutoSignInSignsOut() {
        app = Device.boot();
        // Runs the same flow once per failure code; the failure signs out, so each round signs in
        // again first.
        for (int what : new int[] {21, 26}) {
            user = Accounts.signIn("kim@example.com", "secret12");
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            idle(500);
            if (what == 21) {
                SLLib.notifyAutoLoginFailedDueToWrongPassword();
            } else {
                SLLib.notifyOnAutoLoginFailedDueToSnsTokenExpiration();
            }
            idle(100);
            assertTrue(home.get().isFinishing());
            assertTrue(AccountManager.getInstance().isAccountEmpty());
            Intent tutorial = lastStarted();
            assertEquals(TrunxTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
            int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // no way back to Home
            // Both flags must be set on the tutorial intent; masking with their union checks that,
            // whatever other flags the intent carries.
            assertEquals(cleared, tutorial.getFlags() & cleared);
            // Tearing Home down before the next round keeps its listeners from seeing the second
            // failure.
            home.pause().stop().destroy();
        }
    }

    /** Server messages (core 201) show one after another on the screen in front; OK opens a message's link. */
    @Test
    public void serverMessagesShowOneAfterAnother() {
        signIn();
        HomeActivity home = home();
        SLLib.notifyServerMessagesArrived(new ServerMessage[] {
                ServerMessage.createInstance(ServerMessage.ACTION_ENFORCE_READING, "Please read", ""),
                ServerMessage.createInstance(ServerMessage.ACTION_UPGRADE_NEXT_TIME, "A new version", "https://example.com/app")});
        idle(100);

        // Only the first message shows at first; confirming it brings up the next as the latest
        // dialog.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please read", shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version", shadowOf(second).getMessage().toString());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming the upgrade message starts an activity whose data is the message's link.
        assertEquals("https://example.com/app", lastStarted().getDataString());
        assertNull(MomentStore.getInstance().peekMessage());
    }

    /** Rules of result dispatch: each core result reaches the listener its code implies, in its order. */
    @Test
    public void eachCoreResultReachesItsListener() {
        Device.boot();
        // The core reports results during boot; draining them before the listeners are attached
        // keeps them out of the recording.
        idle(100); // the start's own results first
        MomentListener store = recorder.listener(MomentListener.class);
        MomentStore.getInstance().addMomentListener(store);
        CoreMessageHandler.getInstance().setTimelineListener(recorder.listener(TimelineListener.class));
        CoreMessageHandler.getInstance().setCleanupListener(recorder.listener(CleanupListener.class));
        CoreMessageHandler.getInstance().addObserver(recorder.listener(StateObserver.class));

        // Each call is followed by its core code; they are sent in this order and run on the main
        // looper during the idle below.
        SLLib.notifyGetInvitationUrlToIncreaseQuota(0, "https://i/1"); // 34
        SLLib.onVerifySubscriptionFromServer(3302, "success"); // 35
        SLLib.notifyOnTimelineSliderScrollToTop(7, 3); // 32: version, index
        SLLib.notifyRemoveUploadedMediaOriginalNamesFinished(new String[] {"a.jpg"}); // 42
        SLLib.notifyAutoLoginFailedDueToWrongPassword(); // 21
        SLLib.notifyOnAutoLoginFailedDueToSnsTokenExpiration(); // 26
        SLLib.notifyServerMessagesArrived(new ServerMessage[0]); // 201
        SLLib.onLinkInvitaionCode("C0DE", 0, ""); // 39
        SLLib.onRequestShareLink("https://s/1", 0); // 309
        idle(100);
        // The store outlives the test, so the recorder must come off it here.
        MomentStore.getInstance().removeMomentListener(store);

        // Expected calls in the order sent: 34, 35, 32, 42, 21, 26, 201, 39, 309; the slider call
        // passes version 7 and index 3, which arrive as [3, 7].
        assertEquals(Arrays.asList("onErrorReported[0, https://i/1]", "onStatusChanged[3302, success]", "onTimelineUpdated[3, 7]",
                "onPathsLoaded[[a.jpg]]", "onRefresh", "onLoadFinished", "update[null, null]", "onMessageReceived[39]",
                "onMessageReceived[309]"), recorder.calls);
    }

    /** An upload tells the open viewer (303), whose "not uploaded" badge goes. */
    @Test
    public void uploadReachesTheOpenViewer() throws Exception {
        signIn();
        AllEventFullViewActivity viewer = ViewerJobsTest.open(Library.photos(true, 1700000000).get(0));
        // Before any upload the viewer shows the not-uploaded badge for the photo.
        assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.uploadStatus).getVisibility());

        ShadowSLLib.uploadLibrary().join();
        idle(500);
        // The badge goes once the upload pass has ended and the looper has run.
        assertEquals(android.view.View.GONE, viewer.findViewById(R.id.uploadStatus).getVisibility());
    }

    /** The timeline shows each moment's cover from its event's thumbnail, and keeps it in memory. */
    @Test
    public void timelineShowsTheThumbnailOfEachMoment() throws Exception {
        signIn();
        MemEvent photo = Library.photos(true, 1700000000).get(0);
        HomeActivity home = home();

        ImageView cover = (ImageView) home.findViewById(R.id.moment_image);
        BitmapDrawable shown = (BitmapDrawable) cover.getDrawable();
        // The shown bitmap matches the photo's thumbnail file pixel for pixel.
        assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeFile(photo.getThumbnailPath())));
        // Reference equality shows that the cache hands back the very drawable the cover displays.
        assertTrue(home.getImageCache().getDrawable(photo) == shown);
    }

    // ---- helpers ----

    private void signIn() {
        app = Device.boot();
        user = Accounts.signIn("kim@example.com", "secret12");
        // The preference is written before any screen opens and committed synchronously, so Home
        // finds it already set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // idle(500) runs eleven 50 ms slices so Home's posted startup work completes before the
        // test asserts.
        idle(500);
        return home;
    }

    /**
     * A GCM push as the device delivers it: an ordered broadcast from Google Play services (which holds the permission
     * the receiver asks for) to the app's receiver, which starts GcmIntentService; the system runs it.
     */
    private void push(String... data) throws InterruptedException {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName());
        // Arguments must come in key/value pairs; an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // The grant is made before the broadcast goes out.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(intent, null);
        idle(100);
        // The receiver only starts the service; the test builds and runs it from the intent the
        // receiver queued.
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits in real time, up to 500 sleeps of 10 ms (5 s), until the service has stopped
        // itself.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        idle(100);
    }

    /** What the system tells of the app's process: in front or in the background (the Home key). */
    private void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[] {app.getPackageName()});
        // Foreground importance means the app is in front; cached stands for a process sent to the
        // background.
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole process list, so this one entry is all the app can see.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The screen the app started last. */
    private Intent lastStarted() {
        Intent last = null;
        // Pops the started-activity queue until it is empty and keeps the last intent it popped;
        // null when nothing was started. Later calls therefore see only activities started after
        // this one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push notification. */
    private Notification shown() {
        // Every push updates the notification posted under this tag and id, so tests read the same
        // one each time.
        return shadowOf(notifications()).getNotification("NewMessage", 0);
    }

    private void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        // The state must be set before the broadcast, because receivers read the active network
        // when they get it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    private static void idle(long ms) {
        // Steps the clock in 50 ms slices from 0 through ms inclusive: idle(100) runs three slices
        // (150 ms), and idle(0) still runs one.
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
