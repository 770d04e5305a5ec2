/*
 * Robolectric tests that drive the app's real profile, avatar, password, subscription, invitation
 * and Home screens, then check what the stores, settings and account stubs hold afterwards. Each
 * test signs in first, opens screens through open, and advances the paused main looper with idle
 * so posted and delayed work runs at known times. State shared between tests is the static opened
 * list, the test purchase in IabHelper, the Play-services flag and the sealion.free.quota system
 * property. The @After method resets each of these, so no test depends on another's order.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.billing.ExceedQuotaFragment;
import net.bradetec.billing.IabHelper;
import net.bradetec.billing.Purchase;
import net.bradetec.billing.TrunxInviteUserActivity;
import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Library;
import net.bradetec.start.ShadowGooglePlayServicesUtil;

/** Profile, avatar, password, subscription, invitations, quota warnings; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class ProfileJobsTest {
    /**
     * 2^30 = 1073741824 bytes; the invitation tests expect 4 * GB = 4294967296 after one redeemed
     * code.
     */
    private static final long GB = 1L << 30;
    /**
     * Static, so it lives across tests; open adds every controller it builds, and clear empties
     * the list once they are destroyed.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Closes the screens a test opened (their listeners on the app's stores go with them) and clears the settings. */
    @After
    public void clear() {
        for (ActivityController<?> c : opened) {
            // Walks each activity through the rest of its lifecycle in order (pause, stop,
            // destroy) rather than leaving it resumed.
            c.pause().stop().destroy();
        }
        opened.clear();
        // Returns the billing stub, the Play-services flag and the free-quota override to their
        // defaults for the next test.
        IabHelper.setTestPurchase(null);
        ShadowGooglePlayServicesUtil.installed = false;
        System.clearProperty("sealion.free.quota");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        // setup runs the activity through create, start and resume and makes it visible, so views
        // can be clicked right away.
        return c.setup().get();
    }

    private static String signIn(String email) {
        // Every account in these tests uses the password secret1, which the password test depends
        // on when it signs in again.
        Device.boot();
        return Accounts.signIn(email, "secret1").uid;
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs each task due by then;
        // idle(0) runs only tasks already due, and idle(2000) would also fire a task posted 2 s
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of that type in the tree. */
    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the loop without
        // being cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // Depth-first in child order; the first match found is returned at once, and null
            // means no view of that type exists anywhere below v.
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a shown text of the screen contains this. */
    private static boolean shows(View v, String part) {
        // isShown is false if the view or any ancestor is hidden, so text in an invisible layout
        // does not count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), part)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the invite screen as an invitation link does (Home hands the code over) and returns its dialog title. */
    private static String redeem(String code) {
        // The extra key RedeemInvitationCode is the same one the invite screen's link text is
        // checked for in invitationCodeIsRedeemedByAnotherAccount.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), TrunxInviteUserActivity.class).putExtra("RedeemInvitationCode", code);
        open(TrunxInviteUserActivity.class, link);
        idle(0);
        // null when no dialog was opened or the latest one is already dismissed.
        return dialogTitle();
    }

    /** The title of the newest quota overlay on Home. */
    private static String overlayTitle(HomeActivity home) {
        String title = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The loop does not stop at a match, so the last ExceedQuotaFragment in the manager's
            // list supplies the title; null if there is none.
            if (f instanceof ExceedQuotaFragment) {
                title = ((TextView) f.getView().findViewById(R.id.over_limit_overlay_title)).getText().toString();
            }
        }
        return title;
    }

    private static HomeActivity home() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_upload_message_page_showed", true).commit();
        HomeActivity home = open(HomeActivity.class, null);
        // Home is inspected only after 3 s of main-looper time have run.
        idle(3000);
        return home;
    }

    private static TrunxProfileActivity profile() {
        TrunxProfileActivity p = open(TrunxProfileActivity.class, null);
        idle(500);
        return p;
    }

    private static TrunxQuotaInfo quota() {
        SLLib.refreshUserQuota();
        // Runs the posted refresh result before MomentStore is read; without it the store would
        // still hold the previous figures.
        idle(0);
        return MomentStore.getInstance().getQuotaInfo();
    }

    private static String dialogTitle() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cast assumes every dialog shown in these tests is an AlertDialog.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : null;
    }

    private static Purchase purchase(String uid, String token) throws Exception {
        // The developerPayload is the signed-in uid and purchaseToken the given token; the
        // signature argument is null.
        return new Purchase("subs", "{\"orderId\":\"GPA.1\",\"packageName\":\"net.bradetec\",\"productId\":\"trunx_unlimited\","
                + "\"developerPayload\":\"" + uid + "\",\"purchaseToken\":\"" + token + "\"}", null);
    }

    /** Name, e-mail, memory count and quota; the name is changed on the server; the used quota toggles to percent. */
    @Test
    public void profileShowsTheAccountAndRenamesIt() throws Exception {
        signIn("ann@example.com");
        Library.photos(true, 1000000, 2000000);
        // The screen is expected to count 3 memories from these Library entries plus the event
        // added below.
        MemEvent echo = Library.photos(false, 3000000).get(0);
        echo.medias.add(Library.media(echo.getThumbnailPath(), 4, 3000000, "audio/mp4"));
        echo.medias.get(2).fileType = 3; // its voice
        SLLib.addNewEvent(echo);
        TrunxProfileActivity p = profile();
        assertEquals("ann", text(p, R.id.nick_name));
        assertEquals("ann@example.com", text(p, R.id.email));
        assertEquals("3", text(p, R.id.memories_count));
        // The default free quota shows as 2 GB.
        assertEquals("2 GB", text(p, R.id.quota_total));

        p.findViewById(R.id.edit).performClick();
        EditText rename = p.findViewById(R.id.rename);
        rename.setText("Ann Lee");
        rename.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
        // The new name must reach both the screen and the account held by SLLib.
        assertEquals("Ann Lee", text(p, R.id.nick_name));
        assertEquals("Ann Lee", SLLib.getCurrentAccount().realName);

        p.findViewById(R.id.quota_used_container).performClick();
        // A tap switches the used figure to a percentage; a few photos against 2 GB round to
        // "<1%".
        assertEquals("<1%", text(p, R.id.quota_used));
    }

    /** Avatar from one's photos, cropped in the circle, uploaded; the server hands the same file back. */
    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        signIn("ann@example.com");
        ViewerJobsTest.screenSides();
        Library.photos(true, 1000000);
        TrunxProfileActivity p = profile();
        p.findViewById(R.id.avatar).performClick();
        // findViewById(1) finds the menu entry by the numeric id 1 inside topContainer.
        p.findViewById(R.id.topContainer).findViewById(1).performClick(); // "Choose from existing photos"
        Intent pick = shadowOf(p).getNextStartedActivity();
        PickAvatarActivity picker = open(PickAvatarActivity.class, pick);
        idle(1000);
        View grid = picker.findViewById(R.id.main_content);
        View cell = first(grid, MdEventItem.class);
        cell.performClick();
        // Consumes the crop request the picker started, so its intent can open the cropper
        // directly.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        AvatarCropActivity cropper = open(AvatarCropActivity.class, crop.intent);
        cropper.findViewById(R.id.accept).performClick();
        idle(0);

        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File avatar = new File(AppConfig.avatarPath);
        long size = avatar.length();
        Bitmap saved = BitmapFactory.decodeFile(avatar.getPath());
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2); // the photo is rgb(64, 66, 128)
        // Each checked channel may differ by less than 24 from the photo's colour, allowing for
        // scaling and compression; green is not checked.
        assertTrue(Math.abs(Color.red(centre) - 64) < 24 && Math.abs(Color.blue(centre) - 128) < 24);
        assertFalse(AppConfig.getInstance().isUploadAvatarResult()); // uploaded: no retry pending
        // Deleting and downloading again must give back a file of exactly the saved length, which
        // shows the server holds the uploaded file.
        assertTrue(avatar.delete());
        SLLib.downloadAvatar(AppConfig.avatarPath);
        assertEquals(size, avatar.length());
    }

    /** A wrong old password is refused, the right one changes it; only the new one signs in then. */
    @Test
    public void passwordChangeNeedsTheOldPassword() {
        signIn("ann@example.com");
        ModifyPassword m = open(ModifyPassword.class, null);
        ((EditText) m.findViewById(R.id.oldpassword)).setText("wrong1");
        ((EditText) m.findViewById(R.id.newpassword)).setText("secret2");
        m.findViewById(R.id.confirm).performClick();
        idle(0);
        // The wrong old password must yield the failure toast, and the next attempt then succeeds
        // with secret1.
        assertEquals(m.getString(R.string.options_menu_profile_modify_password_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) m.findViewById(R.id.oldpassword)).setText("secret1");
        m.findViewById(R.id.confirm).performClick();
        idle(0);
        assertEquals(m.getString(R.string.options_menu_profile_modify_password_succeeded), ShadowToast.getTextOfLatestToast());

        SLLib.logout();
        // An empty uid is what a refused sign-in returns here.
        assertEquals("", Accounts.signIn("ann@example.com", "secret1").uid);
        assertFalse(Accounts.signIn("ann@example.com", "secret2").uid.isEmpty());
    }

    /** With nothing bought the purchase flow ends unpaid; a purchase Play holds is verified and unlocks Unlimited. */
    @Test
    public void subscriptionIsUnlimitedOnlyOnceBought() throws Exception {
        String uid = signIn("ann@example.com");
        ShadowGooglePlayServicesUtil.installed = true;
        TrunxProfileActivity p = profile();
        p.findViewById(R.id.upgrade_premium).performClick();
        // Lets the purchase flow run to its end before the buttons are checked.
        idle(3000);
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_limited_buttons).getVisibility());
        // No purchase record may be left stored after either flow.
        assertTrue(TextUtils.isEmpty(AppConfig.getInstance().getLastIabInfo()));
        assertFalse(quota().isUnlimited);

        IabHelper.setTestPurchase(purchase(uid, "token1"));
        p.findViewById(R.id.upgrade_premium).performClick();
        idle(3000);
        assertEquals("Upgrade Complete!", dialogTitle());
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_unlimited_buttons).getVisibility());
        assertTrue(TextUtils.isEmpty(AppConfig.getInstance().getLastIabInfo()));
        assertTrue(quota().isUnlimited);
    }

    /** -1 is re-sent three times 2 s apart, then Retry/Later; > 3302 (no such purchase) goes straight to help. */
    @Test
    public void verificationRetriesThreeTimesThenAsks() throws Exception {
        String uid = signIn("ann@example.com");
        IabHelper.setTestPurchase(purchase(uid, "token1"));
        // A stored purchase record makes the profile screen start verification as soon as it
        // opens.
        AppConfig.getInstance().setLastIabInfo(purchase(uid, "token1").getOriginalJson());
        ShadowSLLib.setPlayServerReachable(false);
        TrunxProfileActivity p = profile();
        idle(5000); // sent at 0 s, re-sent at 2 s and 4 s
        assertNull(dialogTitle());
        // At 5 s two re-sends (2 s and 4 s) have happened, hence a count of 2.
        assertEquals(2, p.verifyRetryCount);
        idle(1000);
        // By 6 s the failure dialog shows instead of a further re-send, and the counter is back to
        // 0.
        assertEquals(p.getString(R.string.purchase_verify_failure_title), dialogTitle());
        assertEquals(0, p.verifyRetryCount);

        ShadowSLLib.setPlayServerReachable(true);
        IabHelper.setTestPurchase(null); // Play holds no such purchase
        // button1 is the positive button of an AlertDialog, here Retry.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // Retry
        idle(0);
        // With Play holding no purchase, Retry leads to the help dialog and the quota stays
        // limited.
        assertEquals(p.getString(R.string.purchase_verify_failure_dialog_terrible), dialogTitle());
        assertFalse(quota().isUnlimited);
    }

    /** The invitation link carries the code; a second account redeems it and both get 2 GB more. */
    @Test
    public void invitationCodeIsRedeemedByAnotherAccount() {
        signIn("ann@example.com");
        String code = SLLib.getCurrentAccount().invitationCode;
        TrunxInviteUserActivity invite = open(TrunxInviteUserActivity.class, null);
        idle(0);
        // The invite screen shows a link whose text carries the account's own code.
        assertTrue(shows(invite.getWindow().getDecorView(), "RedeemInvitationCode=" + code));

        SLLib.logout();
        Accounts.signIn("bob@example.com", "secret1");
        assertEquals(invite.getString(R.string.congratulations), redeem(code));
        // The redeeming account gets 2 GB + 2 GB = 4 * GB.
        assertEquals(4 * GB, quota().quota);

        SLLib.logout();
        Accounts.signIn("ann@example.com", "secret1");
        // The inviter also ends at 4 * GB and counts one invited account.
        assertEquals(4 * GB, quota().quota);
        assertEquals(1, quota().numOfInvited);
    }

    /** Redeem rules: one's own or an unknown code is refused, and an account links to one inviter only. */
    @Test
    public void invitationCodeRules() {
        signIn("ann@example.com");
        String ann = SLLib.getCurrentAccount().invitationCode;
        SLLib.logout();
        Accounts.signIn("cid@example.com", "secret1");
        String cid = SLLib.getCurrentAccount().invitationCode;
        SLLib.logout();
        Accounts.signIn("bob@example.com", "secret1");
        String refused = RuntimeEnvironment.getApplication().getString(R.string.verify_invitation_failure_title);
        // The order matters: ann's code is accepted before cid's, so cid's is refused because bob
        // already has an inviter.
        assertEquals(refused, redeem(SLLib.getCurrentAccount().invitationCode));
        assertEquals(refused, redeem("NOSUCH"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.congratulations), redeem(ann));
        assertEquals(refused, redeem(cid));
        // Only one bonus was granted, so bob holds 2 GB + 2 GB.
        assertEquals(4 * GB, quota().quota);
    }

    /** Imported media past a low free quota: Home shows the over-limit overlay and the drawer says storage full. */
    @Test
    public void homeWarnsWhenTheQuotaIsExceeded() throws Exception {
        // A free quota of 1000 bytes; even before any import, Home already shows the
        // reaching-limit overlay.
        System.setProperty("sealion.free.quota", "1000");
        signIn("ann@example.com");
        HomeActivity home = home();
        assertEquals(home.getString(R.string.reaching_limit_timeline_overlay_title), overlayTitle(home));

        Library.photos(true, 1000000, 2000000, 3000000);
        idle(1000);
        // Three imported photos take the used bytes past 1000, so the store reports the quota
        // exceeded and Home's overlay changes.
        assertTrue(MomentStore.getInstance().getQuotaInfo().isExceedQuota());
        assertEquals(home.getString(R.string.over_limit_timeline_overlay_title), overlayTitle(home));
        assertEquals(home.getString(R.string.sidemenu_upload_status_exceed_quota), text(home, R.id.uploadLable));
    }

    /**
     * Quota maths and thresholds: quota = free quota + 2 GB per invitation link, used = the library's bytes, exceeded
     * only past the quota; Home warns (type 1) once while at most 2 000 000 000 bytes are left, re-armed with more room.
     */
    @Test
    public void quotaMathsAndThresholds() throws Exception {
        System.setProperty("sealion.free.quota", String.valueOf(2 * GB));
        signIn("ann@example.com");
        long used = new File(Library.photos(true, 1000000).get(0).getMajorMedia().originName).length();
        TrunxQuotaInfo q = quota();
        assertEquals(2 * GB, q.quota);
        assertEquals(used, q.used);

        // Boundary: used equal to the quota is not exceeded, while a quota one byte smaller is.
        System.setProperty("sealion.free.quota", String.valueOf(used));
        assertFalse(quota().isExceedQuota());
        System.setProperty("sealion.free.quota", String.valueOf(used - 1));
        assertTrue(quota().isExceedQuota());

        // Exactly 2000000000 bytes left makes the type-1 warning due.
        System.setProperty("sealion.free.quota", String.valueOf(used + 2000000000L));
        assertTrue(AppConfig.getInstance().isOverlimitOverlayDue(1));
        HomeActivity home = home();
        assertEquals(home.getString(R.string.reaching_limit_timeline_overlay_title), overlayTitle(home));
        assertFalse(AppConfig.getInstance().isOverlimitOverlayDue(1)); // shown once
        // With 2000000001 bytes left, a fresh quota refresh arms the warning again.
        System.setProperty("sealion.free.quota", String.valueOf(used + 2000000001L));
        quota();
        assertTrue(AppConfig.getInstance().isOverlimitOverlayDue(1)); // re-armed
    }
}
