// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    static final int PURCHASED = 1;

    private final String productId;
    private final String token;
    boolean acknowledged;

    Purchase(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    public List<String> b() {
        return Collections.singletonList(productId);
    }

    /**
     * Always purchased here; Play Billing can also report a pending purchase.
     */
    public int c() {
        return PURCHASED;
    }

    public String d() {
        return token;
    }

    public boolean f() {
        return acknowledged;
    }
}
