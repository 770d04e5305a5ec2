/*
 * Drives the sign-up and sign-in screens of a booted app through their views and reads back where
 * each flow ends: the activity the app started last, the latest toast, dialog titles and the
 * account that AccountManager holds. Each test boots a device and sometimes seeds accounts through
 * SLLib or Accounts before opening a screen. Screens open through open(), which records their
 * controllers so close() can tear them down after each test. Clicks drain the main looper so
 * posted results land before the asserts run.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.Session;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.TrunxAccount;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash routing, tutorial, register, sign in, invitation code, album invitation, reset mail, log out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountJobsTest {
    /**
     * Every controller that open() set up, in opening order, so close() can end each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Closes the screens a test opened: their listeners on the app's stores (which outlive a test) go with them. */
    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            // Runs the lifecycle down in order; destroying a screen without pausing and stopping
            // it first would skip the steps a real device takes.
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // listeners are registered when the test starts typing.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void idle() {
        // Runs the tasks already queued on the paused main looper without moving its clock;
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets handlers and results the click posted run before the caller
        // asserts.
        idle();
    }

    /** The screen the app opened last (of its own). */
    private static String started(Application app) {
        Intent i;
        // Skips intents without a component, such as implicit ones, and returns the class of the
        // first component intent the queue hands back; entries after it stay queued, and null
        // means none had a component.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) {
                return i.getComponent().getClassName();
            }
        }
        return null;
    }

    private JoinFromBranchActivity join(Intent intent) {
        return open(JoinFromBranchActivity.class, intent);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static TrunxAccount account() {
        return AccountManager.getInstance().getCurrentAccount();
    }

    @Test
    public void splashWithAnAccountOpensHome() {
        Application app = Device.boot();
        Accounts.signIn("ann@example.com", "secret1");
        open(SplashActivity.class, new Intent());
        // Moves the main-looper clock on by three seconds, so tasks the splash posts with a delay
        // of up to that long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), started(app));
    }

    @Test
    public void tutorialOpensSignUp() {
        Application app = Device.boot();
        Activity tutorial = open(TrunxTutorialActivity.class, new Intent());
        click(tutorial, R.id.login);
        assertEquals(JoinFromBranchActivity.class.getName(), started(app));
    }

    @Test
    public void registerSignsInTheNewAccount() {
        Application app = Device.boot();
        JoinFromBranchActivity join = join(new Intent());
        type(join, R.id.user_input_email, "ann@example.com");
        type(join, R.id.user_input_password, "secret1");
        click(join, R.id.join_via_email);

        assertEquals(HomeActivity.class.getName(), started(app));
        assertEquals("ann@example.com", account().userName);
        assertFalse(account().uid.isEmpty());
        // a new account gets the seven-day reminder
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void signInChecksThePassword() {
        Application app = Device.boot();
        // Creates the account straight through the library, so the screen below finds the address
        // already taken; idle() lets that result settle first.
        SLLib.register("ann@example.com", "secret1", null);
        idle();
        JoinFromBranchActivity join = join(new Intent());
        type(join, R.id.user_input_email, "ann@example.com");
        type(join, R.id.user_input_password, "secret2");
        click(join, R.id.login);
        assertEquals(app.getString(R.string.login_wrong_password), toast());
        assertEquals(View.VISIBLE, join.findViewById(R.id.forget_password).getVisibility());
        // An empty uid on the current account means the wrong password signed nobody in.
        assertEquals("", account().uid);

        type(join, R.id.user_input_password, "secret1");
        click(join, R.id.login);
        assertEquals(HomeActivity.class.getName(), started(app));
        assertEquals("ann@example.com", account().userName);
    }

    /** The route from the point where the Facebook SDK hands over the token of the signed-in Facebook user. */
    @Test
    public void facebookTokenSignsIn() {
        Application app = Device.boot();
        // Tells the shadowed library which address this token resolves to; the asserts on userName
        // below check that mapping.
        ShadowSLLib.setSignInToken(TrunxAccount.ACCOUNT_SOURCE_FACEBOOK, "fb-token", "fb@example.com");
        JoinFromBranchActivity join = join(new Intent());
        // Opening a session from an existing token with the screen's own callback enters the flow
        // at the SDK hand-over and skips the Facebook login UI.
        Session.openActiveSessionWithAccessToken(app,
                AccessToken.createFromExistingAccessToken("fb-token", null, null, null, null), join.facebookCallback);
        idle();
        assertEquals(HomeActivity.class.getName(), started(app));
        assertEquals(TrunxAccount.ACCOUNT_SOURCE_FACEBOOK, account().getAcccountSource());
        assertEquals("fb@example.com", account().userName);
    }

    @Test
    public void invitationCodeIsCheckedThenSentWithRegister() {
        Application app = Device.boot();
        // The inviter is signed in only to obtain its invitation code and uid, then logged out so
        // the join screen registers a new account.
        TrunxAccount inviter = Accounts.signIn("ann@example.com", "secret1");
        SLLib.logout();
        JoinFromBranchActivity join = join(new Intent());
        assertEquals(app.getString(R.string.verify_invitation_failure_title), redeem(join, "NOPE42"));
        // The rejected code must come first: the accepted code then carries into the register
        // call, which the inviterID assert checks.
        assertEquals(app.getString(R.string.congratulations), redeem(join, inviter.invitationCode));

        type(join, R.id.user_input_email, "bob@example.com");
        type(join, R.id.user_input_password, "secret1");
        click(join, R.id.join_via_email);
        assertEquals("bob@example.com", account().userName);
        assertEquals(inviter.uid, account().inviterID);
    }

    /** Enters the code in the invitation dialog; returns the title of the answer. */
    private static String redeem(JoinFromBranchActivity join, String code) {
        click(join, R.id.enter_invitation_code);
        // The latest dialog at this point is the code-entry dialog that the click opened.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) input.findViewById(R.id.invitation_input)).setText(code);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // By now the latest dialog is the answer; String.valueOf turns a missing title into "null"
        // rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void albumInvitationShowsThePreview() {
        Device.boot();
        // The album-invitation extra switches the screen to its preview layout: the album info and
        // the already-have-account link show, and the login button is hidden.
        JoinFromBranchActivity join = join(new Intent().putExtra("SharePixRoomInvitation", "R0OM42"));
        idle();
        assertEquals(View.VISIBLE, join.findViewById(R.id.sharedpix_info_container).getVisibility());
        assertEquals(View.VISIBLE, join.findViewById(R.id.already_have_account).getVisibility());
        assertEquals(View.GONE, join.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void resetMailAnswersByWhetherTheAddressIsKnown() {
        Application app = Device.boot();
        SLLib.register("ann@example.com", "secret1", null);
        Activity forget = open(ForgetPasswordActivity.class, new Intent());
        type(forget, R.id.user_input_email, "ann@example.com");
        click(forget, R.id.reset_password);
        // The known address gets the success toast and the unknown one the wrong-email toast; each
        // check reads the latest toast.
        assertEquals(app.getString(R.string.forgot_password_success), toast());
        type(forget, R.id.user_input_email, "bob@example.com");
        click(forget, R.id.reset_password);
        assertEquals(app.getString(R.string.forgot_password_wrong_email), toast());
    }

    @Test
    public void logoutReturnsToTheTutorial() {
        Application app = Device.boot();
        Accounts.signIn("ann@example.com", "secret1");
        Activity profile = open(TrunxProfileActivity.class, new Intent());
        click(profile, R.id.logout);
        // The second click, on the view with id first, completes the logout before the routing is
        // checked.
        click(profile, R.id.first);
        assertEquals(TrunxTutorialActivity.class.getName(), started(app));
        assertEquals("", account().uid);
    }

    /** Codes of the register reply and the message each shows. */
    @Test
    public void registerErrorsShowTheirMessages() {
        Application app = Device.boot();
        SLLib.register("ann@example.com", "secret1", null);
        JoinFromBranchActivity join = join(new Intent());
        // An address without an @ fails the format check before any register call.
        type(join, R.id.user_input_email, "ann");
        type(join, R.id.user_input_password, "secret1");
        click(join, R.id.join_via_email);
        assertEquals(app.getString(R.string.register_wrong_email_format), toast());
        // The address registered above now hits the existing-email reply.
        type(join, R.id.user_input_email, "ann@example.com");
        click(join, R.id.join_via_email);
        assertEquals(app.getString(R.string.register_existing_email), toast());

        // A fresh screen given an invitation code that was never verified sends it with register
        // and gets the invalid-invitation reply; no account is created, as the uid check shows.
        JoinFromBranchActivity invited = join(new Intent().putExtra("RedeemInvitationCode", "NOPE42"));
        type(invited, R.id.user_input_email, "bob@example.com");
        type(invited, R.id.user_input_password, "secret1");
        click(invited, R.id.join_via_email);
        assertEquals(app.getString(R.string.register_invalid_invitation), toast());
        assertTrue(account().uid.isEmpty());
    }
}
