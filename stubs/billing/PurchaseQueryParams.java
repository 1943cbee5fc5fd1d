// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package billing;

public class PurchaseQueryParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The type is dropped; Play Billing keeps it to choose which purchases are returned.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public PurchaseQueryParams build() {
            return new PurchaseQueryParams();
        }
    }
}
