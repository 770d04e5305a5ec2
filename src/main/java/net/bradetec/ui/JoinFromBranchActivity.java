/*
 * Runs the sign-up and login screen for three entry modes: a shared-album invitation, a redeem
 * invitation code, or neither, chosen in onCreate from intent extras. Two listeners connect it to
 * app-wide singletons for the activity's lifetime. messageHandler2 on MomentStore receives
 * invitation verification results, the album summary and the cover media. loginListener on
 * CoreMessageHandler receives server replies for email, Facebook and Google logins. A successful
 * login clears cached state, schedules reminders for new accounts, records analytics and replaces
 * the task with HomeActivity. Google sign-in uses request code 100 for connection resolution and
 * 200 for the user-recovery auth screen, and onActivityResult resumes from either.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.mobileapptracker.MobileAppTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.MessageListener;
import net.bradetec.lib.SLLib;
import net.bradetec.localnotification.TrunxAlarmReceiver;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.TrunxAccount;
import net.bradetec.eventbus.MomentListener;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinFromBranchActivity extends TrunxBaseActivity {
    private static final String TAG = JoinFromBranchActivity.class.getSimpleName();

    /**
     * Registered with MomentStore in onCreate and removed in onDestroy. Message 38 carries a
     * result code in arg1 and the checked invitation code in obj. Message 305 carries the album
     * owner and room name in its data Bundle. Media changes are used only to supply the album
     * cover.
     */
    MomentListener messageHandler2 = new MomentListenerAdapter() {
        @Override
        public void onMessageReceived(Message msg) {
            switch (msg.what) {
                case 38:
                    int code = msg.arg1;
                    String invitationCode = (String) msg.obj;
                    // A reply is shown only when it is for the code this screen last submitted.
                    // Replies for any other code are ignored and leave the progress indicator up.
                    // A null redeemInvitationCode never matches.
                    if (invitationCode.equals(redeemInvitationCode)) {
                        hideProgress();
                        AlertDialog.Builder builder = new AlertDialog.Builder(JoinFromBranchActivity.this, 5);
                        String title = getString(R.string.congratulations);
                        String message = getString(R.string.verify_invitation_success_message);

                        // Code 0 keeps redeemInvitationCode, so registerWithEmail later sends it
                        // with SLLib.register. Code -1 shows the timeout title and any other code
                        // shows the failure title. Both clear the code, so registration continues
                        // without it.
                        switch (code) {
                            case 0:
                                Analytics.getInstance().trackEvent("RIR_VerificationSucceeded", "RedeemInRegistration_VerificationSucceeded", "Redeem invitation during registration (successfully verified)");
                                break;
                            case -1:
                                redeemInvitationCode = null;
                                title = getString(R.string.link_invitation_timeout);
                                message = getString(R.string.verify_invitation_failure_message);
                                break;
                            default:
                                redeemInvitationCode = null;
                                title = getString(R.string.verify_invitation_failure_title);
                                message = getString(R.string.verify_invitation_failure_message);
                                break;
                        }

                        builder.setTitle(title).setMessage(message).setNegativeButton(R.string.ok, null).create().show();
                    }
                    break;
                case 305:
                    String owner = msg.getData().getString("owner");
                    String roomName = msg.getData().getString("roomName");
                    // The owner line is replaced only when an owner is given, otherwise the
                    // layout's own text stays. The room name is set on every 305 message.
                    if (!TextUtils.isEmpty(owner)) {
                        sharedPixOwnerInfo.setText(getString(R.string.join_to_view_album, owner));
                    }
                    sharedPixRoomName.setText(roomName);
                    break;
            }
        }

        @Override
        public void onMediaChanged(MemMedia media) {
            // Only the album cover asked for with the summary is taken (and its file deleted).
            if (!coverPending) {
                return;
            }
            AppConfig config = AppConfig.getInstance();
            config.init(getApplicationContext());
            config.setupStorage();
            try {
                // The media's own file is tried first, then the optimized path built from its hash
                // and mime. Whichever file decodes is deleted, so the cover then lives only in the
                // in-memory bitmap. If neither decodes, coverPending stays true and a later media
                // change can still supply the cover.
                Bitmap bitmap = BitmapFactory.decodeFile(media.filename);
                if (bitmap == null) {
                    String path = OptizePitctureHelper.getInstance().getFileOptimizePath(media.hash, media.mime);
                    bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        org.apache.commons.io.FileUtils.forceDelete(new File(path));
                    }
                } else {
                    org.apache.commons.io.FileUtils.forceDelete(new File(media.filename));
                }
                if (bitmap != null) {
                    coverPending = false;
                    sharedPixCover.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private View alreadyHaveAccountView;
    View forgetPasswordView, loginView;
    TextView sharedPixRoomName, sharedPixOwnerInfo;
    ImageView sharedPixCover;
    EditText emailInput, passwordInput;
    /**
     * When true, a successful login schedules the reminder and stores the push texts even for an
     * existing account.
     */
    boolean shouldScheduleReminder;

    /**
     * Set by trackRegistration and reset by trackLogin, so "register_login" is measured at most
     * once per registration.
     */
    private boolean newRegistration;
    boolean coverPending;
    /**
     * Comes from the intent or the redeem dialog and is sent with registration. It is cleared when
     * verification fails and checked after login for the final redeem event.
     */
    String redeemInvitationCode;
    /**
     * Decides the entry mode in onCreate and is forwarded to HomeActivity.
     */
    private String sharedPixRoomInvitation;
    View enterInvitationCodeView;

    /**
     * Added to CoreMessageHandler in onCreate and removed in onDestroy.
     */
    private MessageListener loginListener = new MessageListener() {
        @Override
        public void onProgress(int offset) {

        }

        @Override
        public void onMessage(String json) {
            // msgId -1 means no local string was chosen. The finally block then falls back to the
            // server's "msg", and shows nothing when that is null too.
            int msgId = -1;
            String msg = null;
            hideProgress();
            try {
                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.getInt("code");
                // Success here does not log the user in. It starts an email login at once with the
                // same field values and device details, and shows the progress dialog again for
                // it.
                if (code == 0) {
                    showProgressDialog(false);
                    SLLib.loginWithExtra(emailInput.getText().toString(), passwordInput.getText().toString(),
                            AppConfig.versionName, String.valueOf(AppConfig.versionCode), AppConfig.getChannelId(),
                            AppConfig.getInstance().getImei(), AppConfig.getInstance().getMacAddress(), AppConfig.getInstance().getDeviceId2());
                } else {
                    switch (code) {
                        case -1:
                            msgId = R.string.forgot_password_network_error;
                            break;
                        case 2001:
                            msgId = R.string.forgot_password_server_error;
                            break;
                        case 3003:
                            msgId = R.string.register_wrong_email_format;
                            break;
                        case 3002:
                            msgId = R.string.register_existing_email;
                            break;
                        case 3001:
                            msgId = R.string.register_wrong_email_or_password;
                            break;
                        // 3006 picks no local string, so only the server's own "msg" is toasted,
                        // if one is present.
                        case 3006:
                            break;
                        case 3007:
                            msgId = R.string.register_invalid_invitation;
                            break;
                        default:
                            msgId = R.string.forgot_password_undefined_error;
                            break;
                    }

                    // A missing "msg" leaves msg null, so a specific local string already chosen
                    // is still shown.
                    msg = jsonObject.optString("msg", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msgId = R.string.forgot_password_network_error;
            } finally {
                if (msgId > 0) {
                    Toast.makeText(JoinFromBranchActivity.this, getResources().getString(msgId), Toast.LENGTH_SHORT).show();
                } else if (msg != null) {
                    Toast.makeText(JoinFromBranchActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onResponse(String json, int from) {
            int msgId = -1;
            String msg = null;
            hideProgress();
            JSONObject jsonObject = null;
            int code;
            // A reply that cannot be parsed, or that lacks "code", is treated as code -1 and
            // reported as a network error. With code -1, the success branch that reads jsonObject
            // is never taken.
            try {
                jsonObject = new JSONObject(json);
                code = jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
                code = -1;
            }
            if (code == 0) {
                boolean newAccount = false;
                // Analytics for the result are logged only when a "result" object exists. A
                // missing or malformed "new" flag counts as an existing account.
                if (jsonObject.has("result")) {
                    try {
                        JSONObject c = jsonObject.getJSONObject("result");
                        if (c.has("new")) {
                            newAccount = c.getBoolean("new");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    logLoginResult(from, true, newAccount);
                }

                // Example: an existing account with shouldScheduleReminder false skips both steps.
                // A new account always gets the reminder and the stored push texts.
                if (shouldScheduleReminder || newAccount) {
                    TrunxAlarmReceiver.scheduleNotification(JoinFromBranchActivity.this, 604800000L);
                    sendPushNotificationSettings();
                }

                if (newAccount) {
                    trackRegistration();
                }

                // The moment store and registration id are cleared before HomeActivity starts with
                // its load-data flag set.
                MomentStore.getInstance().clear();
                AppConfig.getInstance().clearRegistrationId(JoinFromBranchActivity.this);

                // Reads the account that the successful login made current. trackLogin and
                // sendPushNotificationSettings also read its uid.
                Analytics.getInstance().setUserId(AccountManager.getInstance().getCurrentAccount().uid);
                // startHomeActivity calls finish(), but the tracking steps below still run within
                // this callback.
                startHomeActivity(true);
                trackLogin();

                if (AppConfig.getInstance().isImportPermission()) {
                    AppConfig.getInstance().setRestartImportService(true);
                }

                if (newAccount) {
                    trackEventWithValue("CreateNewAccount", "CreateNewAccount", "Create a new account", null);
                }
                // The code is still set only if it came from the intent or passed verification in
                // the dialog. A failed verification clears it.
                if (!TextUtils.isEmpty(redeemInvitationCode)) {
                    trackEvent("RIRFinallySucceeded", "RedeemInRegistrationFinallySucceeded", "Redeem invitation during registration (finally succeeded)");
                }
            } else {
                switch (code) {
                    case -1:
                        msgId = R.string.forgot_password_network_error;
                        break;
                    case 3006:
                        break;
                    // A wrong password, under either code, also swaps the link row to the
                    // forgot-password link.
                    case 3001:
                    case 1001:
                        msgId = R.string.login_wrong_password;
                        updateLoginViews(forgetPasswordView);
                        break;
                    case 2001:
                        msgId = R.string.forgot_password_server_error;
                        break;
                    default:
                        msgId = R.string.forgot_password_undefined_error;
                        break;
                }

                // The server text is shown only when no local string was chosen, which here means
                // code 3006.
                if (jsonObject != null) {
                    try {
                        msg = jsonObject.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (msgId > 0) {
                    Toast.makeText(JoinFromBranchActivity.this, msgId, Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(JoinFromBranchActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * An exception is toasted and stops processing. OPENED and OPENED_TOKEN_UPDATED both send the
     * current access token to SLLib.loginViaFacebook, so a token refresh triggers another login
     * call. All other states are ignored.
     */
    Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Toast.makeText(JoinFromBranchActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            switch (state) {
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                    String accessToken = session.getAccessToken();
                    SLLib.loginViaFacebook(accessToken);
                    showProgress();
            }
        }
    };

    /**
     * Shared by every clickable control on the screen. Each view id maps to one action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.already_have_account:
                    // Replaces the "already have account" link with the invitation link and
                    // reveals the login button.
                    updateLoginViews(enterInvitationCodeView);
                    loginView.setVisibility(View.VISIBLE);
                    break;
                case R.id.join_via_email:
                    registerWithEmail();
                    break;
                case R.id.login:
                    loginWithEmail();
                    break;
                case R.id.join_with_facebook:
                    // A fresh helper is built on each click with no saved state. Lifecycle and
                    // activity-result forwarding always go to the latest one.
                    facebookHelper = new UiLifecycleHelper(JoinFromBranchActivity.this, facebookCallback);
                    facebookHelper.onCreate(null);

                    trackEventWithValue("LoginWithFacebook", "LoginFacebookBtn_Clicked", "Login With Facebook", null);
                    break;
                case R.id.join_with_google_plus:
                    // Clicks the separate helper view first, then calls logoutFacebook, which
                    // starts the Google connection.
                    findViewById(R.id.join_with_google_plus_helper).performClick();
                    logoutFacebook();
                    break;
                case R.id.forget_password:
                    Intent intent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                    startActivity(intent);
                    trackPage("Forgot Password Page");
                    break;
                case R.id.enter_invitation_code:
                    logoutNone();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_from_branch);
        Intent intent = getIntent();

        findViewById(R.id.join_via_email).setOnClickListener(clickListener);
        sharedPixRoomInvitation = intent.getStringExtra("SharePixRoomInvitation");
        redeemInvitationCode = intent.getStringExtra("RedeemInvitationCode");

        alreadyHaveAccountView = findViewById(R.id.already_have_account);
        forgetPasswordView = findViewById(R.id.forget_password);
        enterInvitationCodeView = findViewById(R.id.enter_invitation_code);
        loginView = findViewById(R.id.login);

        trackPage("Combined Login Page");

        // A shared-album invitation takes precedence over a redeem code when both extras are
        // present. With neither, the normal container and login button are shown.
        if (!TextUtils.isEmpty(sharedPixRoomInvitation)) {
            findViewById(R.id.sharedpix_info_container).setVisibility(View.VISIBLE);
            sharedPixRoomName = (TextView) findViewById(R.id.sharedpix_room_name);
            sharedPixOwnerInfo = (TextView) findViewById(R.id.sharedpix_owner_info);
            sharedPixCover = (ImageView) findViewById(R.id.sharedpix_cover);

            OptizePitctureHelper.getInstance().setScreenResolution(DateFormatter.getDisplayWidth(this),
                    DateFormatter.getDisplayHeight(this));

            // Set before the summary request, so the cover media arriving later through
            // onMediaChanged is accepted.
            coverPending = true;
            SLLib.getSharedPixSummary(sharedPixRoomInvitation);

            updateLoginViews(alreadyHaveAccountView);
        } else if (!TextUtils.isEmpty(redeemInvitationCode)) {
            findViewById(R.id.just_invitaion_container).setVisibility(View.VISIBLE);
            updateLoginViews(alreadyHaveAccountView);
        } else {
            findViewById(R.id.normal_container).setVisibility(View.VISIBLE);
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            updateLoginViews(enterInvitationCodeView);
        }

        // Registered after the shared-album views are looked up, because message 305 writes into
        // them.
        MomentStore.getInstance().addMomentListener(messageHandler2);

        alreadyHaveAccountView.setOnClickListener(clickListener);
        forgetPasswordView.setOnClickListener(clickListener);
        enterInvitationCodeView.setOnClickListener(clickListener);
        loginView.setOnClickListener(clickListener);

        LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.join_with_facebook);
        facebookLoginButton.setOnClickListener(clickListener);
        facebookLoginButton.setBackgroundResource(R.drawable.branch_io_btn_fb);
        facebookLoginButton.setCompoundDrawables(null, null, null, null);

        findViewById(R.id.join_with_google_plus).setOnClickListener(clickListener);

        findViewById(R.id.back).setOnClickListener(clickListener);

        emailInput = (EditText) findViewById(R.id.user_input_email);
        passwordInput = (EditText) findViewById(R.id.user_input_password);

        emailInput.setTypeface(FontUtils.proximaLight());
        passwordInput.setTypeface(FontUtils.proximaLight());

        CoreMessageHandler.getInstance().addListener(loginListener);

        // Pressing Done in the password field registers only while the login button is hidden.
        // Returning false keeps the keyboard's default handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                if (loginView.getVisibility() == View.GONE && keyCode == EditorInfo.IME_ACTION_DONE) {
                    registerWithEmail();
                }
                return false;
            }
        });
    }


    /**
     * Shows the redeem dialog. The positive button stores the typed text in redeemInvitationCode
     * before sending it for verification, so the later message 38 reply matches it. An empty entry
     * is sent as well.
     */
    final void logoutNone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
        View dialogLayout = View.inflate(this, R.layout.invitation_input_layout, null);

        final EditText text = (EditText) dialogLayout.findViewById(R.id.invitation_input);
        builder.setTitle(R.string.redeem_dialog_title).setMessage(R.string.redeem_dialog_message).setView(dialogLayout).setPositiveButton(R.string.redeem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = text.getText().toString();
                redeemInvitationCode = code;
                SLLib.VerifyInvitationCodeFromServer(code);
                showProgress();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling and the Cancel button both hide the keyboard opened for the input
                // field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                dialog.dismiss();
            }
        }).create().show();
        // The keyboard is requested 500 ms after the dialog is shown, through the shared
        // CoreMessageHandler.
        CoreMessageHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        Analytics.getInstance().trackEvent("RIR_Clicked", "RedeemInRegistration_Clicked", "Redeem invitation during registration (button clicked)");
    }


    /**
     * Shows only the link passed in and hides the other two. Passing any other view, such as
     * loginView, hides all three.
     */
    private void updateLoginViews(View visibleView) {
        enterInvitationCodeView.setVisibility(enterInvitationCodeView == visibleView ? View.VISIBLE : View.GONE);
        alreadyHaveAccountView.setVisibility(alreadyHaveAccountView == visibleView ? View.VISIBLE : View.GONE);
        forgetPasswordView.setVisibility(forgetPasswordView == visibleView ? View.VISIBLE : View.GONE);
    }
	
	/**
	 * Does nothing without feedback when either field is empty. The redeem code may be null and is
	 * passed as is.
	 */
	final void registerWithEmail() {

	     String email = emailInput.getText().toString();
	     String password = passwordInput.getText().toString();
	     if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
	          showProgressDialog(false);
	          SLLib.register(email, password, redeemInvitationCode);            
	     }
	}

    /**
     * Uses the same empty-field check as registerWithEmail. It sends app version, channel and
     * device identifiers along with the credentials.
     */
    final void loginWithEmail() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            showProgressDialog(false);
            SLLib.loginWithExtra(email, password, AppConfig.versionName, String.valueOf(AppConfig.versionCode),
                    AppConfig.getChannelId(), AppConfig.getInstance().getImei(),
                    AppConfig.getInstance().getMacAddress(), AppConfig.getInstance().getDeviceId2());
        }
    }


    /**
     * Unregisters from both singletons so their later callbacks no longer reach this finished
     * activity. It also tears down the Google client and Facebook helper if they were created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MomentStore.getInstance().removeMomentListener(messageHandler2);
        CoreMessageHandler.getInstance().removeListener(loginListener);

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        if (facebookHelper != null) {
            facebookHelper.onDestroy();
        }
    }
	
	/**
	 * NEW_TASK with CLEAR_TASK empties the back stack, and finish() ends this screen, so Back
	 * cannot return here. The shared-album invitation is passed on, and may be null.
	 */
	private void startHomeActivity(boolean NewUser) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intent_key_load_data", true);
        intent.setAction("action_come_from_start_page");
        intent.putExtra("intent_key_new_user", NewUser);
	    	 intent.putExtra("SharePixRoomInvitation", sharedPixRoomInvitation);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the three notification strings as {"notifications":[...]} in the "push_notifications"
     * preference. It does nothing when the current account has no uid.
     */
    final void sendPushNotificationSettings() {
        TrunxAccount account = AccountManager.getInstance().getCurrentAccount();
        if (!TextUtils.isEmpty(account.uid)) {
            JSONObject jsonObject = new JSONObject();
            try {
                List<String> notifications = new ArrayList<String>();
                notifications.add(getString(R.string.notification_first));
                notifications.add(getString(R.string.notification_second));
                notifications.add(getString(R.string.notification_third));
                jsonObject.putOpt("notifications", new JSONArray(notifications));

                AppConfig.getInstance().setStringPref("push_notifications", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped on the debug channel, where newRegistration stays false. Failures from the tracker
     * are only logged.
     */
    final void trackRegistration() {
        try {
            if (!AppConfig.isDebugChannel()) {
                newRegistration = true;

                MobileAppTracker tracker = MobileAppTracker.getInstance();
                if (tracker != null) {
                    tracker.measureAction("registration");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Not run on the debug channel. Logs the login page and a channel-tagged event when a channel
     * id exists, then sets the tracker user. A pending registration flag adds one "register_login"
     * measure.
     */
    final void trackLogin() {
        try {
            if (!AppConfig.isDebugChannel()) {
                trackPage("Successful Login Page (Virtual)");
                String channelId = AppConfig.getChannelId();
                if (!TextUtils.isEmpty(channelId)) {
                    trackEventWithValue("LoginAccount", "Login_" + channelId, "Login a account", null);
                }

                MobileAppTracker tracker = MobileAppTracker.getInstance();
                TrunxAccount account = AccountManager.getInstance().getCurrentAccount();
                if (tracker != null) {
                    tracker.setUserId(account.uid);
                    tracker.measureAction("total_login");
                    if (newRegistration) {
                        tracker.measureAction("register_login");
                        newRegistration = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only with successful true here. A from value other than 0, 1 or 2 logs nothing.
     */
    private void logLoginResult(int from, boolean successful, boolean newAccount) {
        switch (from) {
            case 0:
                if (successful) {
                    trackEventWithValue("LoginResult", "LoginSuccessful", "Login successful", null);
                } else {
                    trackEventWithValue("LoginResult", "LoginFail", "Login fail", null);
                }
                break;
            case 1:
                if (successful) {
                    if (newAccount) {
                        trackEventWithValue("CreateNewAccount", "CreateNewAccountByFacebook", "Create a new account by Facebook", null);
                    } else {
                        trackEventWithValue("LoginResult", "LoginSuccessfulByFacebook", "Login successful by Facebook", null);
                    }
                } else {
                    trackEventWithValue("LoginResult", "LoginFailByFacebookDueToInvalidToken", "Login fail by Facebook", null);
                }
                break;
            case 2:
                if (successful) {
                    if (newAccount) {
                        trackEventWithValue("CreateNewAccount", "CreateNewAccountByGoogle", "Create a new account by Google", null);
                    } else {
                        trackEventWithValue("LoginResult", "LoginSuccessfulByGoogle", "Login successful by Google", null);
                    }
                } else {
                    trackEventWithValue("LoginResult", "LoginFailByGoogleDueToInvalidToken", "Login fail by Google", null);
                }
                break;

        }
    }

    //////////
    // Facebook related
    /////////

    UiLifecycleHelper facebookHelper;

    //////////
    // Google related
    /////////

    GoogleApiClient googleApiClient;
    /**
     * Kept for resolveGoogleError. resolveGoogleError acts on it only when it offers a resolution.
     */
    ConnectionResult googleConnectionResult;
    private GoogleConnectionListener googleCallbacks;
    /**
     * resolvingGoogleError is true while the request-code-100 resolution screen is pending.
     * connectingGoogle is set by connectGoogle and cleared on sign-out or a cancelled resolution.
     */
    boolean resolvingGoogleError, connectingGoogle;

    /**
     * Clears the default account and revokes access. Once the revoke result arrives, it
     * disconnects the client and connects it again.
     */
    final void signOutGoogle() {
        connectingGoogle = false;
        Plus.AccountApi.clearDefaultAccount(googleApiClient);
        Plus.AccountApi.revokeAccessAndDisconnect(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status result) {
                onDisconnected(result);
            }

            public void onDisconnected(Status status) {
                googleApiClient.disconnect();
                googleApiClient.connect();
            }
        });
    }

    /**
     * GoogleAuthUtil.clearToken blocks, so it runs on an AsyncTask worker thread. A null token is
     * skipped, and auth or IO failures are only logged.
     */
    protected void clearGoogleToken(String token) {
        new AsyncTask<String, Void, Void>() {
            protected Void clearToken(String... string) {
                String token = string[0];
                if (token != null) {
                    try {
                        GoogleAuthUtil.clearToken(JoinFromBranchActivity.this, token);
                    } catch (IOException | GoogleAuthException ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(String... strings) {
                return clearToken(strings);
            }
        }.execute(token);
    }

    /**
     * Fetches a server exchange code on a worker thread for the account the connected client
     * reports. On success it logs in through SLLib.loginViaGoogle and then clears the code from
     * the local cache.
     */
    final void requestGoogleToken() {
        new AsyncTask<Void, Void, Void>() {
            protected Void fetchGoogleToken(Void... params) {
                //Acquire an auth token.
                List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/plus.login");
                Bundle appActivities = new Bundle();
                appActivities.putString("request_visible_actions",
                        "http://schemas.google.com/AddActivity");

                String scope = String.format("oauth2:server:client_id:%s:api_scope:%s",
                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", TextUtils.join(" ", scopes));
                try {
                    String exchangeCode = GoogleAuthUtil.getToken(JoinFromBranchActivity.this,
                            Plus.AccountApi.getAccountName(googleApiClient), scope);

                    SLLib.loginViaGoogle(exchangeCode);
                    clearGoogleToken(exchangeCode);
                } catch (UserRecoverableAuthException ex) {
                    // The recovery screen must be launched from the UI thread. It is started with
                    // request code 200, and onActivityResult then retries the fetch.
                    final Intent intent = ex.getIntent();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(intent, 200);
                        }
                    });
                    ex.printStackTrace();
                } catch (IOException | GoogleAuthException ex) {
                    showTokenError();
                    ex.printStackTrace();
                }
                return null;
            }

            // Runs on the UI thread to hide progress and toast the failure, since the fetch itself
            // is on a worker thread.
            private void showTokenError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(JoinFromBranchActivity.this, "get Google exchange code failed", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                return fetchGoogleToken(params);
            }
        }.execute();
    }

    /**
     * Records the Google login click and starts the Google connection only when a network is
     * available. Otherwise it shows a toast.
     */
    public void logoutFacebook() {
        trackEventWithValue("LoginWithGoogle", "LoginGoogleBtn_Clicked", "Login With Google", null);

        if (DateFormatter.isNetworkAvailable(getApplicationContext())) {
            connectGoogle();
        } else {
            Toast.makeText(this, getString(R.string.network_is_not_avaliable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the resolution screen with request code 100 when a stored failure offers one. If the
     * intent cannot be sent, the flag is reset and the client simply connects again. With no
     * stored failure it does nothing.
     */
    final void resolveGoogleError() {
        if (googleConnectionResult != null && googleConnectionResult.hasResolution()) {
            try {
                resolvingGoogleError = true;
                googleConnectionResult.startResolutionForResult(this, 100);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                resolvingGoogleError = false;
                googleApiClient.connect();
            }
        }
    }

    /**
     * Does nothing while a connection attempt is already under way, which avoids a second progress
     * indicator.
     */
    private void connectGoogle() {
        buildGoogleApiClient();

        if (!googleApiClient.isConnecting()) {
            connectingGoogle = true;
            googleApiClient.connect();
            showProgress();
            resolveGoogleError();
        }
    }

    /**
     * The client is built once per activity and keyed on googleCallbacks being null. Later calls
     * reuse it.
     */
    private void buildGoogleApiClient() {
        if (googleCallbacks == null) {
            googleCallbacks = new GoogleConnectionListener(this);
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(googleCallbacks).addOnConnectionFailedListener(googleCallbacks)
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
        }
    }

    /**
     * The Facebook helper exists only after the Facebook button was clicked, so it is forwarded
     * only when present.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (facebookHelper != null) {
            facebookHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (facebookHelper != null) {
            facebookHelper.onResume();
        }
    }

    /**
     * Code 100 ends a connection resolution. A non-OK result drops the connecting flag and
     * progress, and the client reconnects either way. A token is requested here only when the
     * client is already connected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                connectingGoogle = false;
                hideProgress();
            }

            resolvingGoogleError = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }

            if (resultCode == RESULT_OK && googleApiClient.isConnected()) {
                requestGoogleToken();
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK && googleApiClient.isConnected()) {
            requestGoogleToken();
        } else if (facebookHelper != null) {
            facebookHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
