// Part of the stand-in for Google Play's in-app billing service (see IabHelper): inventory query finished.
package net.bradetec.billing;

public interface InventoryListener {
    void onInventoryLoaded(BillingResult result, Inventory inventory);
}
