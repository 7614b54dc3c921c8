// Stand-in for the Firebase Authentication user (sign-in service, not reachable here): a local
// account with its uid and email; its ID token is the one contracts.md §1 describes, which the
// backend stand-in decodes.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Email accounts get no display name: the app never updates the user's profile. */
    public String getDisplayName() {
        return null;
    }

    /** URL-safe Base64 (no padding) of {"uid","email","name"}; a fresh one for every call. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("uid", uid);
            claims.put("email", email);
            claims.put("name", getDisplayName() == null ? JSONObject.NULL : getDisplayName());
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        String token = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return Tasks.forResult(new GetTokenResult(token));
    }

    /** Deletes the account from this device and signs it out. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().deleteAccount(email);
        return Tasks.forResult(null);
    }
}
