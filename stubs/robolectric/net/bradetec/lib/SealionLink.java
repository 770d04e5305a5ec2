package net.bradetec.lib;

import android.app.Application;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The sealion stand-in's link to its server: the network state and the screen state (reconnect /
 * disconnect) the app tells the native side, kept here, and the push token the server holds for each account,
 * kept on this machine in <files>/sealion/push.json as SealionServer keeps the accounts. GCM itself is shut down:
 * the app only has a token when a test has set one in the GoogleCloudMessaging stand-in.
 */
public final class SealionLink {
    private static SealionLink instance;

    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), "sealion/push.json");
    private final JSONObject tokens; // uid -> token
    int network = -1; // SLLib.NS_*, -1 until the app tells one
    boolean connected = true;

    static synchronized SealionLink get() {
        if (instance == null || instance.app != RuntimeEnvironment.getApplication()) instance = new SealionLink();
        return instance;
    }

    private SealionLink() {
        JSONObject saved;
        try {
            saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            saved = new JSONObject();
        }
        tokens = saved;
    }

    /** The push token the server holds for the account ("" none). */
    public static String pushToken(String uid) {
        return get().tokens.optString(uid);
    }

    /** The network state the app told last: SLLib.NS_NO_NETWORK, NS_3G or NS_WIFI (-1: none yet). */
    public static int networkState() {
        return get().network;
    }

    /** False after the app said the screen went off (disconnect), true again after reconnect. */
    public static boolean connected() {
        return get().connected;
    }

    /** The signed-in account's device takes pushes under this token; false signed out or without a token. */
    synchronized boolean register(String uid, String token) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) return false;
        try {
            tokens.put(uid, token);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return save();
    }

    /** Drops the token from the account that holds it; false if none does. */
    synchronized boolean unregister(String token) {
        for (Iterator<String> it = tokens.keys(); it.hasNext(); ) {
            if (tokens.optString(it.next()).equals(token)) {
                it.remove();
                return save();
            }
        }
        return false;
    }

    private boolean save() {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), tokens.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
