// Part of the stand-in for Google Play's in-app billing service (see IabHelper): billing set-up finished.
package net.bradetec.billing;

public interface BillingResultListener {
    void onBillingResult(BillingResult result);
}
