package net.bradetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import net.bradetec.AccountManager;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TrunxAccount;

/**
 * A user as the sign-up screen (JoinFromBranchActivity) makes one: registered, then signed in with the same calls,
 * and the login result handled on the main looper (storage set up). Call after {@link Device#boot()}.
 */
public final class Accounts {
    private Accounts() {
    }

    /** Registers the e-mail if it is new, signs it in and returns the current account. */
    public static TrunxAccount signIn(String email, String password) {
        SLLib.register(email, password, null);
        SLLib.loginWithExtra(email, password, AppConfig.versionName, String.valueOf(AppConfig.versionCode),
                AppConfig.getChannelId(), AppConfig.getInstance().getImei(), AppConfig.getInstance().getMacAddress(),
                AppConfig.getInstance().getDeviceId2());
        shadowOf(Looper.getMainLooper()).idle();
        return AccountManager.getInstance().getCurrentAccount();
    }
}
