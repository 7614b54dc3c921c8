// Stand-in for the acknowledgement listener of Google Play Billing (Play Store service, not
// reachable here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
