// Stand-in for the UserVoice Android SDK's UserVoice entry class under its minified name (not
// served): a(Config, Context) = init, a(Context) = launchContactUs. Plain stand-in: opens no
// support screen.
package com.uservoice.uservoicesdk;

import android.content.Context;

public final class j {
    private j() {
    }

    public static void a(a_2 config, Context context) {
    }

    public static void a(Context context) {
    }
}
