package com.obroria.jelly.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.R;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.SessionManager;

/**
 * Base of the screens shown before login (welcome, login, register). It holds the FirebaseAuth
 * instance and, once Firebase has signed the user in, starts the API sign-in chain of
 * SessionManager, which ends in the wizard or the tabs.
 */
public class AuthActivity extends BaseActivity {

    protected FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclass body runs, since LoginActivity hands it to CustomLogin there.
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Swaps the form (R.id.register_form) for the spinner (R.id.login_progress) while a sign-in
     * runs, and back.
     */
    public void showProgress(final boolean show) {
        View formView = findViewById(R.id.register_form);
        View progressView = findViewById(R.id.login_progress);

        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called with the task of a successful Firebase sign-in or account creation. doLogin takes the
     * signed-in Firebase user, stores the session and sends signIn; the rest of the chain
     * (verifySubscriptionV2, then refreshFirebaseToken) opens the next screen.
     */
    public void openMainActivity(Task<AuthResult> task) {
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.doLogin();
    }

    /**
     * Layout onClick: opens the login screen.
     */
    public void openLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Layout onClick: opens the sign-up screen.
     */
    public void openRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * The sign-in chain reports signIn and verifySubscriptionV2 here with request code 0.
     * SessionManager has already stored the results and opens the next screen, so the answer is
     * only logged.
     */
    @Override
    public void onAPIResponse(int requestCode, String json) {
        Log.d(TAG, "Sign-in chain response " + requestCode);
    }
}
