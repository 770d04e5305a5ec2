// Part of the stand-in for Google Play's in-app billing service (see IabHelper): a product's store details.
package net.bradetec.billing;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
