// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The list is dropped, so built params name no product; Play Billing keeps it for the
         * purchase screen.
         */
        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            public Builder b(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
