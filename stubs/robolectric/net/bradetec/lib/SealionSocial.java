package net.bradetec.lib;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import net.bradetec.model.SnsInfo;

/**
 * Social side of the sealion stand-in, the server's part kept on this machine in
 * <files>/sealion/sns.json per account uid: which of facebook, instagram and dropbox are bound,
 * the OAuth authorisations handed out and not yet come back, and the code for the desktop
 * uploader. The services themselves (their sign-in pages) can't be reached: an authorisation is
 * taken as granted when the app comes back from the page through trunx://<service>?error=0.
 */
final class SealionSocial {
    private static final String[] AUTH_PAGES = {
            "facebook", "https://www.facebook.com/dialog/oauth",
            "instagram", "https://api.instagram.com/oauth/authorize/",
            "dropbox", "https://www.dropbox.com/oauth2/authorize"};

    private final File file;
    private final JSONObject accounts; // uid -> {facebook, instagram, dropbox: bool, pending: {service: state}, uploader_code}
    private final SecureRandom random = new SecureRandom();

    SealionSocial(File filesDir) {
        file = new File(filesDir, "sealion/sns.json");
        JSONObject read;
        try {
            read = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            read = new JSONObject();
        }
        accounts = read;
    }

    SnsInfo info(String uid) {
        JSONObject a = accounts.optJSONObject(uid);
        return a == null ? new SnsInfo()
                : new SnsInfo(a.optBoolean("facebook"), a.optBoolean("instagram"), a.optBoolean("dropbox"));
    }

    /** Binds or unbinds a service of a signed-in account; false signed out. */
    boolean setBound(String uid, String service, boolean bound) {
        JSONObject a = account(uid);
        return a != null && put(a, service, bound);
    }

    /** The service's sign-in page, redirecting back to trunx://<service>; the authorisation is kept pending. "" signed out. */
    String oauthUrl(String uid, String service) {
        JSONObject a = account(uid);
        if (a == null) return "";
        String state = Long.toHexString(random.nextLong());
        JSONObject pending = a.optJSONObject("pending");
        if (pending == null && !put(a, "pending", pending = new JSONObject())) return "";
        if (!put(pending, service, state)) return "";
        String page = "";
        for (int i = 0; i < AUTH_PAGES.length; i += 2) {
            if (AUTH_PAGES[i].equals(service)) page = AUTH_PAGES[i + 1];
        }
        try {
            return page + "?response_type=code&redirect_uri=" + URLEncoder.encode("trunx://" + service, "UTF-8")
                    + "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app came back from the sign-in page: binds the service if an authorisation was pending. */
    boolean completeOAuth(String uid, String service) {
        JSONObject a = account(uid);
        JSONObject pending = a == null ? null : a.optJSONObject("pending");
        if (pending == null || pending.remove(service) == null) return false;
        return put(a, service, true);
    }

    /** A new code for the desktop uploader to sign in this account with; "" signed out. */
    String uploaderCode(String uid) {
        JSONObject a = account(uid);
        String code = String.format("%08d", random.nextInt(100000000));
        return a != null && put(a, "uploader_code", code) ? code : "";
    }

    private JSONObject account(String uid) {
        if (uid == null || uid.isEmpty()) return null;
        JSONObject a = accounts.optJSONObject(uid);
        if (a == null) {
            a = new JSONObject();
            if (!put(accounts, uid, a)) return null;
        }
        return a;
    }

    private boolean put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), accounts.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (JSONException | IOException e) {
            return false;
        }
    }
}
