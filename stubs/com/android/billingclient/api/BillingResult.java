// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode;
    }
}
