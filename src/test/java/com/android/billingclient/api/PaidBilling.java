package com.android.billingclient.api;

/** Test code alone switches the billing stand-in to paid (the app can't reach the switch). */
public final class PaidBilling {
    private PaidBilling() {
    }

    public static void set(boolean paid) {
        BillingClient.setPaidForTests(paid);
    }
}
