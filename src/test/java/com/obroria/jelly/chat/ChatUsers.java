package com.obroria.jelly.chat;

import static org.junit.Assert.assertNotNull;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** Issue 9 (chat) test helpers: a ready user in the app, other users acting over HTTP, database reads. */
public final class ChatUsers {
    static final ObjectMapper JSON = new ObjectMapper();
    private static String appToken;

    private ChatUsers() {
    }

    /** Another user of the server, acting through plain HTTP calls as the app would. */
    public static final class Other {
        public final String uid;
        public final int id;

        Other(String uid) {
            this.uid = uid;
            this.id = call("profile", "signIn", "{}").path("profile").path("id").asInt();
        }

        public JsonNode call(String path, String method, String params) {
            return rpc(appToken(), idToken(uid, null), path, method, params);
        }

        /** This user's profile as the app's models read it. */
        public ProfileModel profile() {
            try {
                return JSON.readValue(call("profile", "get", "{}").toString(), ProfileModel.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Completes this user's profile: a birth date, and a photo uploaded as "me.png", the file name every test user's photo has. */
        public Other completed() throws Exception {
            String token = call("profile", "signIn", "{}").get("token").asText();
            call("profile", "update", "{\"birthDate\":\"1992-06-01\",\"mediaId\":" + uploadPhoto(token, idToken(uid, null)) + "}");
            return this;
        }

        /** Sends a message to the app's user the way ChatService sends it (as this user). */
        public void send(int to, String text) {
            sendAs(profile(), to, text);
        }

        /** Opens the chat with the given user, as the app does before showing it: marks it read. */
        public void open(ProfileModel friend) {
            openAs(profile(), friend);
        }
    }

    /** What the app does before it shows a chat (TabActivity.openChat): marks it read on both sides. */
    public static void openAs(ProfileModel reader, ProfileModel friend) {
        boolean[] done = {false};
        MainApplication.getInstance().getChatService().updateReadingDate(friend, reader, new CallBack<Object, Object>() {
            public void onSuccess(Object o) {
                done[0] = true;
            }

            public void onError(Object o) {
            }
        });
        Await.until("the chat marked read", () -> done[0]);
    }

    /** Sends a text message from one user to another through ChatService. */
    public static void sendAs(ProfileModel from, int to, String text) {
        boolean[] done = {false};
        String chatId = Math.min(from.getId(), to) + "_" + Math.max(from.getId(), to);
        MainApplication.getInstance().getChatService().sendMessage(chatId, to, from, text, "text", null, null, null, null, null,
                new CallBack<Object, Object>() {
                    public void onSuccess(Object o) {
                        done[0] = true;
                    }

                    public void onError(Object o) {
                    }
                });
        Await.until("the message sent", () -> done[0]);
    }

    /** A seeded user (ids 1-8), e.g. "seed-ana". */
    public static Other seed(String uid) {
        return new Other(uid);
    }

    /** A new user made on the server with the given full name. */
    public static Other newOther(String name) {
        String uid = "chat-" + UUID.randomUUID();
        rpc(appToken(), idToken(uid, name), "profile", "signIn", "{}");
        return new Other(uid);
    }

    /** Signs up a new user through the app and fills the wizard's fields on the server; the session holds the profile. */
    public static ProfileModel signUpReady() throws Exception {
        Accounts.signUp(Accounts.newEmail());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        String api = session.getUserDetails().get("tokenApi");
        String id = session.getUserDetails().get("token");
        int mediaId = uploadPhoto(api, id);
        rpc(api, id, "profile", "update", "{\"mediaId\":" + mediaId + ",\"fullName\":\"Tess Tester\",\"displayName\":\"Tess\","
                + "\"gender\":2,\"birthDate\":\"1994-03-02\",\"interestedIn\":1,\"lookingFor\":1,\"extraPreference\":1,"
                + "\"height\":170,\"education\":1,\"bio\":\"Hello\"}");
        ProfileModel me = JSON.readValue(rpc(api, id, "profile", "get", "{}").toString(), ProfileModel.class);
        session.setProfile(me);
        return me;
    }

    /** The calls the app's user makes, with the session's tokens. */
    public static JsonNode mine(String path, String method, String params) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        return rpc(session.getUserDetails().get("tokenApi"), session.getUserDetails().get("token"), path, method, params);
    }

    /** Starts the tabs screen as the wizard's end starts it. */
    public static TabActivity openTabs() {
        return Robolectric.buildActivity(TabActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)).setup().get();
    }

    /** The value stored at a database path (the Firebase stand-in answers on the main looper). */
    public static Object read(String path) {
        Object[] value = {null};
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        Await.until("the database read of " + path, () -> done[0]);
        return value[0];
    }

    /** The texts of the rows a list shows, one string a row. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collect(list.getChildAt(i), text);
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Runs the layout of a list so that its rows exist as views. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2400);
    }

    static String idToken(String uid, String name) {
        ObjectNode user = JSON.createObjectNode().put("uid", uid).put("email", uid + "@example.com").put("name", name);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(user.toString().getBytes(StandardCharsets.UTF_8));
    }

    static synchronized String appToken() {
        if (appToken == null) {
            appToken = post("app", null, null, "APP-UID", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"register\",\"params\":{}}").path("result").asText();
        }
        return appToken;
    }

    static JsonNode rpc(String apiToken, String idToken, String path, String method, String params) {
        JsonNode out = post(path, apiToken, idToken, null, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}");
        if (out.has("error")) {
            throw new IllegalStateException(path + "/" + method + ": " + out.get("error"));
        }
        return out.get("result");
    }

    static String base() {
        return "http://127.0.0.1:" + System.getProperty("stub.port", "18080") + "/";
    }

    private static JsonNode post(String path, String apiToken, String idToken, String appUid, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (apiToken != null) c.setRequestProperty("Authorization", apiToken);
            if (idToken != null) c.setRequestProperty("ID-TOKEN", idToken);
            if (appUid != null) c.setRequestProperty("APP-UID", "chat-tests");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return JSON.readTree(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** media/upload of a small PNG as the profile picture; answers its media id. */
    private static int uploadPhoto(String apiToken, String idToken) throws Exception {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"collectionType\"\r\n\r\nprofile\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "media/upload").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setRequestProperty("Authorization", apiToken);
        c.setRequestProperty("ID-TOKEN", idToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        try (InputStream in = c.getInputStream()) {
            JsonNode media = JSON.readTree(in);
            assertNotNull(media.get("id"));
            return media.get("id").asInt();
        }
    }
}
