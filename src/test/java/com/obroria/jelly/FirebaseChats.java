package com.obroria.jelly;

import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

/** Users and reads for the chat and call tests (issues 5 and 10): the signed-in user, the seeded users' side, the database. */
public final class FirebaseChats {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FirebaseChats() {
    }

    /**
     * Signs a new user up through the app's chain and gives the profile the name and birth date the
     * wizard would (on the server and in the session); returns the session's profile.
     */
    public static ProfileModel signedUpUser(String fullName) throws Exception {
        Accounts.signUp(Accounts.newEmail());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        ObjectNode update = MAPPER.createObjectNode().put("fullName", fullName).put("displayName", fullName)
                .put("birthDate", "1994-05-06");
        rpc(session.getUserDetails().get("tokenApi"), session.getUserDetails().get("token"), "profile", "update", update);

        session.setProfile(profileOf(new String[]{session.getUserDetails().get("tokenApi"), session.getUserDetails().get("token")}));
        return session.getProfile();
    }

    /** The Authorization and ID-TOKEN headers of a seeded user signed in on another device (uid seed-ana .. seed-hugo). */
    public static String[] signInAs(String uid) throws Exception {
        String appToken = rpc(null, null, "app", "register", MAPPER.createObjectNode()).asText();
        String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"uid\":\"" + uid + "\",\"email\":\"" + uid + "@example.com\",\"name\":null}").getBytes(StandardCharsets.UTF_8));
        String token = rpc(appToken, idToken, "profile", "signIn", MAPPER.createObjectNode()).get("token").asText();
        return new String[]{token, idToken};
    }

    /** That user's own profile, as their device's session holds it. */
    public static ProfileModel profileOf(String[] headers) throws Exception {
        JsonNode profile = rpc(headers[0], headers[1], "profile", "get", MAPPER.createObjectNode());
        return MAPPER.readValue(profile.toString(), ProfileModel.class);
    }

    /** One JSON-RPC call to the server; returns its result (fails on an error answer). */
    public static JsonNode rpc(String authorization, String idToken, String path, String method, JsonNode params) throws Exception {
        Await.serverUp();
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("APP-UID", "test-device");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (idToken != null) {
            connection.setRequestProperty("ID-TOKEN", idToken);
        }
        ObjectNode request = MAPPER.createObjectNode().put("jsonrpc", "2.0").put("method", method).put("id", 1);
        request.set("params", params);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(MAPPER.writeValueAsBytes(request));
        }
        try (InputStream in = connection.getInputStream()) {
            JsonNode answer = MAPPER.readTree(in);
            assertNull(method + " failed: " + answer.path("error"), answer.get("error") == null || answer.get("error").isNull() ? null : answer.get("error"));
            return answer.get("result");
        }
    }

    /** What the database holds at the path now (maps, strings, numbers, booleans; null when absent). */
    public static Object valueAt(String path) {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Await.until("a read of " + path, () -> read[0]);
        return value[0];
    }

    /** Calls an asynchronous ChatService method and waits for its onSuccess. */
    public static <T> T answer(Consumer<CallBack<T, Object>> call) {
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new CallBack<T, Object>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
                done[0] = true;
            }

            @Override
            public void onError(Object error) {
                throw new AssertionError("error answer: " + error);
            }
        });
        Await.until("the answer", () -> done[0]);
        return (T) result[0];
    }
}
