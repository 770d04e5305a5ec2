// Stand-in for the result of Google Play's in-app billing service (the billing v3 sample's IabResult);
// see IabHelper.
package net.bradetec.billing;

public class BillingResult {
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;

    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != OK;
    }
}
