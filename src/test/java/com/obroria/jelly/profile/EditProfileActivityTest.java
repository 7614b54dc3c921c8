/*
 * Drives the profile edit screen end to end under Robolectric. A signed-up user opens the profile
 * tab and starts the edit screen from its button. The test changes each kind of field (dropdowns,
 * multi-choice dialogs, date picker, map picker, text and checkbox) and saves. It then checks the
 * profile the server stored and the profile tab after the edit screen's result reaches it. The
 * order matters: the edit Intent is taken from the tab's queue of started activities before the
 * screen is built, and the same Intent later delivers the result and rebuilds the screen for the
 * recreate check.
 */
package com.obroria.jelly.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obroria.jelly.Await;
import com.obroria.jelly.MapsActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** Issue 11 job 2: editing the own profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Test
    public void eachFieldTakesItsChoiceAndSavingUpdatesTheServerAndTheProfileTab() {
        // signUpToTabs has to run first, because it signs up and stores the session that
        // sessionUser reads the tokens and id from.
        Intent tabsIntent = ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, tabsIntent).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        // Waits until the session holds the catalogues and the tab has shown the name line, so the
        // edit screen opened next has both to show.
        Await.until("the profile tab and the cached catalogues", () -> new SessionManager(tabs).getCatalogues() != null
                && ((TextView) tabs.findViewById(R.id.nameAge)).getText().length() > 0);
        tabs.findViewById(R.id.fabEditProfile).performClick();
        // started fails unless the next started activity is the edit screen, and the returned
        // Intent is kept for building that screen and for handing its result back to the tab.
        Intent editIntent = ProfileUsers.started(tabs, EditProfileActivity.class);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();

        // The starting values come from sign-up: the full name, lookingFor 4 shown as
        // relationship, and the coordinates 40.7128, -74.006 shown as New York.
        assertEquals("Tom Tester", ((TextView) edit.findViewById(R.id.txtName)).getText().toString());
        assertEquals(edit.getString(R.string.looking_for_relationship), ((TextView) edit.findViewById(R.id.acLooking_for)).getText().toString());
        assertEquals("New York", ((TextView) edit.findViewById(R.id.txtLocation)).getText().toString());

        // the dropdowns: each lists its catalogue, the picked entry shows
        assertEquals(edit.getString(R.string.both), pick(edit, R.id.acInterested_in, 2));
        // Position 0 of the looking-for list is friendship, which is saved as 1.
        assertEquals(edit.getString(R.string.looking_for_friendship), pick(edit, R.id.acLooking_for, 0));
        assertEquals(edit.getString(R.string.body_curvy), pick(edit, R.id.acBodyType, 3));
        // Only the choice matters for these; the saved values are checked after saving.
        pick(edit, R.id.acHeight, 0);
        pick(edit, R.id.acEthnicity, 0);
        pick(edit, R.id.acEducation, 0);
        pick(edit, R.id.acReligion, 1);

        // the multi-choice catalogues: language (English, Spanish + French) and interests (+ soccer)
        edit.findViewById(R.id.language).performClick();
        // Row 2 adds French to the English and Spanish of sign-up (language 3), so the saved value
        // becomes 7 = 1 + 2 + 4.
        tickAndConfirm(2);
        assertEquals(edit.getString(R.string.language_english) + ", " + edit.getString(R.string.language_spanish) + ", "
                + edit.getString(R.string.language_french), ((TextView) edit.findViewById(R.id.language)).getText().toString());
        edit.findViewById(R.id.txtInterests).performClick();
        // Row 1 adds soccer to the sign-up interest value 5, so the first interest is saved as 7.
        tickAndConfirm(1);
        assertTrue(((TextView) edit.findViewById(R.id.txtInterests)).getText().toString().contains(edit.getString(R.string.interest_sport_soccer)));

        // the birth date from the date picker
        edit.findViewById(R.id.txtBirthdate).performClick();
        // The picker is shown asynchronously, so the test waits for it before casting the latest
        // dialog.
        Await.until("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero based here, so 0 is January.
        picker.updateDate(1990, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.jan) + " 15, 1990", ((TextView) edit.findViewById(R.id.txtBirthdate)).getText().toString());
        // far from UTC (ahead of it from 10:00 UTC on, behind it before) the day shown is still the day picked
        TimeZone zone = TimeZone.getDefault();
        // The zone is chosen so that its calendar day differs from the UTC day at any hour. For
        // example, at 05:00 UTC the hour is below 11, so GMT-12 is used, where it is 17:00 of the
        // day before. At 15:00 UTC, GMT+14 is already the next day. A date converted through the
        // wrong zone would therefore show the 14th or the 16th.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 11 ? "GMT-12:00" : "GMT+14:00"));
        edit.findViewById(R.id.txtBirthdate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog farPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        farPicker.updateDate(1990, 0, 15);
        farPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The JVM-wide default zone is restored before asserting, so a failed check cannot leave
        // it changed for later code.
        TimeZone.setDefault(zone);
        assertEquals(edit.getString(R.string.jan) + " 15, 1990", ((TextView) edit.findViewById(R.id.txtBirthdate)).getText().toString());

        // the location from the map picker: the map is moved to Los Angeles and saved
        edit.findViewById(R.id.txtLocation).performClick();
        Intent mapIntent = ProfileUsers.started(edit, MapsActivity.class);
        // The map screen is told through the PARENT extra that the edit screen started it.
        assertEquals("edit_profile", mapIntent.getStringExtra("PARENT"));
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, mapIntent).setup().get();
        SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // Moves the camera to 34.05, -118.24 at zoom 12; the following idle runs the asynchronous
        // map callback before the save button reads the position.
        mapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.05, -118.24), 12)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        map.findViewById(R.id.save_location_button).performClick();
        Await.until("the location saved", map::isFinishing);
        // The result is delivered with no data Intent, so the Los Angeles shown next does not come
        // from this result's extras.
        shadowOf(edit).receiveResult(mapIntent, Activity.RESULT_OK, null);
        assertEquals("Los Angeles", ((TextView) edit.findViewById(R.id.txtLocation)).getText().toString());

        ((EditText) edit.findViewById(R.id.txtDisplayName)).setText("Tommy");
        ((EditText) edit.findViewById(R.id.txtBio)).setText("Edited bio.");
        ((CheckBox) edit.findViewById(R.id.chk_smoking)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        // Saving ends asynchronously, so the test waits for the screen to finish before reading
        // its result code.
        Await.until("the profile saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JsonNode saved = me.call("profile", "get", ProfileUsers.M.createObjectNode());
        assertEquals("Tommy", saved.get("displayName").asText());
        // The saved values match 1 shifted left by the picked position (position 0 gives 1,
        // position 3 gives 8). Both, at position 2, is saved as 1 + 2 = 3.
        assertEquals(3, saved.get("interestedIn").asInt());
        assertEquals(1, saved.get("lookingFor").asInt());
        assertEquals(8, saved.get("bodyType").asInt());
        assertEquals(1, saved.get("height").asInt());
        assertEquals(2, saved.get("religion").asInt());
        assertEquals(7, saved.get("language").asInt());
        assertEquals(7, saved.get("interests").get(0).get("value").asInt());
        // The expected flags keep the 4 set at sign-up.
        assertEquals(2 + 4 + 16 + 128, saved.get("extraPreference").asInt());
        assertEquals(34.05, saved.get("latitude").asDouble(), 0.001);
        // The epoch milliseconds are read in the restored default zone, and the day must still be
        // the picked 15 January 1990.
        assertEquals(LocalDate.of(1990, 1, 15), Instant.ofEpochMilli(saved.get("birthDate").asLong()).atZone(ZoneId.systemDefault()).toLocalDate());

        // Handing the edit screen's OK result back to the tab is what makes the tab show the saved
        // values checked below.
        shadowOf(tabs).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(((TextView) tabs.findViewById(R.id.nameAge)).getText().toString().startsWith("Tommy, "));
        assertEquals(edit.getString(R.string.about_me) + ":\nEdited bio.", ((TextView) tabs.findViewById(R.id.bio)).getText().toString());
        assertEquals(edit.getString(R.string.looking_for_friendship), ((TextView) tabs.findViewById(R.id.lookingFor)).getText().toString());
        assertEquals("Los Angeles", ((TextView) tabs.findViewById(R.id.country)).getText().toString());
        // The smoking label shows it is set by taking the primary colour.
        assertEquals(edit.getColor(R.color.colorPrimary), ((TextView) tabs.findViewById(R.id.txt_smoking)).getCurrentTextColor());

        // The screen turns while a catalogue dialog is open: the dialog comes back with its entries.
        ActivityController<EditProfileActivity> turned = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup();
        turned.get().findViewById(R.id.language).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] entries = listed((AlertDialog) ShadowDialog.getLatestDialog());
        // Recreating stands for a screen rotation while the dialog is open; the dialog must be
        // shown again with the same rows.
        turned.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Requiring more than one entry keeps the array comparison from passing on two empty
        // lists.
        assertTrue(again.isShowing() && entries.length > 1);
        assertArrayEquals(entries, listed(again));
        // The dialog is left with the negative button so nothing is changed.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Reads each row through the list view's adapter position. String.valueOf turns a null row
     * into "null" instead of throwing, so the two arrays can still be compared.
     */
    private static String[] listed(AlertDialog dialog) {
        String[] entries = new String[dialog.getListView().getCount()];
        for (int i = 0; i < entries.length; i++) entries[i] = String.valueOf(dialog.getListView().getItemAtPosition(i));
        return entries;
    }

    /** Opens a dropdown, checks it lists its entries, picks one and answers the text shown. */
    private static String pick(EditProfileActivity edit, int id, int position) {
        // Looks the view up by id and expects it to be an AutoCompleteTextView.
        AutoCompleteTextView dropdown = edit.findViewById(id);
        dropdown.showDropDown();
        // The popup is posted to the main looper, so it has to run before isPopupShowing can be
        // true.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The adapter must hold more than position rows; otherwise the selection below would point
        // past the list.
        assertTrue(dropdown.isPopupShowing() && dropdown.getAdapter().getCount() > position);
        dropdown.setListSelection(position);
        // performCompletion commits the selected row as a tap on it would, which writes the entry
        // into the field.
        dropdown.performCompletion();
        return dropdown.getText().toString();
    }

    /** Ticks one row of the open catalogue dialog and presses OK. */
    private static void tickAndConfirm(int row) {
        // Runs pending work so the dialog opened by the click is the latest one shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getChildAt only finds rows that are laid out, so the row must be among the visible ones.
        // Clicking it toggles that row's check.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK handler's posted work update the field before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
