// Stand-in for Google Play's in-app billing service (the app's helper in the shape of the billing
// v3 sample's IabHelper; the AIDL service it binds to is gone from Google Play). It answers unpaid:
// set-up succeeds, the inventory holds no purchase and knows no product, and a purchase flow ends
// with "item unavailable", nothing bought. Only a test's own setTestPurchase call makes it own and
// sell a purchase. Results are delivered on the main thread, later, as the real service does.
package net.bradetec.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean isSetupDone;

    public IabHelper(Context context) {
    }

    /** For tests only: the purchase the user owns and that a purchase flow for its SKU hands back. */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    /** Google Play's record as its server answers a purchase check: the purchase of that SKU under that token, or null. */
    public static Purchase findPurchase(String sku, String token) {
        Purchase owned = testPurchase;
        return owned != null && owned.getSku().equals(sku) && owned.getToken().equals(token) ? owned : null;
    }

    public void startSetup(final BillingResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isSetupDone = true;
                listener.onBillingResult(new BillingResult(BillingResult.OK));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        if (!isSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        final Inventory inventory = new Inventory();
        Purchase owned = testPurchase;
        if (owned != null) {
            inventory.purchaseMap.put(owned.getSku(), owned);
            if (querySkuDetails && skus != null && skus.contains(owned.getSku())) {
                inventory.skuDetailsMap.put(owned.getSku(), new SkuDetails(""));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(new BillingResult(BillingResult.OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseResultListener listener, String developerPayload) {
        final Purchase bought = testPurchase != null && testPurchase.getSku().equals(sku) ? testPurchase : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(new BillingResult(bought != null ? BillingResult.OK : BillingResult.ITEM_UNAVAILABLE), bought);
            }
        });
    }

    /** No store screen is started by this stand-in, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        isSetupDone = false;
    }
}
