// Stand-in for the connection listener of Google Play Billing (Play Store service, not reachable
// here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
