/*
 * Drives the search-filter screen end to end against the test server. A signed-up user reaches the
 * tabs and the filters are seeded through an RPC call. The swipe tab's search button then opens
 * SearchActivity, and the test reads the server's values back from the range bars and dropdowns.
 * It changes the name, distance, age, ethnicity and pet boxes through real touch and click events
 * and presses Go. It then checks that the server, the session and the result Intent hold the new
 * values, and feeds that result back to the tabs. A second test opens the screen before any
 * catalogue is stored.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.TabsAndDiscovery.User;
import com.obroria.jelly.model.PreferencesModel;
import com.obroria.jelly.swipe.CardStackAdapter;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.customcomponent.JellyDropdownDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The search filters: loaded from the server, changed by the user, saved to the server and the session. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void filtersLoadChangeAndSaveThenTheSwipeSearchUsesThem() {
        // signUpToTabs signs up, fills the profile and returns the Intent the start chain
        // produced; setup() runs the activity through create, start and resume so its tab
        // fragments exist.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        User me = TabsAndDiscovery.sessionUser();
        // The swipe tab is found by its fragment tag "1"; its view holds both the card stack and
        // the search button.
        View swipe = tabs.getSupportFragmentManager().findFragmentByTag("1").getView();
        RecyclerView cards = swipe.findViewById(R.id.card_stack_view);
        // Waits until the first card search has filled the stack, so the tab is settled before the
        // filters are changed on the server.
        Await.until("the cards", () -> cards.getAdapter() != null);
        // The filters are written straight to the server with the session user's tokens, so the
        // screen has to load them: distance 50, ages 20 to 45, body type 2.
        me.call("social", "updateSearchPrefs", new ObjectMapper().createObjectNode()
                .put("distance", 50).put("minAge", 20).put("maxAge", 45).put("bodyType", 2));

        // The search button opens the filters, which show what the server holds.
        swipe.findViewById(R.id.search_preferences_btn).performClick();
        // The button starts the filters for a result; the shadow records that Intent instead of
        // launching it, so the test builds SearchActivity from exactly that Intent.
        ShadowActivity.IntentForResult opened = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, opened.intent).setup();
        SearchActivity search = controller.get();
        RangeBar distance = search.findViewById(R.id.range);
        RangeBar age = search.findViewById(R.id.age);
        // The bars are filled only after the server answers; the distance's right pin reaching 50
        // marks the load, after which the age pins and body type are read directly.
        Await.until("the stored filters", () -> "50".equals(distance.getRightPinValue()));
        assertEquals("20", age.getLeftPinValue());
        assertEquals("45", age.getRightPinValue());
        // Body type 2 from the seeded filters is shown as "Athletic", read through the value
        // helper.
        assertEquals("Athletic", value(search.findViewById(R.id.optBodyType)));

        // The user names someone, drags the distance wider and the ages narrower, picks an ethnicity from
        // the catalog and wants no pets (which unticks "pets").
        ((EditText) search.findViewById(R.id.txtName)).setText("Ana");
        // Each drag moves one pin: 50 to 80 widens the distance, then the age's left pin goes 20
        // to 25 and its right pin 45 to 40, leaving ages 25 to 40.
        drag(distance, 50, 80);
        drag(age, 20, 25);
        drag(age, 45, 40);
        assertEquals("80", distance.getRightPinValue());
        // Opens the advanced section before the ethnicity dropdown is used.
        search.findViewById(R.id.BtnAdvancedSearch).performClick();
        search.findViewById(R.id.optEthnicity).performClick();
        // The dropdown shows its choices in a DialogFragment tagged "fragment_edit_name" that is
        // added later, so the test waits for it before taking its AlertDialog.
        Await.until("the ethnicity list", () -> search.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog();
        ListView list = dialog.getListView();
        // Index 2 of the catalog list must be the "Hispanic / Latino" row; the server later stores
        // this choice as ethnicity 4.
        int hispanic = 2;
        assertEquals("Hispanic / Latino", list.getAdapter().getItem(hispanic));
        // performItemClick with the row's own view marks the item, and the positive button
        // confirms it; the dropdown's text updates afterwards, hence the wait.
        list.performItemClick(list.getAdapter().getView(hispanic, null, list), hispanic, hispanic);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the choice", () -> "Hispanic / Latino".equals(value(search.findViewById(R.id.optEthnicity))));
        CheckBox pets = search.findViewById(R.id.chk_pets);
        CheckBox noPets = search.findViewById(R.id.chk_no_pets);
        // Ticking "pets" and then "no pets" shows the two boxes exclude each other: the second
        // click unticks the first.
        pets.performClick();
        noPets.performClick();
        assertFalse(pets.isChecked());

        // Go: the server and the session hold the new filters, and the name goes back.
        search.findViewById(R.id.btnGo).performClick();
        // The test treats the activity finishing as the end of the save, then reads the filters
        // back from the server.
        Await.until("the filters saved", search::isFinishing);
        // Expected back: distance 80, ages 25 to 40, ethnicity 4, body type still 2, and
        // extraPreference 8 after the pet boxes changed.
        JsonNode stored = me.call("social", "fetchSearchPrefs", new ObjectMapper().createObjectNode());
        assertEquals(80, stored.get("distance").asInt());
        assertEquals(25, stored.get("minAge").asInt());
        assertEquals(40, stored.get("maxAge").asInt());
        assertEquals(4, stored.get("ethnicity").asInt());
        assertEquals(2, stored.get("bodyType").asInt());
        assertEquals(8, stored.get("extraPreference").asInt());
        // The session copy, read through the tabs context, must match the server for distance,
        // ethnicity and extraPreference.
        PreferencesModel session = new SessionManager(tabs).getSearchPreferences();
        assertEquals(Integer.valueOf(80), session.getDistance());
        assertEquals(Integer.valueOf(4), session.getCatalogValue("ethnicity"));
        assertEquals(Integer.valueOf(8), session.getExtraPreference());
        // The result carries RESULT_OK and the typed name under "NAME", which the tabs use for
        // their next card search.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("Ana", shadowOf(search).getResultIntent().getStringExtra("NAME"));

        // Back on the tabs, the cards are searched again by that name under the new filters.
        shadowOf(tabs).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The search by name under the new filters must give exactly one card, the user with id 1,
        // whose name text begins with "Ana".
        Await.until("the cards for the name", () -> cards.getAdapter() != null
                && ((CardStackAdapter) cards.getAdapter()).getSpots().size() == 1);
        assertEquals(1, ((CardStackAdapter) cards.getAdapter()).getSpots().get(0).getId());
        assertTrue(((TextView) swipe.findViewById(R.id.nameAge)).getText().toString().startsWith("Ana"));
    }

    @Test
    public void filtersOpenAndSaveBeforeTheCataloguesAreStored() {
        // Signed in, but no profile tab has stored the catalogues yet.
        TabsAndDiscovery.signUpToTabs();
        // Built with no Intent, straight after sign-up, so no catalogue is in the session yet.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A left age pin of 18 shows the screen loaded the server's filters for a fresh user; Go
        // must still finish.
        Await.until("the stored filters", () -> "18".equals(((RangeBar) search.findViewById(R.id.age)).getLeftPinValue()));
        search.findViewById(R.id.btnGo).performClick();
        Await.until("the filters saved", search::isFinishing);
    }

    /** A finger put on the bar at one value and moved to another; the bar's ticks run 0 to 100 between its 16dp insets. */
    private static void drag(RangeBar bar, int from, int to) {
        // Pin values are mapped to pixels: ticks 0 to 100 span the width minus a 16dp inset on
        // each side. Example: a 360px bar at density 2 has inset 32 and step 2.96, so value 50
        // lies at 32 + 148 = 180px.
        float inset = 16 * bar.getResources().getDisplayMetrics().density, step = (bar.getWidth() - 2 * inset) / 100;
        // All four events share down time t and are 50 ms apart; the middle move at the halfway
        // value gives an intermediate point, so a drag from 50 to 80 passes 65.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, inset + from * step, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, inset + (from + to) / 2f * step, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, inset + to * step, 10, 0));
        // The UP at the target value releases the pin there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, inset + to * step, 10, 0));
    }

    /**
     * The dropdown's second child is the TextView holding the chosen value.
     */
    private static String value(JellyDropdownDialog dropdown) {
        return ((TextView) dropdown.getChildAt(1)).getText().toString();
    }
}
