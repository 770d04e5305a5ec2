/*
 * Lets the user link or unlink Facebook, Instagram and Dropbox accounts, switch a background
 * import service on or off, and fetch a desktop uploader code to copy. The three account switches
 * mirror the snsInfo field. onResume and the AccountManager listener reload that field, and
 * refreshSnsState pushes it into the switches. A switch tap does one of three things: it opens an
 * OAuth URL in the browser, starts a Facebook SDK session, or registers bindCallback with
 * CoreMessageHandler before an SLLib connect call. Each bindCallback method clears that
 * registration before it updates a switch and shows a toast. The uploader code is requested
 * through SLLib and comes back through uploaderIdListener on MomentStore, which caches it in
 * desktopUploaderId.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.SnsInfoListener;
import net.bradetec.SnsInfoListenerAdapter;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.SocialConnectListener;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.extras.facebook.FacebookManager;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SnsInfo;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.ImportServiceControl;

public class TrunxSyncAccountsActivity extends TrunxOptionsActivity {

    /**
     * Permissions asked for when bindFacebook opens a Facebook read session; FACEBOOK_PERMISSIONS
     * refers to this same list.
     */
    public static final List<String> READ_PERMISSIONS =
            Arrays.asList("public_profile", "user_photos", "email");
    public static final List<String> FACEBOOK_PERMISSIONS = READ_PERMISSIONS;
    /**
     * Last known link state. It stays null until onResume or a successful onSnsInfoChanged fills
     * it. While it is null, refreshSnsState turns Instagram and Dropbox off and leaves Facebook as
     * it is.
     */
    SnsInfo snsInfo;
    SwitchView facebookSwitch, instagramSwitch, dropboxSwitch;
    TextView getSignCodeView;
    /**
     * Empty until the first non-empty code arrives. Once it is set, a tap on getSignCodeView shows
     * the dialog again without a new SLLib request.
     */
    String desktopUploaderId;
    /**
     * Non-null only while a waiting dialog made by showLoadingDialog exists; dismissLoadingDialog
     * sets it back to null.
     */
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getResources().getString(R.string.options_menu_profile_title));
        this.setLeftIcon(R.drawable.sidemenu_elem_link_purple);

        facebookSwitch = (SwitchView) findViewById(R.id.facebook);
        instagramSwitch = (SwitchView) findViewById(R.id.instagram);
        dropboxSwitch = (SwitchView) findViewById(R.id.dropbox);
        getSignCodeView = (TextView) findViewById(R.id.get_sign_code);
        getSignCodeView.setOnClickListener(getSignCodeClickListener);


        // Removed again in onDestroy. snsInfo is still null here, so refreshSnsState shows
        // Instagram and Dropbox as off until onResume loads real values.
        AccountManager.getInstance().addListener(snsListener);
        refreshSnsState();

        facebookSwitch.setTypeface(FontUtils.proximaLight());
        facebookSwitch.setTextSize(19);
        instagramSwitch.setTypeface(FontUtils.proximaLight());
        instagramSwitch.setTextSize(19);
        dropboxSwitch.setTypeface(FontUtils.proximaLight());
        dropboxSwitch.setTextSize(19);

        facebookSwitch.setOnPreferenceClickListener(switchClickListener);
        instagramSwitch.setOnPreferenceClickListener(switchClickListener);
        dropboxSwitch.setOnPreferenceClickListener(switchClickListener);

        FontUtils.applyTypeface(FontUtils.proximaLight(), findViewById(R.id.linkd_sources_tip));
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), getSignCodeView);

        AccountManager.getInstance().refreshUserInfo();
        // User info is always refreshed, but the SNS info refresh is only started when a network
        // is available.
        if (DateFormatter.isNetworkAvailable(this)) {
            SLLib.refreshSnsInfo();
        }

        SwitchView importPermissionSwitch = (SwitchView) findViewById(R.id.import_permission);
        importPermissionSwitch.setValue(AppConfig.getInstance().isImportPermission());
        importPermissionSwitch.setOnCheckedChangeListener(new SwitchToggleListener() {
            @Override
            public void onSwitchChanged(SwitchView switchView, boolean isChecked) {
                // Both flags are stored before the service is started or stopped, so the stored
                // setting matches the service state that was asked for.
                AppConfig.getInstance().setImportPermission(isChecked);
                AppConfig.getInstance().setRestartImportService(isChecked);

                if (isChecked) {
                    ImportServiceControl.startImportService(TrunxSyncAccountsActivity.this);
                } else {
                    ImportServiceControl.stopImportService(TrunxSyncAccountsActivity.this);
                }
            }
        });

        importPermissionSwitch.setTypeface(FontUtils.proximaLight());
        importPermissionSwitch.setTextSize(19);
        MomentStore.getInstance().addMomentListener(uploaderIdListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume, so a link completed in the browser through an OAuth URL shows
        // up once the user returns.
        snsInfo = AccountManager.getInstance().getSnsInfo();
        refreshSnsState();

        // The toast appears on any resume while the activity's current intent carries one of these
        // two action strings.
        if ("action_instagram_auth_success".equals(getIntent().getAction())) {
            Toast.makeText(this, R.string.sns_instagram_is_importing, Toast.LENGTH_SHORT).show();
        } else if ("action_dropbox_auth_success".equals(getIntent().getAction())) {
            Toast.makeText(this, R.string.sns_dropbox_is_importing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each registration made in onCreate or by a tap is undone, so singleton callbacks no
        // longer reach this destroyed activity.
        MomentStore.getInstance().removeMomentListener(uploaderIdListener);
        AccountManager.getInstance().removeListener(snsListener);
        CoreMessageHandler.getInstance().setSocialListener(null);
        snsListener = null;
    }

    @Override
    protected void addContent(ViewGroup parent) {
        // The findViewById calls in onCreate run after super.onCreate and expect the views of this
        // layout to be in the hierarchy.
        parent.addView(View.inflate(this, R.layout.options_sync_accounts_layout, null));
    }

    private SnsInfoListener snsListener = new SnsInfoListenerAdapter() {
        @Override
        public void onSnsInfo(SnsInfo snsInfo) {
            // Only the Instagram switch is updated, directly from the argument; the snsInfo field
            // is left unchanged.
            instagramSwitch.setValue(snsInfo.instagram);
        }

        @Override
        public void onSnsInfoChanged(boolean success, SnsInfo snsInfo) {
            if (success) {
                // The field is reloaded from AccountManager rather than taken from the argument.
                // The argument is used only for the Facebook check below.
                TrunxSyncAccountsActivity.this.snsInfo = AccountManager.getInstance().getSnsInfo();
                refreshSnsState();

                if (!snsInfo.facebook) {
                    // When Facebook is no longer linked, the local SDK session is logged out and
                    // the manager's stored state is cleared.
                    FacebookManager.getInstance().logout(TrunxSyncAccountsActivity.this);
                    FacebookManager.getInstance().clearCoreState();
                }
            }
        }
    };
    private View.OnClickListener getSignCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled to block repeat taps. onTagNameChanged enables it again once its dialog is
            // shown.
            v.setEnabled(false);
            if (TextUtils.isEmpty(desktopUploaderId)) {
                SLLib.GetCodeForDesktopUploader();
                showLoadingDialog();
            } else {
                // A cached code skips the network round trip and goes straight to the dialog path.
                uploaderIdListener.onTagNameChanged(desktopUploaderId);
            }

            Analytics.getInstance().trackEvent("RequestDesktopUploaderID",
                    "SyncedAccountRequestDesktopUploaderBtn_Clicked",
                    "Request Desktop Uploader ID");
        }
    };

    /**
     * Receives the uploader code. An empty or null name is treated as failure: an error dialog is
     * shown and nothing is cached.
     */
    MomentListenerAdapter uploaderIdListener = new MomentListenerAdapter() {
        @Override
        public void onTagNameChanged(final String name) {
            dismissLoadingDialog();

            AlertDialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(TrunxSyncAccountsActivity.this,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            if (TextUtils.isEmpty(name)) {
                dialog = builder.setMessage(R.string.undefined_error)
                        .setPositiveButton(R.string.cancel, null).create();
                Analytics.getInstance().trackEvent("RequestDesktopUploaderIDFailure",
                        "SyncedAccountRequestDesktopUploaderFailure",
                        "Request Desktop Uploader ID (failure)");
            } else {
                dialog = builder.setTitle(getString(R.string.uploader_id_dialog_title_format, name))
                        .setMessage(R.string.uploader_id_tip)
                        .setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setText(name);
                            }
                        })
                        .setNegativeButton(R.string.ok, null)
                        .create();
                // Cached only on success, so a failed request lets the next tap ask SLLib again.
                TrunxSyncAccountsActivity.this.desktopUploaderId = name;
                Analytics.getInstance().trackEvent("RequestDesktopUploaderIDSuccess",
                        "SyncedAccountRequestDesktopUploaderSuccess",
                        "Request Desktop Uploader ID (success)");
            }
            dialog.show();
            getSignCodeView.setEnabled(true);
        }
    };

    final void showLoadingDialog(){
        // A new dialog is built only when none exists or the current one is hidden. Cancelling it,
        // for example with back, clears the reference through dismissLoadingDialog.
        if (null==loadingDialog||!loadingDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            View view = LayoutInflater.from(this).inflate(R.layout.trunx_waiting_dialog, null);
            builder.setView(view);
            loadingDialog = builder.create();
            loadingDialog.show();
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                }
            });
        }
    }

    final void dismissLoadingDialog(){
        // Does nothing when no waiting dialog exists, which is the case when the code came from
        // the cache.
        if (loadingDialog!=null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    SwitchStateListener switchClickListener = new SwitchStateListener() {

        @Override
        public void onSwitchStateChanged(SwitchView switchView,
                                         boolean switchState) {
            // The tapped switch is chosen by view id; taps from other views do nothing.
            switch (switchView.getId()) {
                case R.id.facebook:
                    // A true state calls connectFacebook (an SLLib call with false); a false state
                    // calls bindFacebook (a new SDK login).
                    if (switchState) {
                        connectFacebook();
                    } else {
                        bindFacebook();
                    }

                    break;
                case R.id.instagram:
                    if (DateFormatter.isNetworkAvailable(TrunxSyncAccountsActivity.this)) {
                        if (switchState) {
                            // The callback is registered before the SLLib call so its result
                            // reaches bindCallback. The switch is set to off right away, and
                            // onInstagramConnected may turn it back on if there is an error.
                            CoreMessageHandler.getInstance().setSocialListener(bindCallback);
                            SLLib.ConnectInstagram(false);
                            instagramSwitch.setValue(false);
                        } else {
                            // The OAuth flow runs in the browser, and onResume picks up the
                            // result.
                            String url = SLLib.getInstagramOauthUrl();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(TrunxSyncAccountsActivity.this, getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case R.id.dropbox:
                    if (DateFormatter.isNetworkAvailable(TrunxSyncAccountsActivity.this)) {
                        if (switchState) {
                            // Same pattern as Instagram. Dropbox results arrive through
                            // onSocialBound, which updates dropboxSwitch.
                            CoreMessageHandler.getInstance().setSocialListener(bindCallback);
                            SLLib.ConnectDropbox(false);
                            dropboxSwitch.setValue(false);
                        } else {
                            String url = SLLib.getDropboxOauthUrl();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(TrunxSyncAccountsActivity.this, getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    final void refreshSnsState() {
        // Leaves everything unchanged if any switch is missing. The Facebook switch is only set
        // when snsInfo is known.
        if (instagramSwitch != null && facebookSwitch != null && dropboxSwitch != null) {
            if (snsInfo != null) {
                instagramSwitch.setValue(snsInfo.instagram);
                dropboxSwitch.setValue(snsInfo.dropbox);
            } else {
                instagramSwitch.setValue(false);
                dropboxSwitch.setValue(false);
            }
            if (snsInfo!=null)
                facebookSwitch.setValue(snsInfo.facebook);
        }
    }

    /**
     * Passed as the status callback to both session-open paths in bindFacebook.
     */
    private Session.StatusCallback sessionStatusHandler = new SessionStatusHandler(this);

    /**
     * Any active session is closed and its token cleared first, so login starts from a fresh
     * FacebookManager session. A session that is neither opened nor closed is opened for read with
     * request code 1000, and its result returns through onActivityResult. Otherwise
     * openActiveSession is used with login UI allowed. The switch stays disabled until
     * onFacebookConnected runs, or until requestFacebookUser gets no user.
     */
    final void bindFacebook() {
        if (DateFormatter.isNetworkAvailable(this)) {
            Session session = Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
            }

            FacebookManager.getInstance().clearCoreState();

            session = FacebookManager.getInstance().openSession(this);
            Session.setActiveSession(session);

            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(sessionStatusHandler)
                        .setPermissions(FACEBOOK_PERMISSIONS)
                        .setRequestCode(1000));
            } else {
                Session.openActiveSession(this, true, sessionStatusHandler);
            }

            facebookSwitch.setEnabled(false);
        } else {
            Toast.makeText(this, getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    SocialConnectListener bindCallback = new SocialConnectListener() {
        @Override
        public void onSocialBound(int errorCode, boolean binded) {
            CoreMessageHandler.getInstance().setSocialListener(null);

            if (!binded) {
                // An unlink failure leaves the switch on when errorCode is non-zero. Example: 2001
                // sets it on and shows the unbind_failured string.
                dropboxSwitch.setValue(errorCode != 0);
                switch (errorCode) {
                    case 2001:
                        Toast.makeText(TrunxSyncAccountsActivity.this,
                                getString(R.string.unbind_failured), Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        Toast.makeText(TrunxSyncAccountsActivity.this,
                                getString(R.string.unbind_failured_network_eror), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onFacebookConnected(int errorCode, boolean binded) {
            // Cleared first, so one registration serves exactly one result.
            CoreMessageHandler.getInstance().setSocialListener(null);
            facebookSwitch.setEnabled(true);

            // snsInfo is refreshed here, but the switches are set from errorCode below and not
            // through refreshSnsState.
            snsInfo = AccountManager.getInstance().getSnsInfo();
            // The switch ends up on only when a bind succeeded or an unbind failed. Example:
            // binded false with errorCode -1 turns it on and shows unbind_failured_network_eror.
            if (binded) {
                facebookSwitch.setValue(errorCode == 0);
            } else {
                facebookSwitch.setValue(errorCode != 0);
            }

            // An empty tip means no error toast. Code 0 shows its own importing toast, and only
            // after a bind.
            String tip = "";
            switch (errorCode) {
                case 0:
                    if (binded) {
                        Toast.makeText(TrunxSyncAccountsActivity.this,
                                R.string.sns_facebook_is_importing, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -1:
                    tip = getString(binded ? R.string.bind_failured_network_eror
                            : R.string.unbind_failured_network_eror);
                    break;
                case 2001:
                    tip = getString(binded ? R.string.bind_failured
                            : R.string.unbind_failured);
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(tip)) {
                Toast.makeText(TrunxSyncAccountsActivity.this, tip, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onInstagramConnected(int errorCode, boolean binded) {
            CoreMessageHandler.getInstance().setSocialListener(null);
            if (!binded) {
                // Same rule as Dropbox: the switch stays on only when the unlink failed with a
                // non-zero code.
                instagramSwitch.setValue(errorCode != 0);
                switch (errorCode) {
                    case -1:
                        Toast.makeText(TrunxSyncAccountsActivity.this,
                                getString(R.string.unbind_failured_network_eror), Toast.LENGTH_SHORT).show();
                        break;
                    case 2001:
                        Toast.makeText(TrunxSyncAccountsActivity.this,
                                getString(R.string.unbind_failured), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The active session, or a new one from FacebookManager, supplies the token and its expiry in
     * epoch milliseconds. The user id comes from AppConfig. The local session is closed and
     * cleared right after the SLLib call; the switch stays disabled until onFacebookConnected.
     */
    final void connectFacebook() {
        if (DateFormatter.isNetworkAvailable(this)) {
            facebookSwitch.setEnabled(false);
            Session session = Session.getActiveSession();
            if (session == null) {
                session = FacebookManager.getInstance().openSession(this);
            }

            String id = AppConfig.getInstance().getFacebookUserId();
            CoreMessageHandler.getInstance().setSocialListener(bindCallback);
            SLLib.ConnectFacebook(false, id, session.getAccessToken(), session.getExpirationDate().getTime());
            session.closeAndClearTokenInformation();
            FacebookManager.getInstance().clearCoreState();
        } else {
            Toast.makeText(this, getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    void requestFacebookUser(Session session) {
        // Asynchronous Graph "me" request. With a user, it passes true, the user id and the
        // current active session's token to SLLib. With no user, it only enables the switch again.
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        CoreMessageHandler.getInstance().setSocialListener(bindCallback);
                        SLLib.ConnectFacebook(true, user.getId(), session.getAccessToken(), session.getExpirationDate().getTime());
                    }
                } else {
                    facebookSwitch.setEnabled(true);
                }
            }
        }).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();

        if (session != null) {
            // Forwards results such as the login started with request code 1000 to the active
            // Facebook session so its open request can finish.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
