package com.obroria.jelly.profile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidBilling;
import com.obroria.jelly.TabsAndDiscovery;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.StartActivity;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Users for the profile and settings tests (issues 11, 12): a signed-up user whose required
 * profile fields are filled on the server (profile/update with the session's tokens) and who then
 * reaches the tabs through the app's own start chain; other users acting through plain HTTP calls.
 */
public final class ProfileUsers {
    static final ObjectMapper M = new ObjectMapper();
    static final String API = "http://127.0.0.1:" + System.getProperty("stub.port", "18080") + "/";
    static final OkHttpClient HTTP = new OkHttpClient();
    /** A tiny PNG, as a picked photo would be uploaded. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private ProfileUsers() {
    }

    /** API and Firebase tokens of a user, as the server takes them. */
    static final class User {
        final String apiToken;
        final String idToken;
        final int id;

        User(String apiToken, String idToken, int id) {
            this.apiToken = apiToken;
            this.idToken = idToken;
            this.id = id;
        }

        JsonNode call(String path, String method, Object params) {
            return rpc(apiToken, idToken, path, method, params);
        }

        int upload(String collectionType) {
            return ProfileUsers.upload(apiToken, collectionType);
        }
    }

    /**
     * Signs up "Tom Tester" (born 1994-05-20), fills the wizard's fields on the server, with a
     * profile photo, a bio, interests and details, and starts the app again: the start chain opens
     * the tabs. Returns the Intent of TabActivity.
     */
    static Intent signUpToTabs() {
        Accounts.signUp(Accounts.newEmail());
        User me = sessionUser();
        ObjectNode fields = M.createObjectNode().put("fullName", "Tom Tester").put("displayName", "Tom")
                .put("mediaId", me.upload("profile")).put("gender", 1).put("interestedIn", 2).put("lookingFor", 4)
                .put("birthDate", "1994-05-20").put("latitude", 40.7128).put("longitude", -74.006)
                .put("extraPreference", 4).put("height", 128).put("bodyType", 2).put("ethnicity", 4)
                .put("education", 8).put("religion", 1).put("language", 3).put("zodiacSign", 2)
                .put("bio", "Here to test.");
        fields.putArray("interests").addObject().put("groupId", 1).put("value", 5);
        me.call("profile", "update", fields);
        saveProfile(me.call("profile", "get", M.createObjectNode()));
        // the user lets the app use the location (the swipe tab asks for it through Dexter)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(StartActivity.class).setup();
        return Accounts.nextScreen(TabActivity.class);
    }

    /** The signed-in user of the app's session. */
    static User sessionUser() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        return new User(session.getUserDetails().get(SessionManager.KEY_TOKEN_API),
                session.getUserDetails().get(SessionManager.KEY_TOKEN), session.getProfile().getId());
    }

    /** Stores a profile answer in the session as the app does after profile/get. */
    static void saveProfile(JsonNode profile) {
        try {
            new SessionManager(RuntimeEnvironment.getApplication())
                    .setProfile(M.treeToValue(profile, ProfileModel.class));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another user, signed in through app/register and profile/signIn, with a name and a photo. */
    static User otherUser(String fullName) {
        String uid = "profile-" + UUID.randomUUID();
        String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"uid\":\"" + uid + "\",\"email\":\"" + uid + "@example.com\",\"name\":\"" + fullName + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
        String apiToken = rpc(null, null, "app", "register", M.createObjectNode()).asText();
        JsonNode signIn = rpc(apiToken, idToken, "profile", "signIn", M.createObjectNode());
        User user = new User(signIn.get("token").asText(), idToken, signIn.get("profile").get("id").asInt());
        user.call("profile", "update", M.createObjectNode().put("fullName", fullName).put("mediaId", user.upload("profile")));
        return user;
    }

    /** The error message the server answers to a call (empty when it succeeds). */
    static String rpcError(String apiToken, String idToken, String path, String method) {
        ObjectNode body = M.createObjectNode().put("jsonrpc", "2.0").put("method", method).put("id", 1);
        body.putObject("params");
        Request request = new Request.Builder().url(API + path).header("Authorization", apiToken).header("ID-TOKEN", idToken)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return M.readTree(response.body().string()).path("error").path("message").asText("");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static JsonNode rpc(String apiToken, String idToken, String path, String method, Object params) {
        return TabsAndDiscovery.rpc(apiToken, idToken, path, method, params);
    }

    /** Uploads a photo (media/upload) into a collection and answers its media id. */
    static int upload(String apiToken, String collectionType) {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "me.png", RequestBody.create(MediaType.parse("image/png"), PNG))
                .addFormDataPart("collectionType", collectionType).build();
        Request request = new Request.Builder().url(API + "media/upload").post(form).header("Authorization", apiToken).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return M.readTree(response.body().string()).get("id").asInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Buys the preselected plan on the purchase screen started with the given Intent, with the
     * billing stand-in switched to paid for this purchase only; answers the screen's result Intent.
     */
    static Intent buyWithPaidBilling(Intent purchaseIntent) {
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, purchaseIntent).setup();
        PurchaseActivity purchase = screen.get();
        RecyclerView plans = purchase.findViewById(R.id.subscriptionsList);
        Await.until("the plans", () -> plans.getAdapter() != null);
        PaidBilling.set(true);
        try {
            purchase.findViewById(R.id.btnPurchase).performClick();
            Await.until("the purchase registered", purchase::isFinishing);
        } finally {
            PaidBilling.set(false);
        }
        if (shadowOf(purchase).getResultCode() != Activity.RESULT_OK) {
            fail("the purchase did not end OK");
        }
        screen.pause().stop().destroy();
        return shadowOf(purchase).getResultIntent();
    }

    /** The next started activity's Intent, or fails. */
    static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return next;
    }

    /** All visible text under a view, one line each. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
