// Stand-in for Google Analytics v3's Logger.LogLevel under its minified name "aj" (not served).
package com.google.analytics.tracking.android;

public enum aj {
    INFO
}
