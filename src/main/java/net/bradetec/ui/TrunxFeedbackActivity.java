/*
 * Feedback screen whose rows and bug report controls depend on a mode number read from the
 * launching intent's action. Row taps open the support form, a guide URL, a share chooser or app
 * rating. In mode 4 a switch turns bug report mode on and off. Sending a report writes the user's
 * message and device details to a file, asks SLLib to prepare a log archive and shows a waiting
 * dialog. The ready archive arrives as a MomentStore message and is handed to LogUploader with
 * uploadListener, while zipLogCancelled and zipLogPath carry state between these steps and
 * onBugReportUploaded reports the outcome.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.core.LogUploader;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TrunxAccount;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

public class TrunxFeedbackActivity extends TrunxOptionsActivity {

    /**
     * Ranges from 0 to 4, matching the five rows of optionTitleIds and optionIconIds; 0 is the
     * fallback for any missing, non-numeric or out-of-range action.
     */
    int feedbackMode = 0;
    private ListView feedbackChannels = null;

    private AlertDialog waitingDialog;
    /**
     * Set by the waiting dialog's cancel button and cleared when a new report starts; tells the
     * archive-ready handler to delete the archive instead of uploading it.
     */
    private boolean zipLogCancelled = false;
    private SwitchView bugReportSwitch;
    View bugView, bugReportSendView;
    /**
     * Path of the prepared log archive, taken from the archive-ready message; null until the first
     * archive arrives and set to an empty string after a successful delete.
     */
    String zipLogPath;

    /**
     * Parallel tables: row n here holds title string ids and row n of optionIconIds holds the
     * matching icons at the same positions, so both rows must keep equal length and order. Row 0
     * is empty and row 4 is the only one with all four entries.
     */
    int[][] optionTitleIds = {
            {},
            {R.string.options_menu_feedback_contact_us,
                    R.string.options_menu_feedback_rate_this_app, R.string.options_menu_feedback_share_the_love},
            {R.string.options_menu_feedback_display_guide, R.string.options_menu_feedback_contact_us},
            {R.string.options_menu_feedback_contact_us},
            {R.string.options_menu_feedback_display_guide, R.string.options_menu_feedback_contact_us, R.string.options_menu_feedback_rate_this_app, R.string.options_menu_feedback_share_the_love}
    };
    int[][] optionIconIds = {
            {},
            {R.drawable.sidemenu_elem_mail, R.drawable.sidemenu_elem_rateus, R.drawable.sidemenu_elem_sharethelove},
            {R.drawable.sidemenu_elem_gettingstarted, R.drawable.sidemenu_elem_mail},
            {R.drawable.sidemenu_elem_mail},
            {R.drawable.sidemenu_elem_gettingstarted, R.drawable.sidemenu_elem_mail, R.drawable.sidemenu_elem_rateus, R.drawable.sidemenu_elem_sharethelove}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedbackMode = 0;
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric action,
            // which the catch turns into the default mode. For example, action "4" gives mode 4,
            // while "7" fails the range test and keeps 0.
            int mode = Integer.parseInt(getIntent().getAction());
            if (mode >= 1 && mode < 5) {
                feedbackMode = mode;
            }
        } catch (NumberFormatException e) {
            // not a mode number; keep the default mode
        }

        setTitle(getResources().getString(R.string.feedback));
        setLeftIcon(R.drawable.sidemenu_elem_feedback_purp);

        // Looked up in every mode because onBugReportUploaded also uses it; only mode 4 makes it
        // visible.
        bugReportSendView = findViewById(R.id.bug_report_send_email);

        // Modes 0 to 2 only record a page view, mode 3 does nothing extra, and mode 4 builds the
        // bug report controls.
        switch (feedbackMode) {
            case 0:
                trackPage("Feedback-Happy Page");
                break;
            case 1:
                trackPage("Feedback-Confused Page");
                break;
            case 2:
                trackPage("Feedback-Unhappy Page");
                break;
            case 4:
                // mode 4 shows the bug report controls
                View container = findViewById(R.id.bug_report_container);
                FontUtils.applyTypeface(FontUtils.proximaRegular(), container);
                FontUtils.applyTypeface(FontUtils.proximaRegular(), findViewById(R.id.bug_report_desc));
                container.setVisibility(View.VISIBLE);
                bugReportSwitch = (SwitchView) findViewById(R.id.bug_report_switch);
                bugReportSwitch.setValue(SLLib.getBugReportMode());
                bugView = findViewById(R.id.bug);
                FontUtils.applyTypeface(FontUtils.proximaLight(), bugReportSendView);
                // Both the bug view and the send link follow the stored bug report mode at
                // start-up.
                bugView.setEnabled(bugReportSwitch.getValue());
                bugReportSendView.setVisibility(bugReportSwitch.getValue() ? View.VISIBLE : View.GONE);
                bugReportSendView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBugReportDialog();
                        Analytics.getInstance().trackEvent("FeedbackBeforeSendBugReport", "FeedbackBeforeSendBugReportBtn_Clicked", "Feedback before send bug report");
                    }
                });
                // The branches below update SLLib, the views and the switch value themselves.
                bugReportSwitch.setOnPreferenceClickListener(new SwitchStateListener() {
                    @Override
                    public void onSwitchStateChanged(final SwitchView view, boolean newValue) {
                        // A true value opens a non-cancelable confirmation; only its yes button
                        // turns bug report mode off, disables the bug view, hides the send link
                        // and sets the switch to false, while no leaves everything as it is. The
                        // analytics event is sent when the dialog opens, whatever the answer.
                        if (newValue) {
                            new AlertDialog.Builder(TrunxFeedbackActivity.this)
                                    .setMessage(R.string.bug_report_confirm_dialog)
                                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SLLib.setBugReportMode(false);
                                            bugView.setEnabled(false);
                                            bugReportSendView.setVisibility(View.GONE);
                                            view.setValue(false);
                                        }
                                    })
                                    .setPositiveButton(R.string.no, null)
                                    .setCancelable(false)
                                    .create()
                                    .show();
                            Analytics.getInstance().trackEvent("FeedbackTurnOffBugReport", "FeedbackTurnOffBugReportBtn_Clicked", "Feedback turn off bug report");

                        } else {
                            // A false value turns the mode on: topContainer is made visible and
                            // the tip fragment is added to it on the back stack, so onBackPressed
                            // can pop it.
                            FragmentManager fm = TrunxFeedbackActivity.this.getSupportFragmentManager();
                            findViewById(R.id.topContainer).setVisibility(View.VISIBLE);
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.add(R.id.topContainer, new BugReportModeTipFragment());
                            transaction.commit();
                            SLLib.setBugReportMode(true);
                            bugView.setEnabled(true);
                            bugReportSendView.setVisibility(View.VISIBLE);
                            view.setValue(true);
                            Analytics.getInstance().trackEvent("FeedbackTurnOnBugReport", "FeedbackTurnOnBugReportBtn_Clicked", "Feedback turn on bug report");
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Removed again in onDestroy; the listener field is initialised before onCreate runs, so
        // it is never null here.
        MomentStore.getInstance().addMomentListener(logMessageListener);
    }

    /**
     * Overwrites logPath with four labelled lines: DEVICE, APP as versionName-versionCode, OS as
     * Android plus the release, and Mes with the user's text, each ending in a newline. Failures
     * are printed and swallowed, so the caller carries on even if nothing was written.
     */
    final void writeReportFile(String logPath, String message) {

        StringBuffer sb = new StringBuffer();
        sb.append("DEVICE:").append(AppConfig.getDeviceModel()).append("\n")
                .append("APP:").append(AppConfig.versionName).append("-").append(AppConfig.versionCode).append("\n")
                .append("OS:").append("Android ").append(Build.VERSION.RELEASE).append("\n")
                .append("Mes:").append(message).append("\n");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(logPath);
            // The bytes use the platform default charset.
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops archive messages from reaching this activity once it is destroyed.
        MomentStore.getInstance().removeMomentListener(logMessageListener);
    }

    @Override
    public void onBackPressed() {
        // An open tip fragment is closed first; the activity only handles back normally once the
        // back stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else super.onBackPressed();
    }

    @Override
    protected void addContent(ViewGroup body) {
        View photoPickerLayout = View.inflate(this, R.layout.feedback_layout, null);
        body.addView(photoPickerLayout);
        feedbackChannels = (ListView) findViewById(R.id.feedback_channels);
        FeedbackMenuAdapter adapter = new FeedbackMenuAdapter(this);
        feedbackChannels.setAdapter(adapter);
        // Taps are dispatched by channelItemClickListener.
        feedbackChannels.setOnItemClickListener(channelItemClickListener);
        feedbackChannels.setDivider(null);
    }

    /**
     * Dispatches on the clicked row view's id, compared against the title string resource ids, so
     * a row whose id matches none of them does nothing.
     */
    private AdapterView.OnItemClickListener channelItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
            final Context context = getApplicationContext();
            switch (view.getId()) {
                case R.string.options_menu_feedback_contact_us:
                    com.uservoice.uservoicesdk.a_2 config = new com.uservoice.uservoicesdk.a_2("support.example");
                    config.a(false);
                    config.b(false);
                    // The account's uid, realName and userName are passed on only when uid is
                    // non-empty.
                    TrunxAccount account = AccountManager.getInstance().getCurrentAccount();
                    if (!TextUtils.isEmpty(account.uid)) {
                        config.a(account.uid, account.realName, account.userName);
                    }
                    com.uservoice.uservoicesdk.j.a(config, TrunxFeedbackActivity.this);
                    com.uservoice.uservoicesdk.j.a(TrunxFeedbackActivity.this);
                    Analytics.getInstance().trackEvent("FeedbackUserVoice", "FeedbackUserVoiceBtn_Clicked", "Feedback user voice");
                    break;

                case R.string.options_menu_feedback_display_guide:
                    Analytics.getInstance().trackEvent("FeedbackGettingStart", "FeedbackGettingStartBtn_Clicked", "Feedback getting start");
                    // ActivityNotFoundException means no app can open the guide URL, and a toast
                    // is shown instead; the analytics event above is recorded either way.
                    try {
                        String url = getString(R.string.options_menu_feedback_guide_url);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(TrunxFeedbackActivity.this, getString(R.string.options_menu_feedback_guide_url_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.string.options_menu_feedback_share_the_love:
                    // Plain-text ACTION_SEND carrying the share body; the analytics event is
                    // recorded only if startActivity did not throw.
                    try {
                        String content = getString(R.string.options_menu_feedback_share_the_love_body);
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                        startActivity(sendIntent);
                        Analytics.getInstance().trackEvent("FeedbackShareTheLove", "FeedbackShareTheLoveBtn_Clicked", "Feedback share the love");
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(TrunxFeedbackActivity.this, getString(R.string.options_menu_feedback_share_the_love_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.string.options_menu_feedback_rate_this_app:
                    DateFormatter.rateApp(TrunxFeedbackActivity.this);
                    Analytics.getInstance().trackEvent("FeedbackRateThisApp", "FeedbackRateThisAppBtn_Clicked", "Feedback rate this app");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the waiting dialog unless one is already showing, so repeated calls do not stack
     * dialogs. Its cancel button sets zipLogCancelled, cancels the current upload and deletes any
     * archive already recorded in zipLogPath.
     */
    final void logoutNone() {
        if (waitingDialog == null || !waitingDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrunxFeedbackActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            LayoutInflater inflater = LayoutInflater.from(TrunxFeedbackActivity.this);
            View dialogView = inflater.inflate(R.layout.trunx_waiting_dialog, null);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    zipLogCancelled = true;
                    LogUploader.cancelCurrent();
                    deleteZipLog();
                }
            });
            waitingDialog = builder.create();
            waitingDialog.show();
        }
    }

    /**
     * Nulling the field lets the next logoutNone build a fresh dialog.
     */
    final void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * Only message 40 is acted on. Outside a cancel, a successful archive starts LogUploader with
     * uploadListener, the step that follows showBugReportDialog's continue button; a failed one
     * shows an error and closes the waiting dialog.
     */
    private MomentListenerAdapter logMessageListener = new MomentListenerAdapter() {
        @Override
        public void onMessageReceived(Message msg) {
            switch (msg.what) {
                // log archive prepared; arg1 > 0 on success
                case 40:
                    // After a cancel the prepared archive is deleted and no upload starts.
                    if (zipLogCancelled) {
                        if (msg.arg1 > 0) {
                            // Stored first because deleteZipLog reads the path from zipLogPath.
                            zipLogPath = (String) msg.obj;
                            deleteZipLog();
                        }
                        break;
                    }
                    if (msg.arg1 > 0) {
                        zipLogPath = (String) msg.obj;
                        LogUploader.start(zipLogPath, uploadListener);
                    } else {
                        Toast.makeText(TrunxFeedbackActivity.this, R.string.undefined_error, Toast.LENGTH_LONG).show();
                        dismissWaitingDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created during field initialisation, so it exists before any upload can start.
     */
    SubmitResultCallback uploadListener = new SubmitResultCallback(this);

    /**
     * Without network only a toast is shown. Otherwise the dialog's continue button, when SLLib
     * gives a non-empty message path, writes the report file, clears the cancel flag, starts
     * archive preparation, shows the waiting dialog and disables the bug view; an empty path makes
     * continue do nothing.
     */
    final void showBugReportDialog() {
        if (!DateFormatter.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_is_not_avaliable, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrunxFeedbackActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            LayoutInflater inflater = LayoutInflater.from(TrunxFeedbackActivity.this);
            View contentView = inflater.inflate(R.layout.log_user_message_dialog, null);
            builder.setView(contentView);
            builder.setTitle(R.string.bug_report_feedback_title);
            final TextView messageView = (TextView) contentView.findViewById(R.id.text);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String userMessagePath = SLLib.getUserExtraMessagePath();
                    if (!TextUtils.isEmpty(userMessagePath)) {
                        String message = messageView.getText().toString();
                        writeReportFile(userMessagePath, message);
                        // Cleared before preparation starts so a cancel from an earlier attempt
                        // does not discard this archive.
                        zipLogCancelled = false;
                        SLLib.prepareZipLogFiles();
                        logoutNone();
                        bugView.setEnabled(false);
                    }
                }
            });
            AlertDialog bugDialog = builder.create();
            bugDialog.show();
        }
    }

    /**
     * On success bug report mode is switched off in SLLib and on the switch, the send link is
     * hidden and the archive deleted; on failure only an error toast is shown. The waiting dialog
     * is dismissed in both cases.
     */
    void onBugReportUploaded(boolean result) {
        if (result) {
            Toast.makeText(this, R.string.bug_report_upload_success, Toast.LENGTH_SHORT).show();
            SLLib.setBugReportMode(false);
            bugReportSwitch.setValue(false);
            bugReportSendView.setVisibility(View.GONE);
            deleteZipLog();
            Analytics.getInstance().trackEvent("FeedbackAfterSendBugReport", "FeedbackAfterSendBugReportBtn_Clicked", "Feedback after send bug report");
        } else {
            Toast.makeText(this, R.string.undefined_error, Toast.LENGTH_LONG).show();
        }
        dismissWaitingDialog();
    }

    final void deleteZipLog() {
        // nothing to delete before the log archive has been prepared
        if (zipLogPath == null) {
            return;
        }
        try {
            // commons-io forceDelete throws IOException when the file is missing or cannot be
            // removed; the error is printed and zipLogPath keeps its value.
            org.apache.commons.io.FileUtils.forceDelete(new File(zipLogPath));
            zipLogPath = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
