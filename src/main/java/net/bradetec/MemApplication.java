/*
 * Sets up app-wide services once per process in onCreate, in a fixed order, and holds
 * process-level flags. The native library is set up on one of two paths. When SLLib reports that
 * an upgrade is needed, ready is cleared, InitTask does the work in the background, and
 * MemApplicationInitObserver finishes the setup; otherwise the same steps run inline. Both paths
 * end with AppConfig initialized again, storage set up when an account exists, DateFormatter
 * initialized and the quota refreshed, so a change to one path needs the same change in the other.
 */
package net.bradetec;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.ShareTargetManager;
import net.bradetec.eventbus.MediaQuery;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.ui.GridSizeCalculator;
import net.bradetec.ui.sharepix.SharepixHandler;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.LocationResolver;
import net.bradetec.util.Logger;

public class MemApplication extends Application {
    private boolean sessionActive;
    private boolean hasLocalData;

    /**
     * Stays true unless an upgrade is required; in that case it is false until the observer's
     * onInitComplete sets it back.
     */
    private boolean ready = true;
    private boolean debugMode = false;
    private boolean notifyEnabled;

    private InitObserver initObserver = new MemApplicationInitObserver(this);

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept in a static field so getAppContext works without an instance; it is null before
        // onCreate runs.
        appContext = this.getApplicationContext();

        // initialize configurations (first: analytics reads the channel from it)
        AppConfig.getInstance().init(this.getApplicationContext());
        // initialize analytics tool
        Analytics.getInstance().init(this.getApplicationContext());

        CoreMessageHandler.init(this.getApplicationContext());

        ShareTargetManager.getInstance().setContext(this);
        ShareTargetManager.getInstance().load("image/*");

        // initialize sharepix handler
        SharepixHandler.getInstance();

        FontUtils.init(this.getApplicationContext());

        // initialize location utility
        LocationResolver.initialize(this.getApplicationContext());

        // checkLocalData reads AppConfig.appDir, so it has to follow the AppConfig init above.
        checkLocalData();
        updateScreenSize();
        GridSizeCalculator.getInstance().updateFromApplication(this);

        MediaQuery.getInstance().setContext(this.getApplicationContext());

        // initialize the native library, upgrading its data in the background first if required
        if (SLLib.checkIfUpgradeIsRequired(AppConfig.appDir)) {
            setReady(false);
            InitTask.getInstance().addObserver(initObserver);
            InitTask.getInstance().execute();
        }
        else{
            setReady(true);
            SLLib.init(AppConfig.appDir);
            SLLib.setAppConfig(AppConfig.deviceIdHash, AppConfig.versionName, 2);

            // Runs again here after SLLib is set up, as the background path's observer also does.
            AppConfig.getInstance().init(this.getApplicationContext());
            if (!AccountManager.getInstance().isAccountEmpty()) {
                AppConfig.getInstance().setupStorage();
            }
            DateFormatter.init(this.getApplicationContext());

            MomentStore.getInstance().refreshQuota();
        }

        Logger.info("noti", "enable: " + DateFormatter.isNotificationEnabled(this));
    }

    /**
     * Sends the longer display side as height and the shorter as width, so portrait 1080x1920 and
     * landscape 1920x1080 both give 1920 high and 1080 wide. On any exception, the sizes are not
     * sent.
     */
    private void updateScreenSize() {
        try {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            SLLib.setScreenHeight(height > width ? height : width);
            SLLib.setScreenWidth(height > width ? width : height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean value) {
        sessionActive = value;
    }

    public boolean getHasLocalData() {
        return hasLocalData;
    }

    /**
     * Package-private, so only code in this package, such as the init observer, can change
     * readiness.
     */
    final void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getReady() {
        return this.ready;
    }

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sets hasLocalData only when appDir is non-empty, names an existing directory and holds at
     * least one entry; nothing here sets it back to false.
     */
    private void checkLocalData() {
        if (!TextUtils.isEmpty(AppConfig.appDir)) {
            File dir = new File(AppConfig.appDir);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files.length != 0) {
                    hasLocalData = true;
                }
            }
        }
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean value) {
        debugMode = value;
    }

    public boolean getNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean value) {
        notifyEnabled = value;
    }
}
