/*
 * Base activity that reports each screen session to Google Analytics (EasyTracker) and Flurry
 * between onStart and onStop, activates Facebook app-event logging on each resume, and forwards
 * page and event tracking to the shared Analytics instance. All vendor session calls are skipped
 * on the debug channel.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;

public class AnalyticsActivityBase extends FragmentActivity {
    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop use the same check, so every session that starts is also ended.
        if (!AppConfig.isDebugChannel()) {
            EasyTracker.getInstance(this).activityStart(this);
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
            FlurryAgent.onPageView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!AppConfig.isDebugChannel()) {
            EasyTracker.getInstance(this).activityStop(this);
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Without the super call FragmentActivity saves no fragment or view state here, so after
     * recreation they start fresh.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally does not save any state
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppConfig.isDebugChannel()) {
            AppEventsLogger.activateApp(this, "FACEBOOK_APP_ID");
        }
    }

    public void trackPage(String page) {
        Analytics.getInstance().trackScreen(page);
    }

    public void trackEventWithValue(String category, String action, String label, Long value) {
        Analytics.getInstance().trackEventWithValue(category, action, label, value);
    }

    public void trackEvent(String category, String action, String label) {
        // A null value routes an event without a value through the same call as one with a value.
        trackEventWithValue(category, action, label, null);
    }
}
