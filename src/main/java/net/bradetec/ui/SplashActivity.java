/*
 * Shows the splash layout, creates a launcher shortcut on first start, then posts a delayed
 * message to a SplashHandler: 1 after 500 ms when the application reports ready, 0 after 100 ms
 * otherwise. While the application is not ready, checkDatabaseUpgrade shows a non-cancelable
 * progress dialog and posts message 2; once it is ready, it calls finishSplash. finishSplash
 * clears the handler, then opens HomeActivity when an account exists or TrunxTutorialActivity with
 * a login action otherwise. Outside the debug channel, a MobileAppTracker is set up in onCreate
 * and called on each resume.
 */
package net.bradetec.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.util.Logger;

public class SplashActivity extends AnalyticsActivityBase {

    private static final String TAG = SplashActivity.class.getSimpleName();
    public com.mobileapptracker.MobileAppTracker mobileAppTracker = null;
    private ProgressDialog progressDialog;
    private Handler handler = new SplashHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Create Shortcut if first start
        if (AppConfig.getInstance().isFirstStart()) {
            createShortcut();
            // The flag is cleared right after the broadcast, so the shortcut request goes out on
            // the first start only.
            AppConfig.getInstance().setFirstStart(false);
        }

        if (((MemApplication) getApplication()).getReady()) {
            handler.sendEmptyMessageDelayed(1, 500L);
        } else {
            handler.sendEmptyMessageDelayed(0, 100L);
        }
        if (!AppConfig.isDebugChannel()) {
            initMobileAppTracker();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mobileAppTracker stays null on the debug channel and also when getInstance returned
        // none, hence both checks.
        if (!AppConfig.isDebugChannel() && mobileAppTracker != null) {
            mobileAppTracker.c();
        }
        handleNotificationIntent();
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();

        // The source extra is blanked after tracking, so a later resume with the same intent does
        // not count the notification start again.
        if ("remote_notification".equals(intent.getStringExtra("source"))) {
            Logger.info("source", "analyzeNotification is working");
            intent.putExtra("source", "");
            Analytics.getInstance().trackEvent("StartFromLocalNotification",
                    "Start_From_Local_Notification", "Start from local notification");
        }
    }

    public void createShortcut() {

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.elm_app_icon);

        // duplicate set to false asks the launcher not to add a second copy of a shortcut that
        // already exists.
        shortcut.putExtra("duplicate", false);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut launches this splash screen, so starts from it go through the same
        // readiness checks.
        intent.setClass(this, SplashActivity.class);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        sendBroadcast(shortcut);
    }

    private void openHome(boolean isNewUser) {
        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("intent_key_new_user", isNewUser);
        // Data and the sharedpix_push action from the launching intent are forwarded to
        // HomeActivity; any other action is dropped.
        Uri data = getIntent().getData();
        if (data != null) {
            intent.setData(data);
        }

        String action = getIntent().getAction();
        if ("sharedpix_push".equals(action)) {
            intent.setAction(action);
        }
        startActivity(intent);
        finish();
    }

    final void finishSplash() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // All pending messages are removed before the handler is nulled, so none of them arrives
        // after the activity has moved on.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // A non-empty account goes straight home with isNewUser false; otherwise the tutorial
        // opens with login_action.
        if (!AccountManager.getInstance().isAccountEmpty()) {
            openHome(false);
            finish();
        } else {
            Intent intent = new Intent(this, TrunxTutorialActivity.class);
            intent.setAction("login_action");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The root background is dropped and a collection requested; the try block keeps any
            // failure here, such as findViewById returning null, from propagating out of
            // onDestroy.
            findViewById(R.id.rootview).setBackgroundDrawable(null);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Initialize MobileAppTracker tracking
    private void initMobileAppTracker() {
        com.mobileapptracker.MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
        mobileAppTracker = com.mobileapptracker.MobileAppTracker.getInstance();
        if (mobileAppTracker != null) {
            mobileAppTracker.setReferralSources(this);

            if (((MemApplication) getApplication()).getHasLocalData()) {
                mobileAppTracker.a(true);
            }
        }
    }

    final boolean isAppReady() {
        return ((MemApplication) getApplication()).getReady();
    }

    final void checkDatabaseUpgrade() {
        // The dialog is created only once, so repeat calls while not ready neither show a second
        // dialog nor post message 2 again.
        if (!((MemApplication) getApplication()).getReady()) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", "Upgrading Database...",
                        true, false);
                handler.sendEmptyMessageDelayed(2, 100L);
            }
        } else {
            finishSplash();
        }
    }
}
