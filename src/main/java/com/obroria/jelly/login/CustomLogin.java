package com.obroria.jelly.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.R;

/**
 * Email and password login for LoginActivity. The fields are checked the way SignUp checks its
 * own; a valid pair is sent to Firebase and the outcome goes to the listeners the activity gave.
 */
public class CustomLogin {

    private LoginActivity activity;
    private TextInputLayout tilEmail, tilPassword;
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private FirebaseAuth firebaseAuth;
    private OnCompleteListener<AuthResult> onCompleteListener;
    private OnFailureListener onFailureListener;

    public CustomLogin(LoginActivity activity, TextInputLayout tilEmail, AutoCompleteTextView mEmailView,
                       TextInputLayout tilPassword, EditText mPasswordView, FirebaseAuth firebaseAuth,
                       OnCompleteListener<AuthResult> onCompleteListener, OnFailureListener onFailureListener) {
        this.activity = activity;
        this.tilEmail = tilEmail;
        this.mEmailView = mEmailView;
        this.tilPassword = tilPassword;
        this.mPasswordView = mPasswordView;
        this.firebaseAuth = firebaseAuth;
        this.onCompleteListener = onCompleteListener;
        this.onFailureListener = onFailureListener;
    }

    public void attemptLogin() {
        // Reset errors.
        tilEmail.setError(null);
        tilPassword.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            tilEmail.setError(activity.getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            tilEmail.setError(activity.getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            tilPassword.setError(activity.getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            tilPassword.setError(activity.getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and sign in; the activity's listeners handle the result.
            activity.showProgress(true);
            firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(activity, onCompleteListener)
                    .addOnFailureListener(activity, onFailureListener);
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 6;
    }
}
