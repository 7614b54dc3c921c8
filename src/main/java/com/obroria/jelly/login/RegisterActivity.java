/*
 * Sets up the sign-up form: the Done action on the confirm-password field and the sign-up button
 * both call SignUp.attemptSignUp. That method reads and validates the public fields declared here
 * and creates the account. The screen also hides two header texts, turns the toolbar into an
 * action bar with an up arrow, hides the footer while the soft keyboard is open, and reports
 * itself to Firebase Analytics on each resume.
 */
package com.obroria.jelly.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obroria.jelly.R;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class RegisterActivity extends AuthActivity {

    // UI references.
    public TextInputLayout tilName, tilEmail, tilPassword, tilPasswordConfirm;
    public AutoCompleteTextView mEmailView;
    public EditText mName, mPasswordView, mPasswordConfirmView;

    SignUp mSignUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        tilName = (TextInputLayout) findViewById(R.id.tilName);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        tilPasswordConfirm = (TextInputLayout) findViewById(R.id.tilPasswordConfirm);

        mName = (EditText) findViewById(R.id.name);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordConfirmView = (EditText) findViewById(R.id.password_confirm);
        // The submit-on-Done listener is attached only to the confirmation field, the last one in
        // the form.
        mPasswordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    mSignUp.attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        Button mEmailLoginButton = (Button) findViewById(R.id.email_sign_up_button);
        mEmailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignUp.attemptSignUp();
            }
        });

        // Created after the listeners are attached, which works because they read mSignUp only on
        // a later tap or key event.
        mSignUp = new SignUp(this);

        TextView slash = (TextView)findViewById(R.id.slash);
        TextView alreadyMember = (TextView)findViewById(R.id.sign_up_action);
        // Hides the slash and sign-up-action texts on this shared layout.
        slash.setVisibility(View.GONE);
        alreadyMember.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mCurrentActivity.setSupportActionBar(toolbar);
        mCurrentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCurrentActivity.setTitle("");
        // The listener is told when the soft keyboard opens or closes; the footer is hidden while
        // it is open and shown again once it closes.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // Hide the footer while the keyboard is open
                RegisterActivity.this.findViewById(R.id.footerFragment).setVisibility(isOpen? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentActivity);
        // Logs the screen as screen_signup on every resume, under this class's simple name.
        mFirebaseAnalytics.setCurrentScreen(mCurrentActivity, "screen_signup", this.getClass().getSimpleName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
