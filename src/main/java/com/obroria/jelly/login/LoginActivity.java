/*
 * Drives the email/password login screen. The Done action on the password field and the button
 * both call CustomLogin.attemptLogin and then raise isCustomLogin. The completion and failure
 * listeners built in onCreate are handed to CustomLogin and decide what happens next. A successful
 * sign-in while the flag is set stores the password in a ProfileModel through SessionManager and
 * opens the main activity. A failure reporting ERROR_USER_NOT_FOUND turns the attempt into account
 * creation with the same email and password, and the other handled failures show an alert dialog.
 */
package com.obroria.jelly.login;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.AlertDialogManager;
import com.obroria.jelly.utils.SessionManager;

public class LoginActivity extends AuthActivity {
    private final String TAG = "LoginActivitity";

    /**
     * Wrapper layouts handed to CustomLogin along with the input fields they wrap.
     */
    private TextInputLayout tilEmail, tilPassword;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    private CustomLogin mCustomLogin;
    /**
     * Only the two user triggers set this, and onCreate or a wrong-credentials failure clears it;
     * successAuthentication ignores completed tasks while it is false.
     */
    private boolean isCustomLogin = false;
    /**
     * Built in onCreate before CustomLogin is constructed, because its constructor takes both
     * listeners as arguments.
     */
    private OnCompleteListener<AuthResult> onCompleteListener;
    private OnFailureListener onFailureListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        isCustomLogin = false;

        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        // Done or an enter key (IME_NULL) on the password field submits the form just like the
        // button does, so a login can be finished from the keyboard alone.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    // mCustomLogin is assigned further down in onCreate, but this runs only on a
                    // later key event, and by then the field is set.
                    mCustomLogin.attemptLogin();
                    isCustomLogin = true;
                    return true;
                }
                return false;
            }
        });

        Button mEmailLoginButton = (Button) findViewById(R.id.email_sign_up_button);
        mEmailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the keyboard path: start the attempt, then mark it as
                // user-initiated.
                mCustomLogin.attemptLogin();
                isCustomLogin = true;
            }
        });

        mLoginFormView = findViewById(R.id.register_form);
        mProgressView = findViewById(R.id.login_progress);

        onCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Called for every completed task, successful or not; successAuthentication does
                // the filtering.
                successAuthentication(task);
            }
        };
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                 // Only two exception types get a message; any other failure type falls through to
                 // hiding the progress view without a dialog.
                 if(e instanceof FirebaseAuthInvalidUserException){
                    String errorCode = ((FirebaseAuthInvalidUserException) e).getErrorCode();
                     // Other error codes of this exception type get the generic retry alert in the
                     // else branch.
                     if(errorCode.equals("ERROR_USER_NOT_FOUND")){
                         // Unknown user: create the account with the entered credentials
                         firebaseAuth.createUserWithEmailAndPassword(mEmailView.getText().toString(), mPasswordView.getText().toString())
                                 .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                     @Override
                                     public void onComplete(@NonNull Task<AuthResult> task) {
                                         if (task.isSuccessful()) {
                                             // Sign in success, update UI with the signed-in user's information
                                             SessionManager manager = new SessionManager(LoginActivity.this);
                                             // The new profile carries only the password, read
                                             // back from the field when creation completes.
                                             ProfileModel profileModel = new ProfileModel();
                                             profileModel.setPassword(mPasswordView.getText().toString());
                                             manager.setProfile(profileModel);
                                             openMainActivity(task);
                                         } else {

                                             // If sign in fails, display a message to the user.
                                             try {
                                                 // Rethrowing the task's exception lets the catch
                                                 // clauses below pick a message by exception type.
                                                 throw task.getException();

                                             }
                                             catch (FirebaseAuthWeakPasswordException weakPassword) {
                                                 AlertDialogManager alert = new AlertDialogManager();
                                                 alert.showAlertDialog(LoginActivity.this, "Login failed..", getString(R.string.error_weak_password), false);
                                             } catch (FirebaseAuthInvalidCredentialsException malformedEmail) {
                                                 AlertDialogManager alert = new AlertDialogManager();
                                                 alert.showAlertDialog(LoginActivity.this, "Login failed..", getString(R.string.error_invalid_email), false);

                                             } catch (FirebaseAuthUserCollisionException existEmail) {
                                                 AlertDialogManager alert = new AlertDialogManager();
                                                 alert.showAlertDialog(LoginActivity.this, "Login failed..", getString(R.string.auth_email_already_in_use), false);

                                             } catch (Exception e) {
                                                 Log.e("FIREBASE", e.getMessage());
                                                 AlertDialogManager alert = new AlertDialogManager();
                                                 alert.showAlertDialog(LoginActivity.this, "Login failed..", getString(R.string.error_general_try_again), false);
                                             }

                                         }
                                     }
                                 });
                     }
                     else{
                         AlertDialogManager alert = new AlertDialogManager();
                         alert.showAlertDialog(LoginActivity.this, "Login failed..", getResources().getString(R.string.error_general_try_again), false);

                     }
                } else if(e instanceof FirebaseAuthInvalidCredentialsException) {
                     // Clears the flag so the attempt no longer counts as user-initiated until the
                     // next button or Done press.
                     isCustomLogin = false;
                     AlertDialogManager alert = new AlertDialogManager();
                     alert.showAlertDialog(LoginActivity.this, "Login failed..", "Username/Password is incorrect", false);
                 }

                 // Runs on every failure path, including the not-found path, where account
                 // creation is still in progress at this point.
                 showProgress(false);
            }

        };
        // Constructed only after both listeners exist; the trigger handlers above reach it through
        // the field only when the user acts.
        mCustomLogin = new CustomLogin(this, tilEmail, mEmailView, tilPassword, mPasswordView,
                firebaseAuth,  onCompleteListener, onFailureListener);

        TextView slash = (TextView)findViewById(R.id.slash);
        TextView alreadyMember = (TextView)findViewById(R.id.alreadyMember);
        TextView enterEmailPassword = (TextView)findViewById(R.id.login_action);
        TextView registerLink = (TextView)findViewById(R.id.noAccountYet);
        // Adapts the shared form layout for login: the slash, already-member and login-action
        // texts are hidden and the no-account link is shown.
        slash.setVisibility(View.GONE);
        alreadyMember.setVisibility(View.GONE);
        enterEmailPassword.setVisibility(View.GONE);
        registerLink.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar with an up arrow, and onSupportNavigateUp turns that
        // arrow into a back press.
        mCurrentActivity.setSupportActionBar(toolbar);
        mCurrentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCurrentActivity.setTitle("");

    }

    /**
     * Acts only when the task succeeded and isCustomLogin is set; an unsuccessful task or an unset
     * flag leaves the screen as it is, progress view included.
     */
    private void successAuthentication(Task<AuthResult> task) {
        if(task.isSuccessful()){
            if (isCustomLogin) {
                SessionManager manager = new SessionManager(LoginActivity.this);
                ProfileModel profileModel = new ProfileModel();
                profileModel.setPassword(mPasswordView.getText().toString());
                manager.setProfile(profileModel);
                openMainActivity(task);
                showProgress(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen as screen_login on every resume, with the class's simple name as the
        // screen class, so returning from another screen logs it again.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentActivity);
        mFirebaseAnalytics.setCurrentScreen(mCurrentActivity, "screen_login", this.getClass().getSimpleName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as a back press and reports the navigation as handled.
        onBackPressed();
        return true;
    }

}
