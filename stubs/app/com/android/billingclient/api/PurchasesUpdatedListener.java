// Stand-in for the purchase flow outcome listener of Google Play Billing (Play Store service, not
// reachable here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
