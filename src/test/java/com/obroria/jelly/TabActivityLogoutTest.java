/*
 * Walks the logout path through real clicks: sign-up, the tabs, the profile tab's settings button,
 * then the logout button and its confirmation dialog. The settings result is handed back to the
 * tabs by hand. After that the session, the profile id and the Firebase user must all be cleared.
 * The tabs must also finish, and the welcome screen must start with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.profile.ConfigurationActivity;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Log out from the tabs: profile tab, settings, "log out", confirmed; the session is gone and the welcome screen shows. */
@RunWith(RobolectricTestRunner.class)
public class TabActivityLogoutTest {

    @Test
    public void logoutFromSettingsClearsSessionAndShowsWelcome() {
        Accounts.signUp(Accounts.newEmail());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        TabActivity tabs = AccountJobs.open(TabActivity.class, new Intent(app, TabActivity.class));
        tabs.findViewById(R.id.navigation_profile).performClick();
        tabs.findViewById(R.id.configuration_button).performClick();
        // Settings are started for a result; the shadow records the Intent so the test can build
        // ConfigurationActivity from it.
        ShadowActivity.IntentForResult settingsIntent = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ConfigurationActivity.class.getName(), settingsIntent.intent.getComponent().getClassName());

        ConfigurationActivity settings = AccountJobs.open(ConfigurationActivity.class, settingsIntent.intent);
        settings.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for settings to finish makes sure the confirmed logout has run before its result
        // code and Intent are read.
        Await.until("the settings to close", settings::isFinishing);
        // Passes the settings screen's own result code and Intent back to the tabs, which must
        // then finish and open the welcome screen.
        shadowOf(tabs).receiveResult(settingsIntent.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());

        assertFalse(session.isLoggedIn());
        assertNull(session.getProfile().getId());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(tabs.isFinishing());
        Intent welcome = Accounts.nextScreen(WelcomeActivity.class);
        // The clear-task flag means the finished tabs are not left in the task beneath the welcome
        // screen.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
