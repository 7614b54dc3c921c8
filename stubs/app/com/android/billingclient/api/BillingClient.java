// Stand-in for the Google Play Billing client (Play Store service, not reachable here). It answers
// UNPAID: every SKU asked for is listed (all at one price, $4.99 USD), a purchase flow ends with
// USER_CANCELED (the user has not paid) and queryPurchases lists none. Only code among the tests may
// turn on the paid answer (setPaidForTests), which ends the flow OK with a purchase of the SKU.
// Callbacks are posted to the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingClient {

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static volatile boolean paidForTests = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    /**
     * For tests only (package-private: src/test holds the one caller, PaidBilling): when on, a purchase flow ends OK with an unacknowledged purchase of the SKU
     * (and queryPurchases lists the purchases so made). Off unless a test turns it on.
     */
    static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("price", "$4.99")
                        .put("price_amount_micros", 4990000L)
                        .put("price_currency_code", "USD")
                        .toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** No Play Store sheet is shown; the flow's outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails sku = params.getSkuDetails();
        if (!paidForTests) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        String token = UUID.randomUUID().toString();
        Purchase purchase = newPurchase(sku.getSku(), token, false);
        purchases.add(purchase);
        final List<Purchase> bought = Collections.singletonList(purchase);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < purchases.size(); i++) {
            Purchase p = purchases.get(i);
            if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchases.set(i, newPurchase(p.getSku(), p.getPurchaseToken(), true));
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    private Purchase newPurchase(String sku, String token, boolean acknowledged) {
        try {
            return new Purchase(new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 18).toUpperCase(Locale.ROOT))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("autoRenewing", true)
                    .put("acknowledged", acknowledged)
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
