// Stand-in for the Firebase Authentication client (sign-in service, not reachable here): email and
// password accounts kept on this device in the app's SharedPreferences, with the error codes the
// login screens branch on. Tasks are real play-services Tasks, so listeners run on the main thread.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class FirebaseAuth {

    private static final String PREFS = "firebase_auth_stand_in";
    private static final String KEY_CURRENT = "current";
    private static final String KEY_ACCOUNT = "account:";
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, kept across restarts like the real client does; null when signed out. */
    public FirebaseUser getCurrentUser() {
        String email = prefs().getString(KEY_CURRENT, null);
        if (email == null) {
            return null;
        }
        JSONObject account = readAccount(email);
        return account == null ? null : new FirebaseUser(account.optString("uid"), email);
    }

    /** Creates the account and signs it in, as the service does. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(key).matches()) {
            // Each result here is a Task that is already complete when returned, whether failed or
            // successful, while the real client completes its Task only after the service answers.
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (readAccount(key) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        JSONObject account = new JSONObject();
        try {
            account.put("uid", uid.toString());
            account.put("password", hash(uid.toString(), password));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        prefs().edit()
                .putString(KEY_ACCOUNT + key, account.toString())
                .putString(KEY_CURRENT, key)
                .apply();
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(key).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        JSONObject account = readAccount(key);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        String uid = account.optString("uid");
        if (!hash(uid, password).equals(account.optString("password"))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        prefs().edit().putString(KEY_CURRENT, key).apply();
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        prefs().edit().remove(KEY_CURRENT).apply();
    }

    /** Removes the account; signs it out if it is the current one. */
    void deleteAccount(String email) {
        SharedPreferences.Editor editor = prefs().edit().remove(KEY_ACCOUNT + email);
        if (email.equals(prefs().getString(KEY_CURRENT, null))) {
            editor.remove(KEY_CURRENT);
        }
        editor.apply();
    }

    private JSONObject readAccount(String email) {
        String json = prefs().getString(KEY_ACCOUNT + email, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getInstance() takes no Context, as in the real client, so the running application is looked up
     * (ActivityThread.currentApplication(); Robolectric answers it as well).
     */
    private static SharedPreferences prefs() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseAuth stand-in: no application", e);
        }
        if (context == null) {
            throw new IllegalStateException("FirebaseAuth stand-in: no application");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
