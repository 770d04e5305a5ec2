// Stand-in for MobileAppTracker / TUNE install attribution (com.mobileapptracker, not served).
// Only the members the app calls, under the names it calls (c() = measureSession,
// a(boolean) = setExistingUser). Measures and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        return instance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void c() {
    }

    public void a(boolean existingUser) {
    }

    public void measureAction(String eventName) {
    }

    public void setUserId(String userId) {
    }
}
