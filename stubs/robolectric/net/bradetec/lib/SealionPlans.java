package net.bradetec.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.bradetec.billing.IabHelper;
import net.bradetec.billing.Purchase;
import net.bradetec.model.TrunxAccount;
import net.bradetec.model.TrunxQuotaInfo;

/**
 * Plans side of the sealion stand-in's server: the signed-in account's quota, its invitation link,
 * the product list and the check of Google Play subscriptions.
 * Quota = the free quota (system property sealion.free.quota, in bytes; 2 GiB when unset) plus
 * INVITATION_BONUS for every invitation link of the account (each account that joined with its
 * code, and its own inviter); used = the bytes of the library (SealionStore.mediaBytes); unlimited
 * once a subscription of the account was verified. A purchase is verified only against Google
 * Play's record, which is the billing stand-in's (IabHelper: it holds none unless a test set one);
 * verified subscriptions are kept per account in <files>/sealion/subscriptions.json.
 */
class SealionPlans {
    static final String FREE_QUOTA = "sealion.free.quota";
    static final long INVITATION_BONUS = 2L << 30; // "Get 2 GB extra for every friend you invite!" (HomeActivity)
    static final String PRODUCT = "trunx_unlimited";
    private static final String INVITE_URL = "http://web.example/invite?RedeemInvitationCode=";

    private final File file;
    private final JSONObject subscriptions; // uid -> verified order id
    boolean playReachable = true;

    SealionPlans(File filesDir) {
        file = new File(filesDir, "sealion/subscriptions.json");
        JSONObject saved;
        try {
            saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            saved = new JSONObject();
        }
        subscriptions = saved;
    }

    /** The signed-in account's quota; null signed out. */
    TrunxQuotaInfo quota(SealionServer server, SealionStore store) {
        if (!server.signedIn()) return null;
        TrunxAccount a = server.current();
        int invited = server.invitedCount();
        int links = invited + (a.inviterID.isEmpty() ? 0 : 1);
        boolean unlimited = subscriptions.has(a.uid);
        return TrunxQuotaInfo.createInstance(Long.getLong(FREE_QUOTA, 2L << 30) + links * INVITATION_BONUS, invited,
                store.mediaBytes(), unlimited, unlimited ? 1 : 0, 0, 0, 0);
    }

    static String invitationUrl(String code) {
        return INVITE_URL + code;
    }

    static String productList() {
        try {
            JSONArray products = new JSONArray().put(new JSONObject().put("name", PRODUCT).put("plan", 1));
            return new JSONObject().put("code", 0).put("msg", "success")
                    .put("result", new JSONObject().put("product", products)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called (token, sku, orderId): 0 verified, 3302 verified before, -1 Google Play out of reach,
     * 3303 Google Play holds no such purchase of this account.
     */
    int verify(String uid, String token, String sku, String orderId) {
        if (!playReachable) return -1;
        Purchase p = IabHelper.findPurchase(sku, token);
        if (uid.isEmpty() || p == null || !p.getOrderId().equals(orderId) || !uid.equals(p.getDeveloperPayload())) {
            return 3303;
        }
        if (orderId.equals(subscriptions.optString(uid))) return 3302;
        try {
            subscriptions.put(uid, orderId);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), subscriptions.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            return -1;
        }
        return 0;
    }
}
