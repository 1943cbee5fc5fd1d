// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package billing;

public class ConsumeRequest {
    private final String purchaseToken;

    private ConsumeRequest(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * A token left unset stays null here, whereas Play Billing's builder throws when no
         * purchase token is set.
         */
        public ConsumeRequest build() {
            return new ConsumeRequest(purchaseToken);
        }
    }
}
