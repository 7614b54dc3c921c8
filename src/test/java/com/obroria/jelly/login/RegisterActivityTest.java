/*
 * Checks sign-up on the registration form in two submits. The first has no name and a mismatched
 * confirmation. It must put an error on each of those two fields, none on the email, and create no
 * Firebase user. The corrected second submit must clear both errors and create the Firebase
 * account. It must also leave a logged-in session whose profile carries the email and no
 * subscription, start the wizard at step 0, and finish the form.
 */
package com.obroria.jelly.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.AccountJobs;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign up: the form's checks, then a Firebase account and the sign-in chain ending in the wizard. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void signUpMakesAccountAndOpensWizard() {
        Accounts.launch();
        RegisterActivity register = AccountJobs.open(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        String email = Accounts.newEmail();

        // Harmless mistakes: no name, a confirmation that differs. Each shows on its field; nobody signs up.
        AccountJobs.type(register, R.id.email, email);
        AccountJobs.type(register, R.id.password, Accounts.PASSWORD);
        AccountJobs.type(register, R.id.password_confirm, Accounts.PASSWORD + "x");
        register.findViewById(R.id.email_sign_up_button).performClick();
        assertEquals(register.getString(R.string.error_field_required), error(register, R.id.tilName));
        assertEquals(register.getString(R.string.error_passwords_dont_match), error(register, R.id.tilPasswordConfirm));
        assertNull(error(register, R.id.tilEmail));
        // No Firebase user after the failed submit shows the form's checks stopped it before any
        // account existed.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        AccountJobs.type(register, R.id.name, "Nora");
        AccountJobs.type(register, R.id.password_confirm, Accounts.PASSWORD);
        register.findViewById(R.id.email_sign_up_button).performClick();
        assertNull(error(register, R.id.tilName));
        assertNull(error(register, R.id.tilPasswordConfirm));
        // Only the second, valid submit is expected to start another screen.
        Intent next = Accounts.nextScreen(WizardActivity.class, TabActivity.class);

        // A new profile starts the wizard at its first step (the picture).
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        // The default of -3 makes a missing extra fail the check instead of passing as step 0.
        assertEquals(0, next.getIntExtra("wizard_step", -3));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        SessionManager session = new SessionManager(register);
        assertTrue(session.isLoggedIn());
        ProfileModel profile = session.getProfile();
        assertTrue(profile.getId() > 8);
        assertEquals(email, profile.getEmail());
        assertFalse(session.getSubscription().isSubscribed());
        assertTrue(register.isFinishing());
    }

    /**
     * Turns a layout's error into a String so assertEquals can compare it with a string resource.
     * A layout without an error gives null, which assertNull expects for valid fields.
     */
    private static String error(RegisterActivity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
