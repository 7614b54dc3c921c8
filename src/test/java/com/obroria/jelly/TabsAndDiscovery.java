package com.obroria.jelly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Users for the tabs and discovery tests: a signed-up user whose profile the wizard's required
 * fields fill (through the server's profile/update with the session's tokens) and who then reaches
 * the tabs through the app's own start chain, allowing the location; and other users acting through plain HTTP calls.
 */
public final class TabsAndDiscovery {
    static final ObjectMapper M = new ObjectMapper();
    static final String API = "http://127.0.0.1:" + System.getProperty("stub.port", "18080") + "/";
    static final OkHttpClient HTTP = new OkHttpClient();
    /** A tiny PNG, as a picked photo would be uploaded. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private TabsAndDiscovery() {
    }

    /** API and Firebase tokens of a user, as the server takes them. */
    public static final class User {
        public final String apiToken;
        public final String idToken;
        public final int id;

        User(String apiToken, String idToken, int id) {
            this.apiToken = apiToken;
            this.idToken = idToken;
            this.id = id;
        }

        public JsonNode call(String path, String method, Object params) {
            return rpc(apiToken, idToken, path, method, params);
        }
    }

    /**
     * Signs a new man in New York up, fills the wizard's fields on the server, and starts the app
     * again: the start chain (verifySubscriptionV2, refreshFirebaseToken) opens the tabs. Returns
     * the Intent of TabActivity.
     */
    public static Intent signUpToTabs() {
        Accounts.signUp(Accounts.newEmail());
        User me = sessionUser();
        ObjectNode fields = M.createObjectNode().put("fullName", "Tom Tester").put("displayName", "Tom")
                .put("mediaId", upload(me.apiToken)).put("gender", 1).put("interestedIn", 2).put("lookingFor", 2)
                .put("birthDate", "1994-05-20").put("latitude", 40.7128).put("longitude", -74.006)
                .put("extraPreference", 2).put("height", 128).put("bodyType", 2).put("ethnicity", 4)
                .put("education", 8).put("religion", 1).put("language", 1).put("bio", "Here to test.");
        me.call("profile", "update", fields);
        saveProfile(me.call("profile", "get", M.createObjectNode()));
        // The user allows the location when the swipe tab asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(StartActivity.class).setup();
        return Accounts.nextScreen(TabActivity.class);
    }

    /** The signed-in user of the app's session. */
    public static User sessionUser() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        return new User(session.getUserDetails().get(SessionManager.KEY_TOKEN_API),
                session.getUserDetails().get(SessionManager.KEY_TOKEN), session.getProfile().getId());
    }

    /** Stores a profile answer in the session as the app does after profile/get. */
    public static void saveProfile(JsonNode profile) {
        try {
            new SessionManager(RuntimeEnvironment.getApplication())
                    .setProfile(M.treeToValue(profile, ProfileModel.class));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another user, new, signed in through app/register and profile/signIn, with a name and a photo. */
    public static User otherUser(String fullName) {
        User user = signIn("tabs-" + UUID.randomUUID());
        user.call("profile", "update", M.createObjectNode().put("fullName", fullName).put("mediaId", upload(user.apiToken)));
        return user;
    }

    /** The seeded user of the given id (1-8, in the order of the server's profiles.json). */
    public static User seedUser(int id) {
        String[] uids = {"seed-ana", "seed-ben", "seed-chloe", "seed-david", "seed-elena", "seed-frank", "seed-grace", "seed-hugo"};
        return signIn(uids[id - 1]);
    }

    /** Signs the Firebase user of this uid in with the server (app/register, then profile/signIn). */
    public static User signIn(String uid) {
        String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"uid\":\"" + uid + "\",\"email\":\"" + uid + "@example.com\",\"name\":null}").getBytes(StandardCharsets.UTF_8));
        String apiToken = rpc(null, null, "app", "register", M.createObjectNode()).asText();
        JsonNode signIn = rpc(apiToken, idToken, "profile", "signIn", M.createObjectNode());
        return new User(signIn.get("token").asText(), idToken, signIn.get("profile").get("id").asInt());
    }

    /** The ids in a list answer ({"result":[...]}). */
    public static List<Integer> ids(JsonNode answer) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode p : answer.get("result")) {
            ids.add(p.get("id").asInt());
        }
        return ids;
    }

    public static JsonNode rpc(String apiToken, String idToken, String path, String method, Object params) {
        ObjectNode body = M.createObjectNode().put("jsonrpc", "2.0").put("method", method).put("id", 1);
        body.set("params", M.valueToTree(params));
        Request.Builder request = new Request.Builder().url(API + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        if (apiToken != null) {
            request.header("Authorization", apiToken);
        } else {
            request.header("APP-UID", UUID.randomUUID().toString());
        }
        if (idToken != null) {
            request.header("ID-TOKEN", idToken);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            JsonNode answer = M.readTree(response.body().string());
            if (answer.has("error")) {
                fail(path + "/" + method + ": " + answer.get("error"));
            }
            return answer.get("result");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a profile photo (media/upload) and answers its media id. */
    static int upload(String apiToken) {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "me.png", RequestBody.create(MediaType.parse("image/png"), PNG))
                .addFormDataPart("collectionType", "profile").build();
        Request request = new Request.Builder().url(API + "media/upload").post(form).header("Authorization", apiToken).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return M.readTree(response.body().string()).get("id").asInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
