/*
 * Drives the login screen through three attempts on one account and then a fourth on a new email.
 * An account is signed up, given a picture and the fields the wizard checks, then signed out. A
 * too-short password gets an error on its field. A wrong one brings a refusal dialog and leaves no
 * session. The right one lands on the tabs. Finally, an email nobody used creates a new account
 * whose profile goes to the wizard.
 */
package com.obroria.jelly.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.AccountJobs;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in: an existing account lands where showWizard decides, a wrong password is refused, an unknown email signs up. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void existingAccountLogsInWrongPasswordIsRefusedUnknownEmailSignsUp() throws Exception {
        // An account whose profile has everything the wizard asks for, then logged out as the tabs do it.
        String email = Accounts.newEmail();
        Accounts.signUp(email);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        int picture = AccountJobs.uploadPicture(session);
        // The update is sent as that user, with the uploaded picture's id as mediaId, so the
        // profile counts as complete and the later login skips the wizard.
        AccountJobs.asUser(session, "profile", "update", "{\"mediaId\":" + picture
                + ",\"gender\":1,\"birthDate\":631152000000,\"interestedIn\":2,\"lookingFor\":1}");
        // Both the Firebase sign-in and the stored session are cleared, so the login screen starts
        // with nobody signed in.
        FirebaseAuth.getInstance().signOut();
        session.logoutUser();

        LoginActivity login = AccountJobs.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AccountJobs.type(login, R.id.email, email);
        AccountJobs.type(login, R.id.password, "short");
        login.findViewById(R.id.email_sign_up_button).performClick();
        // The short password's error shows on the password layout; it is read as a string so it
        // can be compared with the resource.
        assertEquals(login.getString(R.string.error_invalid_password),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.tilPassword)).getError()));

        AccountJobs.type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.email_sign_up_button).performClick();
        // The refusal arrives asynchronously, so the test waits for a dialog before reading its
        // message. The session must still be logged out afterwards.
        Await.until("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals("Username/Password is incorrect", shadowOf(refusal).getMessage().toString());
        assertFalse(session.isLoggedIn());
        refusal.dismiss();

        // The right password: a complete profile goes straight to the tabs.
        AccountJobs.type(login, R.id.password, Accounts.PASSWORD);
        login.findViewById(R.id.email_sign_up_button).performClick();
        // nextScreen is given both possible destinations; which one was started tells whether
        // login judged the profile complete.
        Intent next = Accounts.nextScreen(WizardActivity.class, TabActivity.class);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        assertEquals(email, session.getProfile().getEmail());

        // An email nobody has signed up with: LoginActivity creates the account, and the new profile meets the wizard.
        FirebaseAuth.getInstance().signOut();
        // Logging out again before opening a second login screen keeps the first account's session
        // from standing in for the new email.
        session.logoutUser();
        LoginActivity again = AccountJobs.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        String unknown = Accounts.newEmail();
        AccountJobs.type(again, R.id.email, unknown);
        AccountJobs.type(again, R.id.password, Accounts.PASSWORD);
        again.findViewById(R.id.email_sign_up_button).performClick();
        next = Accounts.nextScreen(WizardActivity.class, TabActivity.class);
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(unknown, session.getProfile().getEmail());
    }
}
