package com.obroria.jelly.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * The class is responsible for the payment of products through GooglePlay.
 */
public class PurchaseHelper {

    private String TAG = PurchaseHelper.class.getSimpleName();

    private BillingClient mBillingClient;
    private PurchaseHelperListener purchaseHelperListener;
    private boolean mIsServiceConnected;
    private Context context;
    private int billingSetupResponseCode;

    /**
     * Listen for events on the user's purchase.
     */
    public interface PurchaseHelperListener {
        void onServiceConnected(int resultCode);

        void onPurchasesUpdated(int resultCode, @Nullable List<Purchase> purchases);

        void onPurchaseHistoryResponse(@Nullable List<Purchase> purchasesList);

        void onSkuQueryResponse(@Nullable List<SkuDetails> skuDetails);

        void onAcknowledged(int resultCode, Purchase p);
    }

    /**
     * Constructor of the purchase class.
     *
     * @param context                is the activity context.
     * @param purchaseHelperListener is to listen for purchase events.
     */
    public PurchaseHelper(Context context, PurchaseHelperListener purchaseHelperListener) {
        this.context = context;

        // Purchase updates go to the listener set below; the listener field is read only when a
        // callback fires, so assigning it after build is fine.
        mBillingClient = BillingClient.newBuilder(context).setListener(getPurchaseUpdatedListener())
                .enablePendingPurchases().build();

        this.purchaseHelperListener = purchaseHelperListener;

        // On a successful connection the listener's onServiceConnected receives the setup response
        // code, always OK.
        startConnection(getServiceConnectionRequest());
    }

    /**
     * Method that instantiates a connection request to the Google Play service.
     * @param runnable is run once the connection has been established successfully.
     */
    private void startConnection(Runnable runnable) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());

                // Only an OK setup marks the service connected and runs the pending request; any
                // other result drops the request silently.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    billingSetupResponseCode = billingResult.getResponseCode();

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the next executeServiceRequest reconnects before running its
                // request.
                mIsServiceConnected = false;
                Log.d(TAG, "onBillingServiceDisconnected: ");
            }
        });
    }

    public boolean isServiceConnected(){
        return mIsServiceConnected;
    }

    /**
     * Method that terminates the connection with the Google Play service.
     */
    public void endConnection() {
        // The client is cleared only when it was ready; after that, every request method fails
        // because mBillingClient is null.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private Runnable getServiceConnectionRequest() {
        return () -> {
            if (purchaseHelperListener != null) {
                purchaseHelperListener.onServiceConnected(billingSetupResponseCode);
            }
        };
    }

    /**
     * Method that checks if subscriptions are supported in Google Play.
     *
     * @return true if suscriptions are supported, otherwise false.
     */
    private boolean isSubscriptionSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported("subs");

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "isSubscriptionSupported() got an error response: " + billingResult.getResponseCode());
        }

        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Method that checks if in-app products are supported in Google Play.
     *
     * @return true if is supported, otherwise false.
     */
    private boolean isInAppSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported("inapp");

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "isInAppSupported() got an error response: " + billingResult.getResponseCode());
        }

        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Method that returns the products that have been purchased.
     *
     * @param skuType   is the product type. SkuType.INAPP or SkuType.SUBS
     */
    public void getPurchasedItems(String skuType) {
        executeServiceRequest(() -> {
            // queryPurchases reads the Play Store's local cache synchronously and returns only
            // current, unconsumed purchases.
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(skuType);

            if (purchaseHelperListener != null) {
                purchaseHelperListener.onPurchaseHistoryResponse(purchasesResult.getPurchasesList());
            }
        });
    }

    /**
     * Method that sends a request to Google Play to query the available products based on their product identifier.
     *
     * @param skuList is the list of products on Google Play.
     * @param skuType is the product type. SkuType.INAPP or SkuType.SUBS
     */
    public void getSkuDetails(List<String> skuList, String skuType) {
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();

            mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                Log.d(TAG, "getSkuDetails: " + billingResult.getResponseCode());

                // Failures or a null list give no listener callback, so callers cannot tell an
                // error apart from no response.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if (purchaseHelperListener != null) {
                        purchaseHelperListener.onSkuQueryResponse(skuDetailsList);
                    }
                }
            });
        });
    }

    /**
     * Method that launches the billing flow to pay for a particular subscription.
     *
     * @param activity   is not used.
     * @param productId  is the product identifier on Google Play.
     */
    public void launchBillingFLow(String activity, String productId) {
        executeServiceRequest(() -> {

            // The query always uses the SUBS type, so in-app product ids are not found and the
            // flow is never launched.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(productId)).setType(BillingClient.SkuType.SUBS).build();

            mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                Log.d(TAG, "getSkuDetail: " + billingResult.getResponseCode());

                // An empty result ends the flow quietly, without notifying the listener.
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();

                // The context passed to the constructor must be an Activity here, or the cast
                // throws.
                mBillingClient.launchBillingFlow((Activity) context, flowParams);
            });
        });
    }

    /**
     * Method that takes you to the subscription management section in Google Play.
     */
    public void gotoManageSubscription() {
        String packageName = context.getPackageName();

        Log.d(TAG, "gotoManageSubscription: " + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + packageName));
        context.startActivity(intent);
    }

    /**
     * Method that returns the Listener in charge of listening for purchase events.
     *
     * @return the listener that forwards purchase updates.
     */
    private PurchasesUpdatedListener getPurchaseUpdatedListener() {
        return (billingResult, purchases) -> {
            if (purchaseHelperListener != null) {
                purchaseHelperListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
            }
        };
    }

    /**
     * Method in charge of making a request to Google Play, connecting first if needed.
     *
     * @param runnable Runnable instance to do the query of the information in Google Play.
     */
    private void executeServiceRequest(Runnable runnable) {
        // This flag is set only by a successful setup and cleared on disconnect; requests made
        // while it is false queue nothing beyond the one reconnect runnable.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    /**
     * Method that confirms a product purchase.
     *
     * @param purchase is the purchased product to confirm.
     */
    public void handlePurchase(Purchase purchase) {
        // Purchases that are already acknowledged get no callback at all. Unacknowledged ones must
        // be acknowledged, or Google Play refunds them after a few days.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (purchaseHelperListener != null) {
                        purchaseHelperListener.onAcknowledged(billingResult.getResponseCode(), purchase);
                    }
                }
            });
        }
    }
}
