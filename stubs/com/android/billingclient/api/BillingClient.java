// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
// It answers unpaid: nothing is owned unless a test's own call says so, a purchase flow ends
// without a purchase, and every answer comes later on the main thread, as a service's does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingStateListener;
import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.ProductDetailsListener;
import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;
import billing.PurchasesListener;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchaseUpdateListener updateListener;

        public Builder d(PurchaseUpdateListener listener) {
            updateListener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(updateListener);
        }
    }

    /** The account's purchases, shared by every client as the service's are. */
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchaseUpdateListener updateListener;
    private boolean ready;

    private BillingClient(PurchaseUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    /** For tests only: the products owned from now on, purchased and not yet acknowledged. */
    public static void setOwnedProducts(String... productIds) {
        owned.clear();
        for (String productId : productIds) {
            owned.add(new Purchase(productId, "token-" + productId));
        }
    }

    /**
     * Setup here always succeeds with OK on a later main-thread turn, and onServiceDisconnected is
     * never called; a real Play Billing connection can fail or drop.
     */
    public void i(BillingStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean d() {
        return ready;
    }

    public void c() {
        ready = false;
    }

    public BillingResult e(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> updateListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void b(ConsumeRequest request, ConsumeListener listener) {
        String token = request.getPurchaseToken();
        mainHandler.post(() -> {
            boolean consumed = owned.removeIf(purchase -> purchase.d().equals(token));
            listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
        });
    }

    public void a(AcknowledgeParams params, AcknowledgeListener listener) {
        mainHandler.post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : owned) {
                if (purchase.d().equals(params.getPurchaseToken())) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
            listener.onAcknowledgeResponse(new BillingResult(code));
        });
    }

    /**
     * The query parameters are ignored, so every owned purchase is returned whatever type was
     * asked for; Play Billing filters by product type.
     */
    public void h(PurchaseQueryParams params, PurchasesListener listener) {
        mainHandler.post(() -> listener.onPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned)));
    }

    /**
     * Every requested id gets details here, even one never set up; the Play service answers only
     * for products configured for the app.
     */
    public void g(QueryProductDetailsParams params, ProductDetailsListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }
}
