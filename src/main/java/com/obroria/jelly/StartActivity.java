package com.obroria.jelly;

import android.os.Bundle;
import android.util.Log;

import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.SessionManager;

/**
 * Launcher with no layout of its own. It hands the user to SessionManager.checkLogin, which opens
 * WelcomeActivity when nobody is logged in, or runs the sign-in chain that ends in the wizard or
 * the tabs. Those screens start with CLEAR_TASK, which also closes this activity.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(this);
        sessionManager.checkLogin();
    }

    /**
     * The sign-in chain (signIn, verifySubscriptionV2) reports each step here with request code 0.
     * SessionManager stores the results and opens the next screen itself, so nothing is left to
     * do but keep the default from throwing.
     */
    @Override
    public void onAPIResponse(int requestCode, String json) {
        Log.d(TAG, "Start chain response " + requestCode);
    }
}
