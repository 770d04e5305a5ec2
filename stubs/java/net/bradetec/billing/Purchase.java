// Part of the stand-in for Google Play's in-app billing service (see IabHelper): a purchase, read
// from the purchase JSON the store hands back (and the app saves).
package net.bradetec.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String orderId, packageName, sku, developerPayload, token, originalJson;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("token", o.optString("purchaseToken"));
        originalJson = json;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
