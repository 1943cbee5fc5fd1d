// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String b() {
        return productId;
    }
}
