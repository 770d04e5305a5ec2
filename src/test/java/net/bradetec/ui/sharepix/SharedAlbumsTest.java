/*
 * Runs the shared-album screens end to end under Robolectric. Each test boots the device, switches
 * accounts with signIn, builds albums either through SLLib or through the home screen, and starts
 * screens with Robolectric.buildActivity, then drives them with clicks, key events and broadcasts.
 * Posted work only runs when idle advances the main looper two seconds, so each assertion that
 * depends on a result comes after an idle call. albumOfAnn and albumOfAnnWithBob build the common
 * starting state, and the tests under the rules heading check that refused operations leave the
 * album as it was.
 */
package net.bradetec.ui.sharepix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.SPRoom;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Player;
import net.bradetec.start.Library;
import net.bradetec.ui.ViewerJobsTest;
import net.bradetec.util.MediaFiles;

/** Shared albums: two accounts of this device share an album kept by the sealion stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharedAlbumsTest {
    /**
     * Times are in seconds. The integer division drops the time of day, so NOW is a UTC midnight:
     * 1700000000 / 86400 = 19675, and 19675 * 86400 = 1699920000. T1 is noon of that day,
     * 1699963200, and T2 is one minute later. Being twelve hours from either midnight keeps both
     * on one date for any offset up to twelve hours. NOW + 5 * DAY still fits in an int.
     */
    private static final int DAY = 86400, NOW = 1700000000 / DAY * DAY, T1 = NOW + DAY / 2, T2 = T1 + 60; // one day in every zone

    @Test
    public void createsAnAlbumFromTwoEventsInTheList() throws Exception {
        Device.boot();
        signIn("ann@example.com");
        // These are the two photos at T1 and T2; the picker further down selects both of them.
        ArrayList<MemEvent> photos = Library.photos(true, T1, T2);
        HomeActivity home = home(new Intent());
        home.onSharePicsButtonClick(null);
        // Idle lets the fragment transaction run, so the list fragment can then be found by its
        // tag.
        idle();
        SharepixRoomListFragment list = (SharepixRoomListFragment) home.getSupportFragmentManager()
                .findFragmentByTag("tag_sharedpix");
        list.getView().findViewById(R.id.addbtn).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.tagname_edit)).setText("Beach");
        // Accepting the name dialog starts the event picker. Robolectric only records that start,
        // so the intent is taken below and built by hand.
        name.findViewById(R.id.accept).performClick();
        idle();

        Intent pick = shadowOf(home).getNextStartedActivity();
        EventsSelectCenterForSharedpixActivity picker = Robolectric.buildActivity(
                EventsSelectCenterForSharedpixActivity.class, pick).setup().get();
        picker.getSelectedEvents().add(photos.get(0));
        picker.getSelectedEvents().add(photos.get(1));
        picker.findViewById(R.id.accept).performClick();
        idle();

        // The room list shows the album made by the name dialog and the picker together.
        assertEquals(1, list.roomAdapter.getCount());
        SPRoom room = (SPRoom) list.roomAdapter.getItem(0);
        assertEquals("Beach", room.getRoomName());
        assertEquals(2, room.getEventCount());
        assertTrue(room.isOwner());
        // A new album gets an eight-character invitation code. wrongOrLockedCodesJoinNothing uses
        // a false code of the same length.
        assertEquals(8, room.getInvitation().length());
    }

    @Test
    public void joinsByInviteLinkAndTheSpinnerCloses() throws Exception {
        Device.boot();
        String code = albumOfAnn().getInvitation();
        signIn("bob@example.com");

        // The join is triggered by the invite intent when home launches, and home() idles before
        // returning, so the spinner has had time to open and close.
        home(invite(code));

        assertEquals(1, SLLib.getRoomCount());
        SPRoom room = SLLib.getRoom(0);
        assertFalse(room.isOwner());
        // Two members: ann, who owns the album, and bob.
        assertEquals(2, room.getMemberCount());
        assertFalse(joinDialog().isShowing());
    }

    @Test
    public void albumTimelineShowsTheMomentAndThePanelTheMembers() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnnWithBob();

        SharepixTimelineActivity screen = open(SharepixTimelineActivity.class, album);
        SharepixTimelineFragment timeline = (SharepixTimelineFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("sharepix_timeline");
        UserPanelFragment panel = (UserPanelFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("sharepix_userpanel");

        assertEquals(1, timeline.momentCount);
        // The single moment holds both of ann's photos.
        assertEquals(2, SLLib.getMomentForTimeline_refactor(album.getId(), timeline.timelineVersion, 0).getEventSize());
        assertTrue(timeline.isOwner);
        // bob is the only entry in members; the owner is not part of that list.
        assertEquals(1, panel.members.size());
        assertEquals("bob", panel.members.get(0).getName());

        // A long press on a picture opens its moment, and lifting the finger opens nothing more.
        while (shadowOf(screen).getNextStartedActivity() != null) { }
        View picture = ((ViewGroup) screen.findViewById(R.id.moment)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While the finger is down, idle advances the clock two seconds, well past the long-press
        // timeout, so the long press fires before the release.
        idle();
        picture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals(SharepixMomentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Null shows that the ACTION_UP started no second activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void ownerKicksOutLocksAndDeletesTheAlbum() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnnWithBob();
        SharepixTimelineActivity screen = open(SharepixTimelineActivity.class, album);
        UserPanelFragment panel = (UserPanelFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("sharepix_userpanel");

        // Remove mode is switched on first. The item click on position 0 then picks bob, and yes
        // confirms the kick.
        panel.removeFriendView.performClick();
        panel.getView().<android.widget.GridView>findViewById(R.id.friendList).performItemClick(null, 0, 0);
        yes();
        assertEquals(0, panel.members.size());
        // The kick dialog may never have been made, so null counts as closed.
        assertFalse(panel.kickDialog != null && panel.kickDialog.isShowing());

        panel.lockView.performClick();
        yes();
        assertEquals(screen.getString(R.string.sharepix_room_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(SPRoom.SPRS_LOCKED, SLLib.getRoom(0).getRoomStatus());

        // Leaving as the owner, once confirmed, deletes the album. That is why the screen finishes
        // and no room is left.
        screen.logoutNone();
        yes();
        assertTrue(screen.isFinishing());
        assertEquals(0, SLLib.getRoomCount());
    }

    @Test
    public void aMemberAddsAnEventAndLeaves() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        signIn("bob@example.com");
        SLLib.joinRoom(album.getInvitation());
        // bob's photo lies two days after ann's, so it opens a second moment in the timeline.
        MemEvent mine = Library.photos(true, NOW + 2 * DAY).get(0);

        Intent pick = new Intent().putExtra("sharedpix_room_id", album.getId());
        EventsSelectCenterForSharedpixActivity picker = Robolectric.buildActivity(
                EventsSelectCenterForSharedpixActivity.class, pick).setup().get();
        idle();
        picker.getSelectedEvents().add(mine);
        picker.findViewById(R.id.accept).performClick();
        idle();
        // 3 counts ann's two photos plus bob's one.
        assertEquals(3, SLLib.getRoom(0).getEventCount());

        SharepixTimelineActivity screen = open(SharepixTimelineActivity.class, album);
        assertEquals(2, ((SharepixTimelineFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("sharepix_timeline")).momentCount);
        // bob leaves: his room count drops to 0, while ann's view afterwards shows him gone and
        // his event still there.
        screen.logoutNone();
        yes();
        assertTrue(screen.isFinishing());
        assertEquals(0, SLLib.getRoomCount());
        signIn("ann@example.com");
        assertEquals(1, SLLib.getRoom(0).getMemberCount());
        assertEquals(3, SLLib.getRoom(0).getEventCount());
    }

    @Test
    public void pickerPreselectsMyEventsAndRemovesTheUnselected() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        Intent intent = new Intent().putExtra("sharedpix_room_id", album.getId());
        EventsSelectCenterForSharedpixActivity picker = Robolectric.buildActivity(
                EventsSelectCenterForSharedpixActivity.class, intent).setup().get();
        idle();
        // Opened for an existing album, the picker starts with ann's two events already selected.
        assertEquals(2, picker.getSelectedEvents().size());

        // Unselecting one event and accepting takes it out of the album, leaving one event.
        picker.getSelectedEvents().removeAndGetKeys(picker.getSelectedEventList().get(0));
        picker.findViewById(R.id.accept).performClick();
        idle();
        assertEquals(1, SLLib.getRoom(0).getEventCount());
    }

    @Test
    public void momentGridImportsAnAlbumEventIntoMyTimeline() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        ArrayList<MemEvent> fromBobsPhone = Library.photos(false, NOW + 5 * DAY);
        signIn("bob@example.com");
        SLLib.joinRoom(album.getInvitation());
        // bob adds an event of his own, so the album holds an event that ann does not have.
        SLLib.addEventsIntoRoom(album.getId(), fromBobsPhone);
        signIn("ann@example.com");
        SLLib.getTotalStat();
        // The stats request posts its answer, and idle lets MomentStore take it before the count
        // is read.
        idle();
        int before = MomentStore.getInstance().getTotalStat().getImage();

        Intent intent = new Intent().putExtra("sharepix_room_id", album.getId())
                .putExtra("sharepix_moment_key", fromBobsPhone.get(0).getTime());
        SharepixMomentActivity grid = Robolectric.buildActivity(SharepixMomentActivity.class, intent).setup().get();
        idle();
        assertEquals(2, grid.moments.size());
        grid.getSelectedEvents().add(fromBobsPhone.get(0));
        grid.showShareMenu();
        idle();
        // The menu item is found by its text, since it has no id to look up.
        clickText(grid.getWindow().getDecorView(), grid.getString(R.string.sharepix_import_to_my_trunx_account));
        SLLib.getTotalStat();
        // The stats are asked for again after the import, so the count reflects it.
        idle();

        assertEquals(before + 1, MomentStore.getInstance().getTotalStat().getImage());
    }

    @Test
    public void viewerPagesTheAlbumAndTheOwnerDeletesFromIt() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        // Index 0 of the T1 moment is the event the viewer opens on; its time and hash go into the
        // intent.
        MemEvent first = SLLib.getEventInMoment(album.getId(), T1, 0);
        Intent intent = new Intent().putExtra("extra_roomid", album.getId()).putExtra("is_owner", true)
                .putExtra("extra_time", first.getTime()).putExtra("extra_hash", first.getHash());
        SharepixFullViewActivity viewer = Robolectric.buildActivity(SharepixFullViewActivity.class, intent).setup().get();
        idle();
        assertEquals(2, viewer.items.size());
        // the album server holds the photo, which ann never uploaded: no upload badge
        assertEquals(android.view.View.GONE, viewer.currentFragment().getView().findViewById(R.id.uploadStatus).getVisibility());

        // This opens the share menu, where an owner is offered removal.
        viewer.trackShareMoreClick();
        clickText(viewer.getWindow().getDecorView(), "Remove from this album");
        idle();
        // The removal shows both in the viewer's list and in the album's event count.
        assertEquals(1, viewer.items.size());
        assertEquals(1, SLLib.getRoom(0).getEventCount());
    }

    /** In the album viewer, Back that closes a panel stops an echo photo's voice; a tap on it plays it again. */
    @Test
    public void viewerPlaysTheVoiceAgainAfterBackClosesAPanel() throws Exception {
        Device.boot();
        // Player.install comes before the viewer is built, so the viewer's voice playback goes
        // through it.
        Player.install();
        signIn("ann@example.com");
        ArrayList<MemEvent> events = ViewerJobsTest.echoBurst();
        SLLib.createRoom("Beach");
        SPRoom album = SLLib.getRoom(0);
        SLLib.addEventsIntoRoom(album.getId(), events);
        idle();
        Intent intent = new Intent().putExtra("extra_roomid", album.getId()).putExtra("is_owner", true)
                .putExtra("extra_time", events.get(1).getTime()).putExtra("extra_hash", events.get(1).getHash());
        SharepixFullViewActivity viewer = Robolectric.buildActivity(SharepixFullViewActivity.class, intent).setup().get();
        idle();
        View voice = viewer.findViewById(R.id.audio_control);
        voice.performClick();
        // At 300 ms into a voice of 1 s, playback is still running when the panel opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the voice is 1 s long
        viewer.trackShareMoreClick();
        // true means Back was consumed, here by closing the panel that trackShareMoreClick opened.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        voice.performClick();
        // The second tap must start playback again, so the check below reads the state after this
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, viewer.audioState); // playing
    }

    /** The album server holds what was shared: a member gets the photo and the video gone from the sharer's phone. */
    @Test
    public void viewerFetchesFromTheAlbumWhatTheSharerNoLongerHas() throws Exception {
        Device.boot();
        signIn("ann@example.com");
        ArrayList<MemEvent> shared = Library.photos(true, NOW + DAY, NOW + DAY + 60); // not the files other tests' viewers follow
        // fileType 4 together with an mp4 mime makes the second shared event a video.
        shared.get(1).getMajorMedia().fileType = 4; // a video
        shared.get(1).getMajorMedia().mime = "video/mp4";
        SLLib.createRoom("Beach");
        SPRoom album = SLLib.getRoom(0);
        SLLib.addEventsIntoRoom(album.getId(), shared);
        // The local files are deleted after sharing, so the album server is the only place that
        // still holds them.
        for (MemEvent e : shared) new java.io.File(e.getMajorMedia().originName).delete();
        // The first event is also removed from ann's library, leaving the album as its only
        // source.
        SLLib.removeEvent(shared.get(0));
        signIn("bob@example.com");
        SLLib.joinRoom(album.getInvitation());

        // The viewer opens on the video, the newer of the two, so the photo sits next to it at
        // items index 1.
        Intent intent = new Intent().putExtra("extra_roomid", album.getId()).putExtra("extra_time", NOW + DAY + 60)
                .putExtra("extra_hash", shared.get(1).getHash());
        SharepixFullViewActivity viewer = Robolectric.buildActivity(SharepixFullViewActivity.class, intent).setup().get();
        // idleUntil keeps running the looper until the check passes, since the downloads happen on
        // other threads.
        ViewerJobsTest.idleUntil(() -> MediaFiles.isViewable(viewer.items.get(1).getEvent())); // downloads take real time
        assertTrue(MediaFiles.isViewable(viewer.items.get(1).getEvent())); // the photo beside it, fetched ahead
        viewer.currentFragment().requestDownload(); // the video, as its icon asks when no stream plays
        ViewerJobsTest.idleUntil(() -> MediaFiles.hasVideoFile(viewer.getCurrentEvent()));
        assertTrue(MediaFiles.hasVideoFile(viewer.getCurrentEvent()));
    }

    @Test
    public void kickOutPushClosesTheOpenAlbum() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        SharepixTimelineActivity screen = open(SharepixTimelineActivity.class, album);

        screen.sendBroadcast(new Intent("action_receive_gcm_message").setPackage(screen.getPackageName())
                .putExtra("gcm_mes_type", "push_msg_kickout").putExtra("room", String.valueOf(album.getServerId())));
        idle();

        assertTrue(screen.isFinishing());
    }

    // ---- rules ----

    @Test
    public void wrongOrLockedCodesJoinNothing() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        SLLib.lockRoom(album.getId());
        signIn("bob@example.com");

        // NOSUCH01 is a code of eight characters, like a real one, so it differs only in content.
        home(invite("NOSUCH01"));
        // The spinner closes after a failed join as well.
        assertFalse(joinDialog().isShowing());
        // Using the real code of the locked album joins nothing either.
        SLLib.joinRoom(album.getInvitation());
        idle();

        assertEquals(0, SLLib.getRoomCount());
    }

    @Test
    public void onlyTheOwnerLocksAndKicksOut() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        signIn("cid@example.com");
        SLLib.joinRoom(album.getInvitation());
        signIn("bob@example.com");
        SLLib.joinRoom(album.getInvitation());
        // The screen is opened as bob, who is a member but not the owner.
        SharepixTimelineActivity screen = open(SharepixTimelineActivity.class, album);
        UserPanelFragment panel = (UserPanelFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("sharepix_userpanel");

        // The lock confirmation is called directly, since a non-owner has no options panel to
        // click, as the GONE check below shows.
        panel.confirmLockRoom();
        yes();
        assertEquals(screen.getString(R.string.sharepix_err_room_lock_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, panel.getView().findViewById(R.id.options).getVisibility());
        panel.kickedMemberId = panel.members.get(0).getId(); // cid; ann is shown apart, as owner
        // The kick is sent straight through SLLib, because the panel gives a non-owner no way to
        // start it.
        SLLib.kickoutMember(album.getId(), panel.kickedMemberId);
        idle();
        assertEquals(screen.getString(R.string.sharepix_kickout_member_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(SPRoom.SPRS_NORMAL, SLLib.getRoom(0).getRoomStatus());
        // Both refusals left the album as it was: still unlocked, and ann, cid and bob are all
        // still members.
        assertEquals(3, SLLib.getRoom(0).getMemberCount());
    }

    @Test
    public void statusWrappersCopyOnlyWhatIsThere() throws Exception {
        Device.boot();
        SPRoom album = albumOfAnn();
        MemEvent newest = SLLib.getEventInMoment(album.getId(), T1, 0);
        SPPartialMoment moment = new SPPartialMoment();
        MemEvent event = new MemEvent();

        // A call that finds its target returns 2 and fills in the passed object; with index 1 the
        // same calls return 0.
        assertEquals(2, SLLib.getMomentForGridView(album.getId(), T1, 0, moment));
        assertEquals(T1, moment.mStartTime);
        assertEquals(0, SLLib.getMomentForGridView(album.getId(), T1, 1, new SPPartialMoment()));
        assertEquals(2, SLLib.getEvent(album.getId(), newest.getTime(), newest.getHash(), -1, event));
        assertEquals(T1, event.getTime());
        assertEquals(0, SLLib.getEvent(album.getId(), newest.getTime(), newest.getHash(), 1, new MemEvent()));
    }

    // ---- helpers ----

    /** ann's album with bob joined by its code; ann signed in again. */
    private static SPRoom albumOfAnnWithBob() throws IOException {
        SPRoom album = albumOfAnn();
        signIn("bob@example.com");
        SLLib.joinRoom(album.getInvitation());
        signIn("ann@example.com");
        return album;
    }

    /** ann's album "Beach" with two photos of one day, created and filled through SLLib; ann stays signed in. */
    private static SPRoom albumOfAnn() throws IOException {
        signIn("ann@example.com");
        ArrayList<MemEvent> photos = Library.photos(true, T1, T2);
        SLLib.createRoom("Beach");
        // getRoom(0) is taken as the new album, since the signed-in account has no other room at
        // this point.
        SLLib.addEventsIntoRoom(SLLib.getRoom(0).getId(), photos);
        // The added events are posted, so the room is read back only after idle.
        idle();
        return SLLib.getRoom(0);
    }

    private static void signIn(String email) {
        // Every account uses the same password.
        Accounts.signIn(email, "secret12");
    }

    /** Home, past its one-time upload guide. */
    private static HomeActivity home(Intent intent) {
        // The flag is written before the activity is built, so onCreate sees it. commit() writes
        // it at once.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    private static Intent invite(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("trunx://invite?c=" + code));
    }

    private static <T extends Activity> T open(Class<T> cls, SPRoom album) {
        // The screens opened this way take both the local room id and the server id.
        Intent intent = new Intent().putExtra("arg_room_id", album.getId()).putExtra("arg_room_server_id", album.getServerId());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static ProgressDialog joinDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The first ProgressDialog among the dialogs shown is taken to be the join spinner.
            if (d instanceof ProgressDialog) return (ProgressDialog) d;
        }
        // Failing with a message here means a missing spinner fails the test rather than causing a
        // null dereference.
        throw new AssertionError("no join spinner was shown");
    }

    private static void clickText(android.view.View v, String text) {
        // The walk is depth first. A matching TextView is clicked through its nearest ancestor
        // that has a click listener, and the search goes on after a click, so every matching text
        // is clicked.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /** Confirms the dialog in front. */
    private static void yes() {
        // This assumes the newest dialog has a view with the id yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
    }

    private static void idle() {
        // Advancing the looper two seconds runs everything posted or delayed within that window,
        // which covers long presses and short timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
