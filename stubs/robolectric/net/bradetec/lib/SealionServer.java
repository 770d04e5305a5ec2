package net.bradetec.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import net.bradetec.model.TrunxAccount;

/**
 * Account side of the sealion stand-in: the "server" of accounts, kept on this machine in
 * <files>/sealion/accounts.json and shared by every account of the run, avatars in
 * <files>/sealion/avatars/<uid>.jpg, and this device's signed-in session in
 * <files>/sealion/session.json. Passwords are kept as SHA-256. Facebook and Google sign-in accept
 * only the tokens a test has set through ShadowSLLib.setSignInToken.
 */
class SealionServer {
    private final File dir;
    private final JSONObject accounts; // uid -> {email, pass, name, source, code, inviter, avatar, logins}
    final Map<String, String> signInTokens = new HashMap<String, String>(); // "source:token" -> e-mail
    private String uid = "", token = "";
    boolean newAccount; // set by the last successful sign-in

    SealionServer(File filesDir) {
        dir = new File(filesDir, "sealion");
        accounts = read("accounts.json");
        JSONObject session = read("session.json");
        if (accounts.has(session.optString("uid"))) {
            uid = session.optString("uid");
            token = session.optString("token");
        }
    }

    boolean signedIn() {
        return uid.length() > 0;
    }

    TrunxAccount current() {
        JSONObject a = accounts.optJSONObject(uid);
        if (a == null) {
            return TrunxAccount.createInstance("", "", "", "", "", "", 0, false, "", "", 0);
        }
        return TrunxAccount.createInstance(a.optString("email"), "", token, uid, a.optString("name"), "", 0,
                a.optBoolean("avatar"), a.optString("inviter"), a.optString("code"), a.optInt("source"));
    }

    /** Codes of the register reply: 0 ok, 3001 no password, 3002 taken, 3003 bad e-mail, 3007 bad code. */
    int register(String email, String password, String invitationCode) {
        if (!validEmail(email)) return 3003;
        if (password == null || password.isEmpty()) return 3001;
        if (find(email, TrunxAccount.ACCOUNT_SOURCE_TRUNX) != null) return 3002;
        String inviter = "";
        if (invitationCode != null && !invitationCode.isEmpty()) {
            inviter = inviterOf(invitationCode);
            if (inviter == null) return 3007;
        }
        create(email, hash(password), TrunxAccount.ACCOUNT_SOURCE_TRUNX, inviter);
        return 0;
    }

    /** 0 signed in, 3001 unknown e-mail or wrong password. */
    int login(String email, String password) {
        String id = find(email, TrunxAccount.ACCOUNT_SOURCE_TRUNX);
        if (id == null || !accounts.optJSONObject(id).optString("pass").equals(hash(password))) return 3001;
        return signIn(id);
    }

    /** Facebook (1) or Google (2) sign-in: 0 signed in (account made on first use), 3006 token refused. */
    int loginWithToken(int source, String accessToken) {
        String email = signInTokens.get(source + ":" + accessToken);
        if (email == null) return 3006;
        String id = find(email, source);
        return signIn(id != null ? id : create(email, "", source, ""));
    }

    void logout() {
        uid = token = "";
        saveSession();
    }

    /** 0 mail sent, 3003 bad e-mail, 3005 no such account. */
    int sendResetMail(String email) {
        if (!validEmail(email)) return 3003;
        return find(email, TrunxAccount.ACCOUNT_SOURCE_TRUNX) != null ? 0 : 3005;
    }

    boolean setName(String name) {
        return set("name", name);
    }

    boolean changePassword(String oldPassword, String newPassword) {
        JSONObject a = accounts.optJSONObject(uid);
        return a != null && a.optString("pass").equals(hash(oldPassword)) && set("pass", hash(newPassword));
    }

    /** uid of the account owning the invitation code, or null. */
    String inviterOf(String code) {
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String id = it.next();
            if (accounts.optJSONObject(id).optString("code").equalsIgnoreCase(code)) return id;
        }
        return null;
    }

    /** Links the signed-in account to the owner of the code: 0 linked (also again by the same code), 3007 unknown or own code, 3008 linked to another already. */
    int linkInviter(String code) {
        String inviter = inviterOf(code);
        if (!signedIn() || inviter == null || inviter.equals(uid)) return 3007;
        String linked = accounts.optJSONObject(uid).optString("inviter");
        if (!linked.isEmpty()) return linked.equals(inviter) ? 0 : 3008;
        return set("inviter", inviter) ? 0 : -1;
    }

    /** Accounts that joined with the signed-in account's invitation code. */
    int invitedCount() {
        int n = 0;
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            if (uid.equals(accounts.optJSONObject(it.next()).optString("inviter"))) n++;
        }
        return n;
    }

    boolean uploadAvatar(String path) {
        return signedIn() && copy(new File(path), avatar()) && set("avatar", true);
    }

    boolean downloadAvatar(String destination) {
        return signedIn() && avatar().isFile() && copy(avatar(), new File(destination));
    }

    private File avatar() {
        return new File(dir, "avatars/" + uid + ".jpg");
    }

    private int signIn(String id) {
        JSONObject a = accounts.optJSONObject(id);
        newAccount = a.optInt("logins") == 0;
        uid = id;
        token = UUID.randomUUID().toString();
        set("logins", a.optInt("logins") + 1);
        saveSession();
        return 0;
    }

    private String create(String email, String passHash, int source, String inviter) {
        String id = String.valueOf(100001 + accounts.length());
        try {
            accounts.put(id, new JSONObject().put("email", email).put("pass", passHash)
                    .put("name", email.split("@")[0]).put("source", source).put("inviter", inviter)
                    .put("code", UUID.randomUUID().toString().substring(0, 6).toUpperCase()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        write("accounts.json", accounts);
        return id;
    }

    private String find(String email, int source) {
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject a = accounts.optJSONObject(id);
            if (a.optString("email").equalsIgnoreCase(email) && a.optInt("source") == source) return id;
        }
        return null;
    }

    private boolean set(String key, Object value) {
        JSONObject a = accounts.optJSONObject(uid);
        if (a == null) return false;
        try {
            a.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        return write("accounts.json", accounts);
    }

    private void saveSession() {
        try {
            write("session.json", new JSONObject().put("uid", uid).put("token", token));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject read(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    private boolean write(String name, JSONObject json) {
        try {
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean copy(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String hash(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
