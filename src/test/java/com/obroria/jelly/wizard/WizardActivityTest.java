/*
 * Walks a new user through the profile wizard against the running server and checks after each
 * step what the server's profile holds. Most tests first give the server profile a photo and some
 * fields, then sign in again so the wizard opens at the first unfinished step. The tests then tap
 * that step's controls, drop-downs or dialogs and wait for the next step to show. Server state is
 * read and written by a small JSON-RPC helper that uses the tokens the session stores, and a photo
 * is uploaded straight to the media endpoint. The helpers share only the static ObjectMapper.
 */
package com.obroria.jelly.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.BuildConfig;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.login.RegisterActivity;
import com.obroria.jelly.model.CityModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The profile wizard of a new user, step by step, checked against what the server then holds. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    /**
     * One shared mapper parses every server reply in this class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Covers the photo step from the gallery chooser, through the cropper, to the media the server
     * then links to the profile.
     */
    @Test
    public void pickedPhotoIsCroppedUploadedAndBecomesTheProfilePhoto() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, Accounts.signUp(Accounts.newEmail())).setup().get();
        // The gallery button only exists once the wizard has inflated its photo step.
        Await.until("the photo step", () -> wizard.findViewById(R.id.gallery_button) != null);

        wizard.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // A real PNG file is written to the app's cache directory so that the cropper has an image
        // it can decode.
        File png = new File(wizard.getCacheDir(), "picked.png");
        BufferedImage image = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);
        image.setRGB(30, 50, 0xff0000);
        ImageIO.write(image, "png", png);
        // The chooser's result carries the file's Uri, which the wizard hands on to the cropper.
        shadowOf(wizard).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        ShadowActivity.IntentForResult crop = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // Setting up the cropper from the wizard's intent already finishes it with RESULT_OK, as
        // the next line checks, so no crop gesture is needed.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Forwarding the cropper's own result intent lets the wizard upload the cropped image and
        // move on.
        shadowOf(wizard).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        Await.until("the gender step", () -> shown(wizard, R.id.gender_male));
        ProfileModel stored = new SessionManager(wizard).getProfile();
        assertNotNull(stored.getMediaId());
        JsonNode server = rpc(wizard, "profile", "get", "{}");
        // The media id stored in the session must match the server profile's, and the linked media
        // must be in the profile collection.
        assertEquals(stored.getMediaId().intValue(), server.path("mediaId").asInt());
        assertEquals("profile", server.path("media").path("collectionType").asText());
        // Fetching the large URL must answer with an image content type, proving that the file was
        // stored and is served.
        assertTrue(fetch(server.path("media").path("urls").path("large").asText()).startsWith("image/"));
    }

    @Test
    public void genderInterestedInLookingForAndExtraPreferenceAreSavedAndTheNextStepOpens() throws Exception {
        // Only a photo is set up, so the wizard opens at the gender step.
        newUserWith("{}");
        // The controller is kept so that the activity can be recreated later in this test.
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, signInAgain()).setup();
        WizardActivity wizard = controller.get();
        Await.until("the gender step", () -> shown(wizard, R.id.gender_female));
        wizard.findViewById(R.id.gender_female).performClick();
        Await.until("the birth date step", () -> shown(wizard, R.id.txtBirthdate));
        // Tapping female is expected to save gender 2 on the server before the birth date step
        // appears.
        assertEquals(2, profileOnServer().path("gender").asInt());
        // a rotation keeps the wizard on the step it shows
        controller.recreate();
        // Running the main looper after recreation lets the restored wizard lay out its step
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get(), R.id.txtBirthdate));

        // The birth date and location are written directly, so a new sign-in opens the wizard past
        // that step.
        update("{\"birthDate\":631152000000,\"latitude\":48.8566,\"longitude\":2.3522}");
        // Signing in again resumes the wizard at the interested-in step, the first field the
        // server profile still lacks.
        WizardActivity resumed = open(signInAgain());
        Await.until("the interested-in step", () -> shown(resumed, R.id.interested_men));
        resumed.findViewById(R.id.interested_men).performClick();
        Await.until("the looking-for step", () -> shown(resumed, R.id.looking_for_relationship));
        resumed.findViewById(R.id.looking_for_relationship).performClick();
        Await.until("the extra preference step", () -> shown(resumed, R.id.pref_no_children));
        for (int id : new int[]{R.id.pref_no_children, R.id.pref_pets, R.id.pref_no_smoking, R.id.pref_drinking}) {
            resumed.findViewById(id).performClick();
        }
        Await.until("the additional info step", () -> shown(resumed, R.id.acHeight));
        JsonNode server = profileOnServer();
        assertEquals(1, server.path("interestedIn").asInt());
        assertEquals(4, server.path("lookingFor").asInt());
        // The four ticked extra preferences are stored as one sum, 2 + 4 + 32 + 64 = 102.
        assertEquals(2 + 4 + 32 + 64, server.path("extraPreference").asInt());
        // The session's stored copy must carry the same sum as the server.
        assertEquals(2 + 4 + 32 + 64, new SessionManager(resumed).getProfile().getExtraPreference().intValue());
    }

    @Test
    public void birthDateFromThePickerAndCityFoundByNameAreSaved() throws Exception {
        // With gender already set, the wizard opens at the birth date step.
        newUserWith("{\"gender\":1}");
        WizardActivity wizard = open(signInAgain());
        Await.until("the birth date step", () -> shown(wizard, R.id.txtBirthdate));

        wizard.findViewById(R.id.txtBirthdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens 18 years before the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, picker.getDatePicker().getYear());
        picker.updateDate(1990, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows the picked value as month and day with two digits, then the year.
        assertEquals("03, 14, 1990", ((TextView) wizard.findViewById(R.id.txtBirthdate)).getText().toString());

        AutoCompleteTextView city = wizard.findViewById(R.id.location_dropdown);
        city.setText("Madr");
        // Runs the tasks that typing posted with delays of up to 500 ms, which lets a delayed city
        // lookup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Await.until("the cities found", city::isPopupShowing);
        assertEquals("Madrid, Madrid, Spain", ((CityModel) city.getAdapter().getItem(0)).getDisplayName());
        // Selecting the first suggestion fills the field and completes the step, after which the
        // interested-in step is awaited.
        tapRow(city, 0);
        assertEquals("Madrid, Madrid, Spain", city.getText().toString());
        Await.until("the interested-in step", () -> shown(wizard, R.id.interested_men));

        JsonNode server = profileOnServer();
        Calendar born = Calendar.getInstance();
        // The birth date is stored as milliseconds and is read back in the default time zone to
        // compare its parts.
        born.setTimeInMillis(server.path("birthDate").asLong());
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
        assertEquals(14, born.get(Calendar.DAY_OF_MONTH));
        // The stored coordinates are the chosen city's, compared with a tolerance of 1e-9.
        assertEquals(40.4168, server.path("latitude").asDouble(), 1e-9);
        assertEquals(-3.7038, server.path("longitude").asDouble(), 1e-9);
    }

    @Test
    public void additionalInfoAndInterestsWithBioAreSavedSkipIsRememberedAndTheTabsOpen() throws Exception {
        // Every field through looking-for is set, so the wizard opens at the extra preference
        // step.
        newUserWith("{\"gender\":1,\"birthDate\":631152000000,\"latitude\":48.8566,\"longitude\":2.3522,"
                + "\"interestedIn\":2,\"lookingFor\":2}");
        WizardActivity wizard = open(signInAgain());
        Await.until("the extra preference step", () -> shown(wizard, R.id.skip_extra_prefs_button));
        // Skipping stores extraPreference 0, which the end of the test checks, and the skip also
        // keeps a later sign-in out of the wizard.
        wizard.findViewById(R.id.skip_extra_prefs_button).performClick();

        // The three drop-downs fill from server catalogs, so picking waits until the last one has
        // an adapter.
        Await.until("the height, body type and ethnicity catalogs", () -> shown(wizard, R.id.acHeight)
                && ((AutoCompleteTextView) wizard.findViewById(R.id.acEthnicity)).getAdapter() != null);
        pick(wizard, R.id.acHeight, 2, "5' 0\" (152 cm)");
        // The saved value is the catalog's own value and not the row position: row 2 of heights
        // saves 4.
        Await.until("the height saved", () -> savedValue("height") == 4);
        pick(wizard, R.id.acBodyType, 1, "Athletic");
        Await.until("the body type saved", () -> savedValue("bodyType") == 2);
        // No wait follows the ethnicity pick; its saved value 1 is checked only at the end.
        pick(wizard, R.id.acEthnicity, 0, "Asian");

        Await.until("the education and religion catalogs", () -> shown(wizard, R.id.acEducation)
                && ((AutoCompleteTextView) wizard.findViewById(R.id.acReligion)).getAdapter() != null);
        pick(wizard, R.id.acEducation, 0, "High school");
        Await.until("the education saved", () -> savedValue("education") == 1);
        pick(wizard, R.id.acReligion, 1, "Atheist");
        Await.until("the religion saved", () -> savedValue("religion") == 2);
        wizard.findViewById(R.id.language).performClick();
        // The language dialog allows several choices; ticking rows 0 and 1 is expected to leave 3
        // on the server.
        tick(new int[]{0, 1});

        Await.until("the interests and bio step", () -> shown(wizard, R.id.interest));
        wizard.findViewById(R.id.interest).performClick();
        // Rows 1, 9 and 10 are shown by name in the order they were picked.
        tick(new int[]{1, 9, 10});
        assertEquals("Soccer, Pop, Jazz", ((TextView) wizard.findViewById(R.id.interest)).getText().toString());
        // The three picks are stored as two entries, one per group, so a size of 2 shows that they
        // were saved.
        Await.until("the interests saved", () -> profileOnServer().path("interests").size() == 2);
        // Opened again, the dialog starts from the saved choices: confirming it keeps them.
        wizard.findViewById(R.id.interest).performClick();
        // Confirming with nothing newly ticked must keep the choices that the reopened dialog
        // started from.
        tick(new int[0]);
        assertEquals("Soccer, Pop, Jazz", ((TextView) wizard.findViewById(R.id.interest)).getText().toString());
        ((TextView) wizard.findViewById(R.id.txtBio)).setText("Runs and plays jazz.");
        // Finishing saves the typed bio and opens the tabs.
        wizard.findViewById(R.id.finish_button).performClick();
        Accounts.nextScreen(TabActivity.class);

        JsonNode server = profileOnServer();
        assertEquals(0, server.path("extraPreference").asInt());
        assertEquals(1, server.path("ethnicity").asInt());
        assertEquals(3, server.path("language").asInt());
        assertEquals("[{\"groupId\":1,\"value\":2},{\"groupId\":2,\"value\":6}]", server.path("interests").toString());
        assertEquals("Runs and plays jazz.", server.path("bio").asText());
        // The skipped step stays skipped: signing in again leads to the tabs, not back to the wizard.
        assertEquals(TabActivity.class.getName(), signInAgain().getComponent().getClassName());
    }

    /** Picks an entry of a catalog drop-down as a tap on it does, and checks the label shown. */
    private static void pick(Activity activity, int id, int position, String label) {
        // Opening the list first is needed because the popup's list view is only filled while it
        // shows.
        AutoCompleteTextView dropdown = activity.findViewById(id);
        dropdown.showDropDown();
        tapRow(dropdown, position);
        assertEquals(label, dropdown.getText().toString());
    }

    /** A tap on a row of the drop-down list an AutoCompleteTextView shows. */
    private static void tapRow(AutoCompleteTextView view, int position) {
        // The popup is read from the AutoCompleteTextView's private field, because the class
        // offers no public getter for it.
        ListPopupWindow popup = ReflectionHelpers.getField(view, "mPopup");
        ListView list = popup.getListView();
        // The row view comes from the adapter, and the position doubles as the id, so the listener
        // sees what a real tap would give.
        list.performItemClick(view.getAdapter().getView(position, null, list), position, position);
    }

    /** Waits for the catalog dialog, ticks the given rows and confirms. */
    private static void tick(int[] rows) {
        // Both conditions are needed: the latest dialog may still be an earlier one or may not be
        // showing yet.
        Await.until("the catalog dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) {
            // Each click toggles the row's check in a multi-choice list; no row view is needed for
            // this.
            dialog.getListView().performItemClick(null, row, row);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming posts work to the main looper, which is run here so the chosen values are
        // applied before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a new user up; then the server profile gets a photo and the given fields, as an earlier
     * run of the wizard would have left it.
     */
    private static void newUserWith(String fields) throws Exception {
        Accounts.signUp(Accounts.newEmail());
        // The photo is set first so the wizard never opens at the photo step; the given fields
        // follow in a second update.
        update("{\"mediaId\":" + uploadPhoto() + "}");
        update(fields);
    }

    /** Signs in again through the app's chain and answers the screen it opens. */
    private static Intent signInAgain() {
        // Opening the main activity runs the app's sign-in chain, which starts either the wizard
        // or the tabs.
        Robolectric.buildActivity(RegisterActivity.class).setup().get().openMainActivity(null);
        // The intent of whichever of the two screens was started is returned to the caller.
        return Accounts.nextScreen(WizardActivity.class, TabActivity.class);
    }

    private static WizardActivity open(Intent intent) {
        // Fails at once if the sign-in led anywhere but the wizard.
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
    }

    private static void update(String fields) throws Exception {
        // Uses the application context, so the call carries the tokens the session currently
        // stores.
        rpc(RuntimeEnvironment.getApplication(), "profile", "update", fields);
    }

    private static JsonNode profileOnServer() {
        try {
            return rpc(RuntimeEnvironment.getApplication(), "profile", "get", "{}");
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers such as savedValue and the wait
            // conditions need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static int savedValue(String field) {
        // A missing field reads as 0, so a wait keeps going until the value is both saved and
        // equal.
        return profileOnServer().path(field).asInt();
    }

    /** Uploads a photo as the app's user and answers its media id. */
    private static int uploadPhoto() throws Exception {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The multipart form has the file part and the collection type that the profile media
        // check expects.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "me.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'}))
                .addFormDataPart("collectionType", "profile")
                .build();
        Request request = new Request.Builder().url(BuildConfig.API_URL + "media/upload").post(body)
                .addHeader("Authorization", session.getUserDetails().get("tokenApi")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A status other than 200 fails before the body is parsed.
            assertEquals(200, response.code());
            return JSON.readTree(response.body().string()).get("id").asInt();
        }
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A step not yet inflated gives a null view, which counts as not shown.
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
            // The params text is put into the body as it is, so callers must pass valid JSON.
            out.write(("{\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        // For an HTTP error status, getInputStream throws, so the test fails there.
        try (InputStream in = c.getInputStream()) {
            JsonNode reply = JSON.readTree(in);
            // The error field must be missing or null; otherwise the whole reply becomes the
            // failure message.
            assertTrue(reply.toString(), reply.path("error").isMissingNode() || reply.path("error").isNull());
            // Only the result part of the reply is returned.
            return reply.get("result");
        }
    }

    /** Fetches a media file and answers its content type. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reading the response code sends the request; anything but 200 fails the calling test.
        assertEquals(200, c.getResponseCode());
        return c.getContentType();
    }
}
