/*
 * Exercises the settings screens end to end under Robolectric: the PIN switch and its PIN screens,
 * the lock on return from the background, the saved Wi-Fi-only flag, binding and unbinding a
 * synced account through a browser page and a link back, the bug-report zip, and the about and web
 * pages. Robolectric does not move between activities by itself, so the tests do each hand-off by
 * hand. They take the intent an activity started from its shadow, build the next activity from
 * that intent, and for PIN screens pass the result back with receiveResult. After each action, the
 * main looper is idled so that posted work runs.
 */
package net.bradetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.bradetec.AccountManager;
import net.bradetec.CameraPickerActivity;
import net.bradetec.HomeActivity;
import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;

/** Settings and the PIN, the app lock, synced accounts, feedback and bug report, the web pages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobsTest {

    /** Switching the PIN on asks for it twice and locks the app with it. */
    @Test
    public void pinIsTurnedOnAfterConfirmation() {
        Device.boot();
        TrunxSettingActivity settings = settings();
        // The click starts a PIN screen for a result. Each enterPin call takes the next screen
        // that was started, so the two calls run the entry screen and then the confirmation
        // screen, in that order.
        settings.findViewById(R.id.pincode).performClick();
        enterPin(settings, "1234");
        enterPin(settings, "1234");

        // The PIN is stored as an int, so the digits "1234" become 1234.
        assertEquals(1234, AppConfig.getAccessLock());
        assertTrue(((SwitchView) settings.findViewById(R.id.pincode)).getValue());
    }

    /** PIN rules: a different confirmation starts over, cancelling leaves it off, 0000 is a PIN like any other. */
    @Test
    public void mismatchOrCancelLeavesNoPinAndZerosAreAPin() {
        Device.boot();
        TrunxSettingActivity settings = settings();
        SwitchView toggle = (SwitchView) settings.findViewById(R.id.pincode);
        toggle.performClick();
        enterPin(settings, "1234");
        enterPin(settings, "5678");
        // After a mismatch the lock stays -1 and no PIN is set. The settings screen has already
        // started another PIN screen, and the next enterPin call drives it.
        assertEquals(-1, AppConfig.getAccessLock());
        // With no digits, enterPin presses delete-back on the empty keypad, which finishes the
        // screen as a cancel. The returned intent shows that this screen was the restart.
        assertEquals("create-again", enterPin(settings, "").getStringExtra("purpose")); // cancelled
        assertFalse(toggle.getValue());
        assertEquals(-1, AppConfig.getAccessLock());

        toggle.performClick();
        enterPin(settings, "0000");
        enterPin(settings, "0000");
        // "0000" is stored as 0, not -1, so the switch counts it as a PIN that is set.
        assertEquals(0, AppConfig.getAccessLock());
        assertTrue(toggle.getValue());
    }

    /** PIN rules: switching the PIN off needs the PIN. */
    @Test
    public void removingThePinNeedsThePin() {
        Device.boot();
        // The lock is set before the screen is built, so the switch shows it as on from creation.
        AppConfig.setAccessLock(1234);
        TrunxSettingActivity settings = settings();
        SwitchView toggle = (SwitchView) settings.findViewById(R.id.pincode);
        assertTrue(toggle.getValue());

        toggle.performClick();
        // A wrong PIN still finishes the remove screen, because enterPin asserts that it is
        // finishing. The lock and the switch stay as they were.
        assertEquals("remove", enterPin(settings, "9999").getStringExtra("purpose"));
        assertEquals(1234, AppConfig.getAccessLock());
        assertTrue(toggle.getValue());

        toggle.performClick();
        enterPin(settings, "1234");
        assertEquals(-1, AppConfig.getAccessLock());
        assertFalse(toggle.getValue());
    }

    /** "only over Wi-Fi" is kept (in the saved user config) when the screen is opened again. */
    @Test
    public void wifiOnlySyncIsKept() throws IOException {
        Device.boot();
        TrunxSettingActivity settings = settings();
        assertTrue(((SwitchView) settings.findViewById(R.id.sync_only_wifi)).getValue());
        settings.findViewById(R.id.sync_only_wifi).performClick();
        // The first screen is finished and a new one is built, so the switch value below has to
        // come from saved state, not from the old view.
        settings.finish();

        assertFalse(((SwitchView) settings().findViewById(R.id.sync_only_wifi)).getValue());
        File saved = new File(AppConfig.appDir, "user_config.json");
        // The search text has no spaces around the colon, so this check expects the config to be
        // written as compact JSON.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .contains("\"only_wifi_sync\":0"));
    }

    /** Back from the background, a locked app asks for the PIN; a wrong one is refused, back does not pass. */
    @Test
    public void lockAsksForThePinOnReturn() throws InterruptedException {
        Device.boot();
        AppConfig.setAccessLock(1234);
        // The activity started on return is the PIN screen, which is then built from that exact
        // intent so its extras come along.
        Intent started = returnFromBackground();
        assertEquals("verify", started.getStringExtra("purpose"));
        PinCodeActivity lock = Robolectric.buildActivity(PinCodeActivity.class, started).setup().get();
        type(lock, "9999");
        // On a verify screen, back must not finish the activity, so the lock cannot be skipped.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.pincode_incorrect_and_retry), lock.titleBox.getText().toString());
        // This waits up to 50 rounds of 100 ms of real time, about 5 s in all. The sleep lets the
        // task's thread run, and the idle runs whatever it posts to the main thread. The loop
        // stops as soon as inputLocked is false.
        for (int i = 0; i < 50 && lock.inputLocked; i++) { // PinCodeTask unlocks the keypad after 2 s
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    /** "start with camera" opens the camera on return, PIN or not; with a PIN, leaving it asks the PIN. */
    @Test
    public void cameraOpensOnReturnAndLeavingItNeedsThePin() {
        Device.boot();
        AppConfig.setCameraMode(true);
        // With camera mode on and no PIN, the return goes straight to the camera screen.
        assertEquals(CameraPickerActivity.class.getName(), returnFromBackground().getComponent().getClassName());

        AppConfig.setAccessLock(1234);
        // With a PIN, the return starts the PIN screen instead. Setting that screen up then starts
        // the camera, which is read from the PIN screen's shadow.
        PinCodeActivity lock = Robolectric.buildActivity(PinCodeActivity.class, returnFromBackground()).setup().get();
        CameraPickerActivity camera = Robolectric.buildActivity(CameraPickerActivity.class,
                shadowOf(lock).getNextStartedActivity()).setup().get(); // the PIN screen hands over
        // Closing the camera starts a verify PIN screen for a result. After the right PIN, the
        // camera starts HomeActivity.
        camera.findViewById(R.id.camera_close).performClick();
        assertEquals("verify", enterPin(camera, "1234").getStringExtra("purpose"));
        assertEquals(HomeActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /** Instagram is bound through its sign-in page and the app's link back, then unbound; the uploader ID. */
    @Test
    public void syncedAccountsBindUnbindAndUploaderId() {
        Device.boot();
        Accounts.signIn("ann@example.com", "secret12");
        TrunxSyncAccountsActivity accounts = Robolectric.buildActivity(TrunxSyncAccountsActivity.class).setup().get();
        accounts.findViewById(R.id.instagram).performClick();
        // The started intent's data is the sign-in page URL. Its redirect_uri parameter carries
        // the app's own link that the page returns to.
        Uri page = shadowOf(accounts).getNextStartedActivity().getData();
        assertEquals("api.instagram.com", page.getHost());
        assertEquals("trunx://instagram", page.getQueryParameter("redirect_uri"));

        // the page sends the browser back to the app
        PreferenceManager.getDefaultSharedPreferences(accounts).edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
        // HomeActivity receives the link back as a VIEW intent and forwards it as an intent with
        // the success action. That intent then rebuilds the accounts screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("trunx://instagram?error=0"))).setup().get();
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals("action_instagram_auth_success", back.getAction());
        accounts = Robolectric.buildActivity(TrunxSyncAccountsActivity.class, back).setup().get();
        // Idling lets the binding work and its toast run before the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchView) accounts.findViewById(R.id.instagram)).getValue());
        assertEquals(accounts.getString(R.string.sns_instagram_is_importing), ShadowToast.getTextOfLatestToast());

        // A second click on the bound switch unbinds the account. Both the switch and
        // AccountManager's stored account info have to show it as off.
        accounts.findViewById(R.id.instagram).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwitchView) accounts.findViewById(R.id.instagram)).getValue());
        assertFalse(AccountManager.getInstance().getSnsInfo().instagram);

        accounts.findViewById(R.id.get_sign_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String title = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The title is passed as the assert message so that a failure shows it. The pattern needs
        // exactly eight digits after "Uploader ID: ".
        assertTrue(title, title.matches("Uploader ID: \\d{8}"));
    }

    /** Rule: coming back from a sign-in page that was never opened binds nothing. */
    @Test
    public void linkBackWithoutSignInPageBindsNothing() {
        Device.boot();
        Accounts.signIn("ann@example.com", "secret12");
        // The link-back call is made although no sign-in page was started in this test. After
        // idling, the account flag must still be false.
        SLLib.connectDropbox();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getInstance().getSnsInfo().dropbox);
    }

    /** Bug-report mode keeps a log; sending zips it with the user's words and starts the upload. */
    @Test
    public void bugReportZipsTheLogWithTheMessage() throws IOException {
        Device.boot();
        // The action string is the same one the about screen sends when it starts feedback, as
        // checked in aboutAndWebPages.
        TrunxFeedbackActivity feedback = Robolectric.buildActivity(TrunxFeedbackActivity.class,
                new Intent("4")).setup().get();
        feedback.findViewById(R.id.bug_report_switch).performClick();
        assertTrue(SLLib.getBugReportMode());
        // This config change is made after bug-report mode is on, so the log has a line to look
        // for in the zip.
        AppConfig.setCameraMode(true); // something the log records

        feedback.findViewById(R.id.bug_report_send_email).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ask.findViewById(R.id.text)).setText("The timeline froze");
        // The text put into the dialog's field is the user's message, and the positive button
        // sends it. The idle lets the zip be written.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The zip path is read straight from the activity's field so the entries can be opened
        // before the file is removed.
        String zip = feedback.zipLogPath;
        // Entries are keyed by file name. The extra entry holds the message after a "Mes:" prefix,
        // and the main log holds the lines the app wrote.
        Map<String, String> zipped = unzip(zip);
        assertTrue(zipped.get("sealion.log.extra").contains("Mes:The timeline froze"));
        assertTrue(zipped.get("sealion.log").contains("bug-report mode on"));
        assertTrue(zipped.get("sealion.log").contains("user config: camera_mode set"));

        // the upload server can't be reached here: cancel the waiting dialog, which drops the zip
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        // With no reachable upload server, the positive button of the waiting dialog is used to
        // cancel. The zip must then be gone from disk.
        waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(zip).exists());
    }

    /** About leads to feedback and the privacy statement; the privacy and messages pages load their sites. */
    @Test
    public void aboutAndWebPages() {
        Device.boot();
        TrunxAboutActivity about = Robolectric.buildActivity(TrunxAboutActivity.class).setup().get();
        // The row is found by its shown text, so the test does not depend on view ids.
        tapText(about, about.getString(R.string.feedback));
        assertEquals("4", shadowOf(about).getNextStartedActivity().getAction());
        tapText(about, about.getString(R.string.privacy));
        Intent privacy = shadowOf(about).getNextStartedActivity();

        // The privacy page is built from the intent the about screen started, so any extras it set
        // are passed on.
        Activity page = Robolectric.buildActivity(TrunxPrivacyStatementActivity.class, privacy).setup().get();
        assertEquals(page.getString(R.string.options_menu_privacy_statement_url),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page = Robolectric.buildActivity(TrunxMessagesActivity.class).setup().get();
        assertEquals(page.getString(R.string.options_menu_message_url),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // ---- helpers ----

    /** A screen goes to the background and comes back; returns the activity it then started. */
    private static Intent returnFromBackground() {
        // setup runs create, start and resume. The pause and stop that follow put the screen in
        // the background.
        ActivityController<TrunxSettingActivity> screen = Robolectric.buildActivity(TrunxSettingActivity.class).setup();
        screen.pause().stop();
        ((MemApplication) screen.get().getApplication()).setSessionActive(true); // HomeActivity.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        // Restarting and resuming runs the return handling. Whatever the screen then started is
        // read from its shadow, which gives null if nothing was started.
        screen.restart().resume();
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    private static TrunxSettingActivity settings() {
        return Robolectric.buildActivity(TrunxSettingActivity.class).setup().get();
    }

    /**
     * Runs the PIN screen the settings screen started, types the digits (none: cancels) and hands its result back;
     * returns the intent the PIN screen was started with.
     */
    private static Intent enterPin(Activity settings, String digits) {
        // Each call removes the oldest intent started for a result, so the calls must come in the
        // same order as the screen started them.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        PinCodeActivity pin = Robolectric.buildActivity(PinCodeActivity.class, started.intent).setup().get();
        if (digits.isEmpty()) {
            pin.findViewById(R.id.buttonDeleteBack).performClick();
        }
        // With empty digits nothing is typed, and the delete-back press above is all that happens.
        type(pin, digits);
        assertTrue(pin.isFinishing());
        // The PIN screen's result code and data are passed back to the calling screen, so its
        // onActivityResult runs just as it would on a device.
        shadowOf(settings).receiveResult(started.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        return started.intent;
    }

    private static void type(PinCodeActivity pin, String digits) {
        // The array is indexed by digit value, so c - '0' turns '7' into index 7, which is
        // button7. Any character other than a digit gives an index outside 0 to 9 and throws.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            pin.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Taps the row that shows this text. */
    private static void tapText(Activity activity, String text) {
        View v = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // The matched TextView may not be clickable itself, so the loop climbs to the nearest
        // ancestor that is.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View withText(View v, String text) {
        // contentEquals compares by content, so styled or spanned text still matches. The search
        // is depth first, and the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

    private static Map<String, String> unzip(String path) throws IOException {
        Map<String, String> entries = new HashMap<>();
        // The zip is closed when the block ends. Each entry is read whole as UTF-8, and an entry
        // with a repeated name would replace the earlier one in the map.
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.put(e.getName(), IOUtils.toString(zip.getInputStream(e), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
