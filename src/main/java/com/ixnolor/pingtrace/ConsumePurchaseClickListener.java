/*
 * Handles a dialog button by consuming the activity's stored full purchase through its billing
 * client. When the response code is 0, it clears the "isPurchased" flag and sets fullPurchase to
 * null. When billingClient.d() is false, it only shows a not-ready toast.
 */
package com.ixnolor.pingtrace;

import billing.ConsumeListener;
import billing.ConsumeRequest;

import android.content.DialogInterface;
import android.widget.Toast;

import logging.Logger;

class ConsumePurchaseClickListener implements DialogInterface.OnClickListener {
  final ActivityMain activity;

  ConsumePurchaseClickListener(ActivityMain activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (activity.billingClient.d()) {
      ConsumeRequest querryParams = ConsumeRequest.newBuilder().setPurchaseToken(activity.fullPurchase.d()).build();
      ConsumeListener consumeResponse = (response, purchaseToken) -> {
        // Response code 0 means the purchase was consumed
        if (response.b() == 0) {
          activity.prefsEditor.putBoolean("isPurchased", false);
          activity.prefsEditor.commit();
          activity.fullPurchase = null;
          Logger.debug("PAT", "Consume Full done");
        }
      };
      activity.billingClient.b(querryParams, consumeResponse);
    } else {
      Toast.makeText(activity.activityContext, R.string.toast_play_billing_not_ready, Toast.LENGTH_SHORT).show();
    }
  }
  
}
