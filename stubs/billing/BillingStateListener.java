// Stand-in for Google Play Billing, which is a service and is not rebuilt here (see README).
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingStateListener {
    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
