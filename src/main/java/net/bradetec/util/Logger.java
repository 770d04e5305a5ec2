/*
 * Static pass-throughs to android.util.Log, one per level, each returning Log's own result; the
 * Throwable variants attach the exception so its stack trace is logged.
 */
package net.bradetec.util;

import android.util.Log;

public class Logger {

    public static int verbose(String tag, String message) {
        return Log.v(tag, message);
    }

    public static int debug(String tag, String message) {
        return Log.d(tag, message);
    }

    public static int info(String tag, String message) {
        return Log.i(tag, message);
    }

    public static int warn(String tag, String message) {
        return Log.w(tag, message);
    }

    public static int error(String tag, String message) {
        return Log.e(tag, message);
    }

    public static int warnWithThrowable(String tag, String message, Throwable throwable) {
        return Log.w(tag, message, throwable);
    }

    public static int errorWithThrowable(String tag, String message, Throwable throwable) {
        return Log.e(tag, message, throwable);
    }

    /**
     * Logs the throwable alone, with no message text.
     */
    public static int warnThrowable(String tag, Throwable throwable) {
        return Log.w(tag, throwable);
    }
}
