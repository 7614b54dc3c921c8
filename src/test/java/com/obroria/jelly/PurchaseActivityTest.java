/*
 * Robolectric test of the subscription purchase screen from sign-up to the store link in settings.
 * The billing library's paid switch is set through PaidBilling, which decides whether a purchase
 * goes through; @After turns it off so a failed test cannot leave later tests paid. The session
 * and a direct verifySubscriptionV2 call to the server are both checked, so a purchase must reach
 * local state and the backend alike.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.PaidBilling;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.profile.ConfigurationActivity;
import com.obroria.jelly.utils.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Issue 12 job 2: the subscription purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @After
    public void unpaid() {
        // Runs even when an assertion fails between setting paid and turning it off.
        PaidBilling.set(false);
    }

    @Test
    public void plansListedUnpaidBuyUnlocksNothingPaidBuySubscribesAndManageOpensTheStore() throws Exception {
        Accounts.signUp(Accounts.newEmail());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)).setup();
        PurchaseActivity purchase = screen.get();
        RecyclerView plans = purchase.findViewById(R.id.subscriptionsList);
        ViewPager banners = purchase.findViewById(R.id.bannerPager);
        // Waits for all three plans to be loaded with their prices before rows are read.
        Await.until("the plans with their prices", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 3);
        String[] names = {purchase.getString(R.string.subs_1week), purchase.getString(R.string.subs_1month), purchase.getString(R.string.subs_3months)};
        for (int i = 0; i < 3; i++) {
            // Rows off screen have no view holder; scrolling and then idling the looper binds row
            // i, so findViewHolderForAdapterPosition does not return null.
            plans.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = plans.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], text(row, R.id.sku));
            // Every plan is expected to show the same price and currency.
            assertEquals("$4.99", text(row, R.id.price));
            assertEquals("USD", text(row, R.id.currency));
        }
        assertEquals(3, banners.getAdapter().getCount());
        // The banner pager moves to the second page on its own, so the test waits instead of
        // swiping.
        Await.until("the banners sliding on", () -> banners.getCurrentItem() == 1);

        // the billing stand-in answers unpaid: the screen stays, nothing is subscribed
        purchase.findViewById(R.id.btnPurchase).performClick();
        // Lets the billing answer reach the screen before the unpaid state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isFinishing());
        assertFalse(session.getSubscription().isSubscribed());
        // The server must also report no subscription, not just the session.
        assertFalse(verifySubscription(session).get("isSubscribed").asBoolean());

        // paid: acknowledged, registered with the server, the session subscribed
        PaidBilling.set(true);
        purchase.findViewById(R.id.btnPurchase).performClick();
        // The screen finishes only after the purchase has been acknowledged and registered with
        // the server.
        Await.until("the purchase registered", purchase::isFinishing);
        // Turned off straight away so no later billing call in this test is treated as paid.
        PaidBilling.set(false);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(shadowOf(purchase).getResultIntent().getBooleanExtra("IS_SUBSCRIBED", false));
        // The screen is torn down before the session is read.
        screen.pause().stop().destroy();
        assertTrue(session.getSubscription().isSubscribed());
        JsonNode onServer = verifySubscription(session);
        assertTrue(onServer.get("isSubscribed").asBoolean());
        assertTrue(onServer.get("data").get("acknowledged").asBoolean());
        // The bought product is the one-week trial.
        assertEquals("com.obroria.jelly.subscription.trial.1week", onServer.get("data").get("productId").asText());

        // settings now offer managing the Google subscription, which opens the store page
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class)).setup().get();
        View manage = settings.findViewById(R.id.cancel_subscription);
        // The manage option is only checked once the session is subscribed.
        assertEquals(View.VISIBLE, manage.getVisibility());
        manage.performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page for managing subscriptions, filtered to this app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.obroria.jelly", store.getDataString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The subscription as the server answers the app's verifySubscriptionV2 for the session's user. */
    private static JsonNode verifySubscription(SessionManager session) throws Exception {
        // JSON-RPC request with empty params; the server identifies the user from the headers.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"verifySubscriptionV2\",\"params\":{}}";
        Request request = new Request.Builder().url(BuildConfig.API_URL + "profile")
                .header("Authorization", session.getUserDetails().get(SessionManager.KEY_TOKEN_API))
                .header("ID-TOKEN", session.getUserDetails().get(SessionManager.KEY_TOKEN))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only the result node is returned; try-with-resources closes the response.
            return new ObjectMapper().readTree(response.body().string()).get("result");
        }
    }
}
