// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
