package com.obroria.jelly.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.BuildConfig;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** The profile wizard of a new user, step by step, checked against what the server then holds. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void pickedPhotoIsCroppedUploadedAndBecomesTheProfilePhoto() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, Accounts.signUp(Accounts.newEmail())).setup().get();
        Await.until("the photo step", () -> wizard.findViewById(R.id.gallery_button) != null);

        wizard.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File png = new File(wizard.getCacheDir(), "picked.png");
        BufferedImage image = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);
        image.setRGB(30, 50, 0xff0000);
        ImageIO.write(image, "png", png);
        shadowOf(wizard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        ShadowActivity.IntentForResult crop = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(wizard).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        Await.until("the gender step", () -> shown(wizard, R.id.gender_male));
        ProfileModel stored = new SessionManager(wizard).getProfile();
        assertNotNull(stored.getMediaId());
        JsonNode server = rpc(wizard, "profile", "get", "{}");
        assertEquals(stored.getMediaId().intValue(), server.path("mediaId").asInt());
        assertEquals("profile", server.path("media").path("collectionType").asText());
        assertTrue(fetch(server.path("media").path("urls").path("large").asText()).startsWith("image/"));
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** A JSON-RPC call as the signed-in user of the app, with the tokens the session stores. */
    private static JsonNode rpc(Context context, String path, String method, String params) throws Exception {
        SessionManager session = new SessionManager(context);
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", session.getUserDetails().get("tokenApi"));
        c.setRequestProperty("ID-TOKEN", session.getUserDetails().get("token"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JsonNode reply = JSON.readTree(in);
            assertTrue(reply.toString(), reply.path("error").isMissingNode() || reply.path("error").isNull());
            return reply.get("result");
        }
    }

    /** Fetches a media file and answers its content type. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        return c.getContentType();
    }
}
