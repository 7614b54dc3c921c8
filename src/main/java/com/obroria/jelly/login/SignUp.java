/*
 * Validates the registration form held by a RegisterActivity and, if every check passes, creates a
 * Firebase account with the entered email and password. attemptSignUp clears old errors, checks
 * the name, email, password and confirmation in that order, sets an error on each failing field
 * and focuses the last one found. A created account gets its full name saved through
 * SessionManager before the main activity opens. A failed creation is mapped by exception type
 * onto a field error or a general message.
 */
package com.obroria.jelly.login;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

public class SignUp {

    /**
     * The activity whose public fields supply the input and receive the errors.
     */
    RegisterActivity activity;

    FirebaseAuth firebaseAuth;

    /**
     * Uses the default FirebaseAuth instance.
     */
    public SignUp(RegisterActivity _activity) {
        this.activity = _activity;
        firebaseAuth = FirebaseAuth.getInstance();
    }

    public void attemptSignUp() {
        // Reset errors.
        activity.tilName.setError(null);
        activity.tilEmail.setError(null);
        activity.tilPassword.setError(null);
        activity.tilPasswordConfirm.setError(null);

        // Store values at the time of the sign-up attempt.
        String name = activity.mName.getText().toString();
        String email = activity.mEmailView.getText().toString();
        String password = activity.mPasswordView.getText().toString();
        String passwordConfirm = activity.mPasswordConfirmView.getText().toString();

        boolean cancel = false;
        // Each failing check overwrites focusView, so it ends on the last failing field in form
        // order; for example, an empty name plus a mismatched confirmation focuses the
        // confirmation field.
        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            activity.tilName.setError(activity.getString(R.string.error_field_required));
            focusView = activity.mName;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            activity.tilEmail.setError(activity.getString(R.string.error_field_required));
            focusView = activity.mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            activity.tilEmail.setError(activity.getString(R.string.error_invalid_email));
            focusView = activity.mEmailView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            activity.tilPassword.setError(activity.getString(R.string.error_field_required));
            focusView = activity.mPasswordView;
            cancel = true;
        }else if (!isPasswordValid(password)) {
            activity.tilPassword.setError(activity.getString(R.string.error_invalid_password));
            focusView = activity.mPasswordView;
            cancel = true;
        }

        // Check that the confirmation matches the password.
        if (TextUtils.isEmpty(passwordConfirm)) {
            activity.tilPasswordConfirm.setError(activity.getString(R.string.error_field_required));
            focusView = activity.mPasswordConfirmView;
            cancel = true;
        }else if (!passwordMatch(password, passwordConfirm)) {
            activity.tilPasswordConfirm.setError(activity.getString(R.string.error_passwords_dont_match));
            focusView = activity.mPasswordConfirmView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign-up and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and create the account.
            activity.showProgress(true);
            // Account creation starts only when all four checks passed; the listener is tied to
            // the activity, so the Tasks API removes it when the activity stops.
            firebaseAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                SessionManager manager = new SessionManager(activity);
                                ProfileModel profileModel = new ProfileModel();
                                // The name is read again from the field when the task completes
                                // rather than taken from the value validated above.
                                profileModel.setFullName(activity.mName.getText().toString());
                                manager.setProfile(profileModel);
                                activity.openMainActivity(task);
                            } else {
                                // If sign in fails, display a message to the user.
                                try {
                                    // Rethrowing lets the catch clauses choose a reaction by
                                    // exception type; the weak-password clause must come before
                                    // the invalid-credentials one because it is a subclass of it.
                                    throw task.getException();

                                }
                                catch (FirebaseAuthWeakPasswordException weakPassword) {
                                    activity.tilPassword.setError(activity.getString(R.string.error_weak_password));
                                    activity.mPasswordView.requestFocus();
                                } catch (FirebaseAuthInvalidCredentialsException malformedEmail) {
                                    activity.tilEmail.setError(activity.getString(R.string.error_invalid_email));
                                    activity.mEmailView.requestFocus();
                                } catch (FirebaseAuthUserCollisionException existEmail) {
                                    activity.tilEmail.setError(activity.getString(R.string.auth_email_already_in_use));
                                    activity.mEmailView.requestFocus();
                                } catch (Exception e) {
                                    Log.e("FIREBASE", e.getMessage());
                                    activity.showMessage(R.string.error_general_try_again);
                                }

                            }

                            // Runs after both outcomes, so the spinner is hidden whether or not
                            // the account was created.
                            activity.showProgress(false);
                        }
                    });
        }
    }

    private boolean isEmailValid(String email) {
        // Any string containing an @ passes: "a@" is accepted and "ab" is rejected.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Requires more than six characters: "abcdef" (6) is rejected and "abcdefg" (7) is
        // accepted.
        return password.length() > 6;
    }

    private boolean passwordMatch(String password, String passwordConfirm){
        // An exact, case-sensitive comparison, so "Secret1" and "secret1" do not match.
        return  password.equals(passwordConfirm);
    }

}
