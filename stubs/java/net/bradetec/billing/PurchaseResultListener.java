// Part of the stand-in for Google Play's in-app billing service (see IabHelper): purchase flow finished.
package net.bradetec.billing;

public interface PurchaseResultListener {
    void onPurchaseResult(BillingResult result, Purchase purchase);
}
