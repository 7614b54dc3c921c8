package com.obroria.jelly.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.AccountJobs;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.StartActivity;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The subscription the session keeps is what MainApplication.checkSubscription() answers. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void storedSubscriptionIsWhatCheckSubscriptionAnswers() throws Exception {
        Accounts.signUp(Accounts.newEmail());
        MainApplication app = MainApplication.getInstance();
        // The sign-in chain stored the server's answer to verifySubscriptionV2: a new user has not paid.
        assertFalse(app.checkSubscription());

        // A purchase registered with the server, and its answer stored as PurchaseActivity stores it.
        AccountJobs.Probe probe = AccountJobs.probe();
        Map<String, Object> data = new HashMap<>();
        data.put("productId", "jelly_subscription_1month");
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(probe);
        profile.registerPurchase(80, "subscription", data);
        PurchaseModel purchase = new ObjectMapper().readValue(probe.answer(80), PurchaseModel.class);
        new SessionManager(probe).setSubscription(purchase);
        assertTrue(app.checkSubscription());

        // Stored unpaid again, then a start while logged in asks the server and stores its answer.
        purchase.setIsSubscribed(false);
        new SessionManager(probe).setSubscription(purchase);
        assertFalse(app.checkSubscription());
        Robolectric.buildActivity(StartActivity.class).setup();
        Accounts.nextScreen(WizardActivity.class, TabActivity.class);
        assertTrue(app.checkSubscription());
    }
}
