// Stand-in for Flurry Analytics' FlurryAgent (com.flurry:analytics, not served by Maven Central).
// Only the members the app calls; records and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setUserId(String userId) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void onEndSession(Context context) {
    }
}
