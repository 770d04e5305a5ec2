package net.bradetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What a device has before the app's process starts and Robolectric lacks: an ANDROID_ID (AppConfig hashes it),
 * mounted external storage (the app keeps its files there) and the manifest's network permissions.
 * Call from a class annotated {@code @LazyApplication(LazyApplication.LazyLoad.ON)}, so that the application
 * (MemApplication) is created here, after the device is set up.
 */
public final class Device {
    private Device() {
    }

    public static Application boot() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's install-time network permissions, which a device grants with the app
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        return app;
    }
}
