package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher for a user who is still logged in: straight on, re-registering with the server when the API token is stale. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityLoggedInTest {

    @Test
    public void loggedInUserIsRoutedStraightOn() {
        Accounts.signUp(Accounts.newEmail());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);

        // Token still valid: only verifySubscriptionV2 is asked, the same API token stays.
        String token = apiToken(session);
        assertEquals(WizardActivity.class.getName(), start(app).getComponent().getClassName());
        assertEquals(token, apiToken(session));

        // Token expired here (an hour has passed): the app registers again and signs in anew.
        app.getSharedPreferences("api_data", Context.MODE_PRIVATE).edit()
                .putLong(SessionManager.KEY_TOKEN_API_EXP_DATE, System.currentTimeMillis() - 1000).commit();
        assertEquals(WizardActivity.class.getName(), start(app).getComponent().getClassName());
        assertNotEquals(token, apiToken(session));

        // A token the server no longer knows (-50002): the same recovery.
        token = "Bearer forgotten";
        app.getSharedPreferences("api_data", Context.MODE_PRIVATE).edit()
                .putString(SessionManager.KEY_TOKEN_API, token).commit();
        assertEquals(WizardActivity.class.getName(), start(app).getComponent().getClassName());
        assertNotEquals(token, apiToken(session));
    }

    /** Starts the launcher and answers the first screen it opens (the welcome screen would come first if it fell back). */
    private static Intent start(MainApplication app) {
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent[] next = new Intent[1];
        Await.until("the next screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String apiToken(SessionManager session) {
        return session.getUserDetails().get(SessionManager.KEY_TOKEN_API);
    }
}
