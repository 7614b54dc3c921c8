/*
 * Robolectric tests of the map location picker, opened from the search filters and in chat mode,
 * checking where the camera starts and what the save button hands back. Each test waits on the
 * main looper through Await until the GoogleMap is ready and its camera has moved, because the map
 * and location answers arrive asynchronously. The shared map helper fetches the map from the
 * screen's map fragment.
 */
package com.obroria.jelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obroria.jelly.utils.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;


/** The map location picker: where it starts, and the point it hands back to the screen that opened it. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void searchFiltersPickAPlaceOnTheMap() {
        // Signs a user up and opens the tabs with the Intent that sign-up produced.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        RecyclerView cards = tabs.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.card_stack_view);
        // The cards adapter being set shows the discovery tab has loaded before preferences are
        // opened.
        Await.until("the cards", () -> cards.getAdapter() != null);
        tabs.openPreferences(null);
        // The search screen is built from the Intent the tabs started for a result.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
        // A left age pin of "18" shows the stored filters have been applied to the form, so later
        // clicks act on loaded state.
        Await.until("the stored filters", () -> "18".equals(((RangeBar) search.findViewById(R.id.age)).getLeftPinValue()));

        // The location field opens the map at the stored search location (the profile's, New York).
        search.findViewById(R.id.txtLocation).performClick();
        // Kept so the map's answer can later be delivered back to the search screen against this
        // same request.
        ShadowActivity.IntentForResult opened = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(MapsActivity.class.getName(), opened.intent.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, opened.intent).setup().get();
        GoogleMap map = map(maps);
        // Exact comparison: the test waits until the camera target equals the stored latitude, and
        // the longitude check below uses a delta of 0.
        Await.until("the map at New York", () -> map.getCameraPosition().target.latitude == 40.7128);
        assertEquals(-74.006, map.getCameraPosition().target.longitude, 0);

        // The user drags the map to Chicago and saves: the camera centre goes back to the filters.
        // (The region names come from the platform Geocoder, which has no data under Robolectric.)
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8781, -87.6298), 12));
        // Saving reads the camera centre, so the point returned is where the map was moved, with
        // no tap on a marker.
        maps.findViewById(R.id.save_location_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        Intent picked = shadowOf(maps).getResultIntent();
        assertEquals(41.8781, picked.getDoubleExtra("LATITUDE", 0), 0);
        assertEquals(-87.6298, picked.getDoubleExtra("LONGITUDE", 0), 0);
        // Delivers the map's result to the search screen as Android would when the picker closes.
        shadowOf(search).receiveResult(opened.intent, Activity.RESULT_OK, picked);

        // Saving the filters stores the picked point on the server.
        search.findViewById(R.id.btnGo).performClick();
        // Finishing is the sign that the filters were sent and accepted.
        Await.until("the filters saved", search::isFinishing);
        // Reads the filters back from the server as the signed-in user, proving the picked point
        // was stored there and not only on screen.
        JsonNode stored = TabsAndDiscovery.sessionUser().call("social", "fetchSearchPrefs", new ObjectMapper().createObjectNode());
        assertEquals(41.8781, stored.get("latitude").asDouble(), 0);
        assertEquals(-87.6298, stored.get("longitude").asDouble(), 0);
    }

    @Test
    public void chatStartsAtTheCurrentLocationAndSendsIt() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Without the fine location permission the screen could not read the last known fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only GPS has a fix here, so the map should open at Madrid.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, madrid);

        // PARENT_CHAT switches the picker to chat mode, where the result is one "lat,lng" string
        // in LOCATION instead of two double extras.
        Intent intent = new Intent(app, MapsActivity.class).putExtra("PARENT", MapsActivity.PARENT_CHAT);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        MapsActivity maps = controller.get();
        GoogleMap map = map(maps);
        Await.until("the map at the current location", () -> map.getCameraPosition().target.latitude == 40.4168);
        maps.findViewById(R.id.save_location_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        // Latitude and longitude joined by a comma with no space.
        assertEquals("40.4168,-3.7038", shadowOf(maps).getResultIntent().getStringExtra("LOCATION"));

        // Saved before any new fix came: the screen's location updates end with it.
        controller.pause().stop().destroy();
        // After destroy, no location update listener may remain registered with the
        // LocationManager.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void chatStartsAtTheNetworkFixWhenGpsHasNone() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location lisbon = new Location(LocationManager.NETWORK_PROVIDER);
        lisbon.setLatitude(38.7223);
        lisbon.setLongitude(-9.1393);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are enabled, but only the network one has a fix, so the screen must fall
        // back to it.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lisbon);

        Intent intent = new Intent(app, MapsActivity.class).putExtra("PARENT", MapsActivity.PARENT_CHAT);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        GoogleMap map = map(maps);
        Await.until("the map at the network fix", () -> map.getCameraPosition().target.latitude == 38.7223);
        // Functions.getCurrentLocation resolves to the same network fix the camera used.
        assertEquals(38.7223, Functions.getCurrentLocation(maps).getLatitude(), 0);
    }

    /** The map the screen's map fragment shows, as the user sees and moves it. */
    private static GoogleMap map(MapsActivity maps) {
        // A one-element array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers on the main looper, which Await.until runs.
        Await.until("the map", () -> map[0] != null);
        return map[0];
    }
}
