package net.bradetec.util;

import android.os.Build;

/**
 * Platform features the app checks before use.
 */
public class FeatureFlags {
    /** ComponentCallbacks2 and its TRIM_MEMORY_* levels exist from API 14. */
    public static boolean supportsTrimMemory() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
