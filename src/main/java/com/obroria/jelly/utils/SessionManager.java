package com.obroria.jelly.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.R;
import com.obroria.jelly.StartActivity;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.WelcomeActivity;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.PreferencesModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.services.API;
import com.obroria.jelly.wizard.WizardActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Keeps the user session in the "JellySession" preferences file and the API token state in the
 * separate "api_data" file, so logoutUser clears the first and leaves API registration intact.
 */
public class SessionManager {

    private static final String PREF_NAME = "JellySession";
    public static final String KEY_WIZARD_SKIP_ADDITIONAL_INFO = "skip_additional";
    public static final String KEY_WIZARD_SKIP_EXTRA_INFO = "skip_additional_extra";
    public static final String KEY_WIZARD_SKIP_EXTRA_PREFS = "skip_extra_prefs";
    public static final String KEY_TOKEN_API_EXP_DATE = "tokenApiExpDate";
    public static final String KEY_TOKEN_API = "tokenApi";
    public static final String kEY_SUBSCRIPTION = "subscription";
    public static final String KEY_SEARCH_PREFERENCES = "search_preferences";
    private final String BEARER = "Bearer";
    private final String REGISTER_METHOD = "register";
    private static final String API_DATA = "api_data";
    private static final String IS_APP_REGISTER = "IsAppRegister";
    private static final String NOTIFICATION_TOKEN = "NotificationToken";
    private static final String TAG = "SessionManager";
    // Shared pref mode
    private int PRIVATE_MODE = 0;

    // Shared Preferences
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefAPP;
    private SharedPreferences.Editor appEditor;
    private Context _context;
    private BaseActivity activity;
    private FirebaseAuth firebaseAuth;

    // All Shared Preferences Keys
    private static final String IS_LOGGED_IN = "IsLoggedIn";

    // User name (make variable public to access from outside)
    public static final String KEY_NAME = "name";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // User profile (make variable public to access from outside)
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_NEW_PROFILE = "new_profile";

    // Token (make variable public to access from outside)
    public static final String KEY_TOKEN = "token";

    // User uid (make variable public to access from outside)
    public static final String KEY_UID = "uid";

    // Catalogues (make variable public to access from outside)
    public static final String KEY_CATALOGUES = "catalogues";

    // (1Hr) Timeout para validar la fecha de expiración del token API
    public static final int TOKEN_EXPIRATION_DATE = 3600000;

    // Current retries that failed connecting to server
    private int currentConnectionRetries = 0;

    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        prefAPP = _context.getSharedPreferences(API_DATA, PRIVATE_MODE);
        editor = pref.edit();
        appEditor = prefAPP.edit();
    }

    /**
     * With a null activity no preferences or FirebaseAuth are set up, and any later call that
     * touches them throws a NullPointerException.
     */
    public SessionManager(BaseActivity activity) {
        this.activity = activity;
        if (activity != null) {
            this._context = activity.getApplicationContext();
            pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            prefAPP = _context.getSharedPreferences(API_DATA, PRIVATE_MODE);
            editor = pref.edit();
            appEditor = prefAPP.edit();
            this.firebaseAuth = FirebaseAuth.getInstance();
        }
    }

    /**
     * Create login session
     */
    public void createLoginSession(String name, String email, String token, String uid) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGGED_IN, true);

        // Storing name in pref
        editor.putString(KEY_NAME, name);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // Storing token in pref
        editor.putString(KEY_TOKEN, token);

        // Storing uid in pref
        editor.putString(KEY_UID, uid);

        // commit changes
        editor.commit();

        // Opens event
        MainApplication.getInstance().logFirebaseEvent("login_start");
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        // user email id
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // user Token
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));

        // user uid
        user.put(KEY_UID, pref.getString(KEY_UID, null));

        // API token
        user.put(KEY_TOKEN_API, prefAPP.getString(KEY_TOKEN_API, null));

        // return user
        return user;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clearing all user data from Shared Preferences
        editor.clear();
        // commit writes synchronously, so the cleared state is on disk before WelcomeActivity
        // starts and reads it. The "api_data" file is not cleared here.
        editor.commit();

        // Closes event
        MainApplication.getInstance().logFirebaseEvent("login_end");

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, WelcomeActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK only works together with NEW_TASK; the pair drops the whole back stack so
        // Back cannot return to a logged-in screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    /**
     * Checks user session
     * if user not logged and the API token is still valid then redirect to login activity
     */
    public void checkLogin() {
        // A user who is not logged in gets a fresh API registration when the API token has
        // expired; with a still valid token the user is sent to the welcome screen.
        if (!this.isLoggedIn()) {
            if (isTokenExpired()) {
                registerApp(false);
            } else {
                // Redirect failed to login
                logoutUser();
            }
            return;
        }

        // For a logged-in user, an expired API token triggers a re-registration that also asks for
        // the profile; otherwise the subscription is checked using the current token.
        if (isTokenExpired()) {
            registerApp(true);
        } else {
            API api = new API(activity);
            api.profile(new ProfileModel(), "verifySubscriptionV2");
        }
    }

    /**
     * Refreshes the firebase token and redirects the user to the wizard or the tabs
     */
    public void refreshFirebaseToken() {
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        final ProfileModel prof = getProfile();
        // A stored profile without a positive id means no session was completed; getProfile never
        // returns null, so the id check is what catches a missing profile.
        if (user == null || prof == null || prof.getId() == null || prof.getId() < 1) {
            logoutUser();
            return;
        }

        // Passing true forces a new ID token from the server instead of a cached one, so the
        // stored KEY_TOKEN is fresh.
        user.getIdToken(true)
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    public void onSuccess(GetTokenResult result) {
                        createLoginSession(user.getDisplayName(), user.getEmail(), result.getToken(), user.getUid());
                        int step = showWizard(prof);
                        Intent intent;

                        // showWizard returns -2 when no wizard step is left and 0..8 otherwise, so
                        // any value of -1 or more opens the wizard at that step.
                        if (step >= -1) {
                            // Go to Wizard Activity
                            intent = new Intent(_context, WizardActivity.class);
                            intent.putExtra("wizard_step", step);
                        } else {
                            // Redirect to Tabs Activity
                            intent = new Intent(_context, TabActivity.class);
                        }

                        // Closing all the Activities
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // StartActivity is left unfinished here; any other caller is finished
                        // before the new task starts.
                        if (!(activity instanceof StartActivity)) {
                            activity.finish();
                        }
                        activity.startActivity(intent);
                        // Cleared only on success; on failure logoutUser runs and the flag is left
                        // as it was.
                        MainApplication.getInstance().IS_REFRESHING_TOKEN = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logoutUser();
            }
        });
    }

    /**
     * Verify if we should show wizard to the user
     *
     * @return int -2 if no step of the wizard should be shown
     */
    private int showWizard(ProfileModel prof) {
        // -2 means no wizard step. Steps 0-4 are required fields and always apply; steps 5-8 apply
        // only while the profile counts as new and the step has not been skipped.
        int step = -2;
        boolean isNewProfile = true;
        // Once the new-profile marker exists, the profile stays new. Without it, a profile with
        // none of the basic fields filled is treated as new and the marker is written.
        if (!isNewProfile()) {
            if (prof.getLatitude() == null && prof.getLongitude() == null
                    && (prof.getMediaId() == null || prof.getMediaId() == 0)
                    && (prof.getGender() == null || prof.getGender() == 0)
                    && prof.getBirthDate() == null
                    && (prof.getInterestedIn() == null || prof.getInterestedIn() == 0)
                    && (prof.getLookingFor() == null || prof.getLookingFor() == 0)) {
                isNewProfile = true;
                setNewProfile(true);
            } else {
                isNewProfile = false;
            }
        }

        // Has uploaded profile picture ?
        if (prof.getMediaId() == null || prof.getMediaId() == 0) {
            step = Const.WIZARD_STEP_PHOTO;
        } else if (prof.getGender() == null || prof.getGender() == 0) {
            step = Const.WIZARD_STEP_GENDER;
            // What is your birth day
        } else if (prof.getBirthDate() == null) {
            step = Const.WIZARD_STEP_BIRTHDATE;
            // How do you identify yourself and who are you looking for
        } else if (prof.getInterestedIn() == null || prof.getInterestedIn() == 0) {
            step = Const.WIZARD_STEP_INTERESTED_IN;
        } else if (prof.getLookingFor() == null || prof.getLookingFor() == 0) {
            step = Const.WIZARD_STEP_LOOKING_FOR;
            // Extra preference for the catalogue selection
        } else if (isNewProfile && (prof.getExtraPreference() == null || prof.getExtraPreference() == 0) && !isSkipped(KEY_WIZARD_SKIP_EXTRA_PREFS)) {
            step = Const.WIZARD_STEP_EXTRA_PREFS;
            // Additional information to enrich the profile
        } else if (isNewProfile && (prof.getHeight() == null || prof.getHeight() == 0)
                && (prof.getBodyType() == null || prof.getBodyType() == 0)
                && (prof.getEthnicity() == null || prof.getEthnicity() == 0)
                && !isSkipped(KEY_WIZARD_SKIP_ADDITIONAL_INFO)) {
            step = Const.WIZARD_STEP_ADDITIONAL_INFO;
            // Additional information to enrich the profile
        } else if (isNewProfile
                && (prof.getEducation() == null || prof.getEducation() == 0)
                && (prof.getReligion() == null || prof.getReligion() == 0)
                && (prof.getLanguage() == null || prof.getLanguage() == 0)
                && !isSkipped(KEY_WIZARD_SKIP_EXTRA_INFO)
        ) {
            step = Const.WIZARD_STEP_EXTRA_ADDITIONAL_INFO;
            // Additional information to enrich the profile
        } else if (isNewProfile && (prof.getBio() == null || prof.getBio().trim().isEmpty())
                && (prof.getInterests() == null || prof.getInterests().isEmpty())) {
            step = Const.WIZARD_STEP_ABOUT_INFO;
        }
        return step;
    }

    /**
     * Marks the beginning of profile creation wizard
     */
    public void setNewProfile(boolean newProfile) {
        // Only the key's presence counts in isNewProfile, so storing false still marks the profile
        // as new.
        editor.putBoolean(KEY_NEW_PROFILE, newProfile);
        editor.commit();
    }

    /**
     * Tells if we are still on the creation wizard for the user profile
     */
    public boolean isNewProfile() {
        // Checks presence, not the stored boolean; a stored false still returns true.
        return pref.contains(KEY_NEW_PROFILE);
    }

    /**
     * Marks the step of the wizard as skipped
     */
    public void setSkippedStep(String name) {
        editor.putBoolean(name, true);
        editor.commit();
    }

    public boolean isSkipped(String name) {
        // Presence alone marks the step as skipped, so there is no way to un-skip it here except
        // clearing the preferences.
        return pref.contains(name);
    }

    /**
     * Stores the profile of the user
     */
    public void setProfile(ProfileModel profile) {
        Log.d(TAG, profile.toJSONString());
        editor.putString(KEY_PROFILE, profile.toJSONString());
        editor.commit();
    }

    public void setSubscription(PurchaseModel purchase) {
        editor.putString(kEY_SUBSCRIPTION, purchase.toJSONString());
        editor.commit();
    }

    /**
     * Retrieves the profile of the user
     */
    public ProfileModel getProfile() {
        // Never returns null. A missing or unparsable profile yields an empty ProfileModel whose
        // id is null.
        ProfileModel profile = new ProfileModel();
        String strProfile = pref.getString(KEY_PROFILE, null);

        if (strProfile != null) {
            try {
                ObjectMapper m = new ObjectMapper();
                profile = m.readValue(strProfile, ProfileModel.class);
            } catch (IOException e) {
                Log.e(TAG, "Error while getting profile");
            }
        }

        profile.setActivity(activity);

        return profile;
    }

    public PurchaseModel getSubscription() {
        // Defaults to not subscribed when nothing is stored or the JSON fails to parse. A parsed
        // value replaces this object, so its subscribed flag comes from the JSON.
        PurchaseModel purchase = new PurchaseModel();
        purchase.setIsSubscribed(false);
        String strPurchase = pref.getString(kEY_SUBSCRIPTION, null);

        if (strPurchase != null) {
            try {
                ObjectMapper m = new ObjectMapper();
                purchase = m.readValue(strPurchase, PurchaseModel.class);
            } catch (IOException e) {
                Log.e(TAG, "Error while getting purchase");
            }
        }

        return purchase;
    }

    /**
     * Set the catalogues
     */
    public void setCatalogues(CatalogListModel catalogues) {
        Log.d(TAG, catalogues.toJSONString());
        editor.putString(KEY_CATALOGUES, catalogues.toJSONString());
        editor.commit();
    }

    /**
     * Retrieves the catalogues
     */
    public CatalogListModel getCatalogues() {
        // Unlike the other getters this returns null when nothing is stored or parsing fails, so
        // callers must check for null.
        CatalogListModel catalogues = null;
        String strCatalog = pref.getString(KEY_CATALOGUES, null);

        if (strCatalog != null) {
            try {
                ObjectMapper m = new ObjectMapper();
                catalogues = m.readValue(strCatalog, CatalogListModel.class);
                catalogues.setActivity(activity);
            } catch (IOException e) {
                Log.e(TAG, "Error while getting catalogues");
            }
        }

        return catalogues;
    }

    public void setSearchPreferences(PreferencesModel searchPreferences) {
        editor.putString(KEY_SEARCH_PREFERENCES, searchPreferences.toJSONString());
        editor.commit();
    }

    /**
     * Falls back to an empty PreferencesModel on a missing or bad value, so the result is never
     * null and always has the activity set.
     */
    public PreferencesModel getSearchPreferences() {
        PreferencesModel preferences;
        String strPrefs = pref.getString(KEY_SEARCH_PREFERENCES, null);
        if (strPrefs != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                preferences = mapper.readValue(strPrefs, PreferencesModel.class);
            } catch (IOException e) {
                preferences = new PreferencesModel();
                Log.e(TAG, "Error parsing search preferences: " + e.getMessage());
            }
        } else {
            preferences = new PreferencesModel();
        }

        preferences.setActivity(activity);
        return preferences;
    }

    /**
     * Guarda todos los datos que envia JELLY en la respuesta de autenticación a la API
     */
    public void logged2API(String token) {
        // Almacenamos el token de acceso a la API
        appEditor.putString(KEY_TOKEN_API, token);

        // Almacenamos la fecha de expiración del token de la API
        appEditor.putLong(KEY_TOKEN_API_EXP_DATE,
                Calendar.getInstance().getTimeInMillis() + TOKEN_EXPIRATION_DATE);

        // Ejecutamos
        appEditor.commit();
    }

    /**
     * Verifica si el token de autorizacion ya expiró.
     *
     * @return boolean return true if token is expired
     */
    public boolean isTokenExpired() {
        // When no expiry is stored the default 0 is always in the past, so a fresh install counts
        // as expired.
        return prefAPP.getLong(KEY_TOKEN_API_EXP_DATE, 0) < Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Checks if the app is registered on the API
     */
    private boolean isAppRegister() {
        // Detectamos si existe el token en la shared preferences y si la app ya fue registrada
        return prefAPP.getString(KEY_TOKEN_API, null) != null && prefAPP.getBoolean(IS_APP_REGISTER, false);
    }

    /**
     * Registers the notifications token
     */
    public void registerNotificationToken(String NotificationToken) {
        // The previous token is read before overwriting, so the server can swap old for new; it is
        // null on the first registration.
        String oldToken = prefAPP.getString(NOTIFICATION_TOKEN, null);
        appEditor.putString(NOTIFICATION_TOKEN, NotificationToken);
        appEditor.commit();

        Log.d(TAG, "Notification token saved");

        API api = new API();
        api.registerNotificationToken(_context, NotificationToken, oldToken);
    }

    public void registerNotificationToken() {
        // Set firebase token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        registerNotificationToken(instanceIdResult.getToken());
                    }
                });
    }

    /**
     * Does nothing when no notification token was ever stored.
     */
    public void disassociateRegistrationToken() {
        String oldToken = prefAPP.getString(NOTIFICATION_TOKEN, null);
        if(oldToken != null) {
            API api = new API();
            api.disassociateRegistrationToken(_context, oldToken);
        }
    }

    public void appRegistered(String apiToken) {
        // Almacenamos el token de acceso a la API
        appEditor.putString(KEY_TOKEN_API, apiToken);

        // Indicamos que la app ya fue registrada
        appEditor.putBoolean(IS_APP_REGISTER, true);

        // Almacenamos la fecha de expiración del token de la API
        appEditor.putLong(KEY_TOKEN_API_EXP_DATE,
                Calendar.getInstance().getTimeInMillis() + TOKEN_EXPIRATION_DATE);

        // Ejecutamos
        appEditor.commit();
    }

    /**
     * Login the user on the API
     */
    public void doLogin() {
        // Returns silently when no Firebase user is signed in; no session is created and no
        // redirect happens.
        final FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            return;
        }

        user.getIdToken(true)
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    public void onSuccess(GetTokenResult result) {
                        createLoginSession(user.getDisplayName(), user.getEmail(), result.getToken(), user.getUid());
                        API api = new API(activity);
                        api.profile("signIn");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logoutUser();
                    }
                });
    }

    /**
     * Performs the registration on the API
     */
    private void registerApp(boolean getProfileRequired) {
        API api = new API(activity);
        api.registerApp(getProfileRequired);
    }

    /**
     * Assumes a signed-in Firebase user; getCurrentUser returning null would throw here.
     */
    public void deleteUser() {
        final FirebaseUser user = firebaseAuth.getCurrentUser();

        user.getIdToken(true)
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    public void onSuccess(GetTokenResult result) {
                        // The token is disassociated and the session cleared only once the account
                        // is deleted; a failed deletion is reported and the session kept. Nothing
                        // runs if getting the token fails.
                        user.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            public void onSuccess(Void unused) {
                                disassociateRegistrationToken();
                                logoutUser();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(_context, R.string.error_general_try_again, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }
}
