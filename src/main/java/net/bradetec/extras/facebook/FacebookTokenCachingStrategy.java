package net.bradetec.extras.facebook;

import android.content.Context;

import com.facebook.SharedPreferencesTokenCachingStrategy;

/**
 * Keeps the Facebook session token in the app's shared preferences, so closeAndClearTokenInformation
 * on a session built over it clears what was stored.
 */
class FacebookTokenCachingStrategy extends SharedPreferencesTokenCachingStrategy {

    FacebookTokenCachingStrategy(Context context) {
        super(context);
    }
}
