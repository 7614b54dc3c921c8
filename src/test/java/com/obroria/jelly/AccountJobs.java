package com.obroria.jelly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.model.ErrorModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.SessionManager;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test support for the account jobs (issue 6) and the session/server issues (3, 4). */
public final class AccountJobs {
    private static final ObjectMapper M = new ObjectMapper();

    private AccountJobs() {
    }

    /** A screen of the app's own kind (a BaseActivity) that only collects the API answers it is handed. */
    public static class Probe extends BaseActivity {
        public final List<String> answers = new ArrayList<>();
        public final List<Integer> errors = new ArrayList<>();

        @Override
        public void onAPIResponse(int requestId, String json) {
            answers.add(requestId + " " + json);
        }

        @Override
        public void onAPIError(int requestId, ErrorModel error) {
            errors.add(error.getCode());
        }

        /** Waits for the answer to one request code and returns its JSON. */
        public String answer(int requestCode) {
            String prefix = requestCode + " ";
            String[] found = new String[1];
            Await.until("the answer to request " + requestCode, () -> {
                for (String a : answers) {
                    if (a.startsWith(prefix)) {
                        found[0] = a.substring(prefix.length());
                        answers.remove(a);
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }
    }

    public static Probe probe() {
        return Robolectric.buildActivity(Probe.class).setup().get();
    }

    /** Starts the activity an Intent of the app names, as Android would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given screen has just asked for. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return open(type, next);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Acts as the signed-in user of this session directly on the server, with the API token and ID token the app
     * stored: a JSON-RPC call that answers its result.
     */
    public static JsonNode asUser(SessionManager session, String path, String method, String params) throws IOException {
        HttpURLConnection c = open(path, session);
        c.setRequestProperty("Content-Type", "application/json");
        write(c, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}");
        JsonNode answer = read(c);
        if (answer.has("error")) {
            throw new IOException(path + "/" + method + ": " + answer.get("error"));
        }
        return answer.get("result");
    }

    /** Uploads a picture for the session's user as media/upload takes it and answers the media id. */
    public static int uploadPicture(SessionManager session) throws IOException {
        String boundary = "b" + System.nanoTime();
        HttpURLConnection c = open("media/upload", session);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        write(c, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\npicture\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"collectionType\"\r\n\r\nprofile\r\n--" + boundary + "--\r\n");
        return read(c).get("id").asInt();
    }

    private static HttpURLConnection open(String path, SessionManager session) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", session.getUserDetails().get(SessionManager.KEY_TOKEN_API));
        c.setRequestProperty("ID-TOKEN", session.getUserDetails().get(SessionManager.KEY_TOKEN));
        return c;
    }

    private static void write(HttpURLConnection c, String body) throws IOException {
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonNode read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return M.readTree(in);
        }
    }
}
