// Stand-in for Google Analytics v3's EasyTracker as a tracker, under its minified name "o" (not served).
// a(Context) = getInstance, a(Map) = send. Sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class o {
    private static o instance;

    public static o a(Context context) {
        if (instance == null) {
            instance = new o();
        }
        return instance;
    }

    public void a(Map<String, String> params) {
    }
}
