/*
 * Drives the splash screen through messages: 0 runs the database upgrade check, 1 finishes the
 * splash, and 2 polls every 100 ms until the app is ready and then finishes it.
 */
package net.bradetec.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class SplashHandler extends Handler {
    /**
     * A weak reference lets a destroyed activity be collected while messages are still queued;
     * handleMessage then does nothing.
     */
    private WeakReference<SplashActivity> activityRef;

    public SplashHandler(SplashActivity activity) {
        activityRef = new WeakReference<SplashActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        SplashActivity s = activityRef.get();
        if (s == null) {
            return;
        }

        switch (msg.what) {
            case 0:
                s.checkDatabaseUpgrade();
                break;

            case 1:
                s.finishSplash();
                break;

            case 2:
                // Poll until the app is ready
                if (s.isAppReady()) {
                    s.finishSplash();
                } else {
                    sendEmptyMessageDelayed(2, 100);
                }
                break;
        }
    }
}
