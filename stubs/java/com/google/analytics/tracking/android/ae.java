// Stand-in for Google Analytics v3's GoogleAnalytics under its minified name "ae" (not served).
// a(Context) = getInstance, a(boolean) = setAppOptOut. Records nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ae {
    private static ae instance;

    public static ae a(Context context) {
        if (instance == null) {
            instance = new ae();
        }
        return instance;
    }

    public void a(boolean appOptOut) {
    }
}
