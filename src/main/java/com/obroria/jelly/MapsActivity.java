/*
 * Lets the user pick a point on a Google map, where the chosen point is wherever the camera is
 * centred when saveLocation runs. The "PARENT" intent extra picks both the start position (fixed
 * default, the stored profile, search preferences or intent coordinates, or the device's last
 * known fix) and what a save does. In chat mode a save returns a "lat,lng" string. In
 * search-preferences mode it returns the coordinates plus reverse-geocoded names. In wizard and
 * edit-profile modes it uploads the profile, then onAPIResponse saves it, re-fetches it, stores
 * the parsed copy and finishes.
 */
package com.obroria.jelly;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.model.LocationModel;
import com.obroria.jelly.model.PreferencesModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.SettingsManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Values compared against the "PARENT" extra; any other value, or none, takes the
     * device-location path in getCurrentLocation.
     */
    public static final String PARENT_WIZARD = "wizard";
    public static final String PARENT_EDIT_PROFILE = "edit_profile";
    public static final String PARENT_SEARCH_PREFS = "search_prefs";
    public static final String PARENT_CHAT = "chat";

    private GoogleMap mMap;
    private Toolbar toolbar;

    /**
     * Set only in onMapReady; it keeps the permission callback from touching mMap before the map
     * exists.
     */
    private boolean isMapReady = false;
    /**
     * Read once in onCreate from the "PARENT" extra and consulted by getCurrentLocation, the
     * permission callback and saveLocation; stays null when the extra is absent.
     */
    private String parent = null;

    /**
     * Handed to SettingsManager.showDialog when location permission is permanently denied.
     */
    private final static int SETTINGS_LOCATION_REQUEST_CODE = 111;

    /**
     * Set by saveLocation from the session profile before upload, and replaced by the parsed
     * server copy in onAPIResponse; stays null until a wizard or edit-profile save.
     */
    private ProfileModel profile;
    // minimum distance between location updates in meters
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 10;
    // minimum time between location updates in milliseconds
    public static final int LOCATION_UPDATE_MIN_TIME = 5000;
    // location manager
    private LocationManager mLocationManager;

    //settings manager
    private SettingsManager settingsManager;

    /**
     * This listener exists only so updates can be requested. It removes itself on the first
     * non-null location, or onDestroy removes it, and it ignores provider changes.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                mLocationManager.removeUpdates(this);

            } else {
                Log.d("MAP", "Location is null");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Taken from the "LATITUDE"/"LONGITUDE" extras with 0.0 when missing; only the
     * search-preferences start position reads them.
     */
    private double previousSelectedLatitude, previousSelectedLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before the map callback fires, since onMapReady branches on it through
        // getCurrentLocation.
        parent = getIntent().getStringExtra("PARENT");

        setContentView(R.layout.activity_maps);
        setSupportActionBar(toolbar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.location_title);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, asynchronously, so mMap stays null until then and every other
        // method that uses the map must allow for that.
        mapFragment.getMapAsync(this);

        settingsManager = new SettingsManager(mCurrentActivity);

        //get location service
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A missing extra yields 0.0, which getCurrentLocation treats as "not supplied".
        previousSelectedLatitude = getIntent().getDoubleExtra("LATITUDE", 0.0);
        previousSelectedLongitude = getIntent().getDoubleExtra("LONGITUDE", 0.0);

        // Wizard mode gets neither a close icon nor a permission prompt; its start position is the
        // fixed default, so it needs no device location.
        if (!PARENT_WIZARD.equals(parent)) {
            toolbar.setNavigationIcon(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_clear).size(IconicsSizeDp.dp(14)));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing without setResult leaves the caller with the default cancelled
                    // result.
                    finish();
                }
            });

            //get location service
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // The request can finish before or after onMapReady; each path enables the my-location
            // layer only once both the map and the permission are in place.
            checkLocationPermissions();
        }
    }

    /**
     * Asks for fine location through Dexter and reacts to each outcome. A permanent denial sends
     * the user to the settings dialog. A plain denial offers a retry that restarts this same
     * check.
     */
    private void checkLocationPermissions() {
        Dexter.withContext(mCurrentActivity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // If the map is not ready yet, nothing is done here; onMapReady performs
                        // its own permission check and location lookup when it arrives.
                        if (isMapReady) {
                            mMap.setMyLocationEnabled(true);
                            // Only chat mode depends on the device fix for its start position, so
                            // only it re-runs the lookup once permission exists.
                            if (PARENT_CHAT.equals(parent)) {
                                getCurrentLocation();
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            settingsManager.showDialog(SETTINGS_LOCATION_REQUEST_CODE, R.string.permission_denied_title, R.string.permission_location_settings);
                        } else {
                            // Not cancelable, so the user must pick retry or decline; retry issues
                            // a fresh permission request through checkLocationPermissions.
                            new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(R.string.permission_denied_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkLocationPermissions();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(mCurrentActivity, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system prompt without showing any rationale
                        // UI.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Called once the map is available: enables zoom controls and the my-location layer
     * (when permitted) and moves the camera to the initial location.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        isMapReady = true;
        mMap = googleMap;

        UiSettings mapSettings;
        mapSettings = mMap.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);

        // Before Android M, permissions are granted at install time, so no runtime check is needed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            mMap.setMyLocationEnabled(true);
        }

        // Moves the camera to the start position chosen by parent; in chat mode without permission
        // this lands on the default coordinates.
        getCurrentLocation();

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {

            }
        });
    }

    /**
     * Animates to the point at zoom level 12, the same zoom drawMarker uses.
     */
    private void move2Location(LatLng geoPoint) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 12));
    }

    @SuppressLint("MissingPermission")
    private void getCurrentLocation() {
        if (PARENT_WIZARD.equals(parent)) {
            move2Location(new LatLng(Const.DEFAULT_LATITUDE, Const.DEFAULT_LONGITUDE));
        } else if (PARENT_EDIT_PROFILE.equals(parent)) {
            // Uses the stored profile's coordinates only when both are present; one null
            // coordinate falls back to the default.
            ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();
            if (profile.getLatitude() != null && profile.getLongitude() != null) {
                move2Location(new LatLng(profile.getLatitude(), profile.getLongitude()));
            } else {
                move2Location(new LatLng(Const.DEFAULT_LATITUDE, Const.DEFAULT_LONGITUDE));
            }
        } else if (PARENT_SEARCH_PREFS.equals(parent)) {
            PreferencesModel preferences = new SessionManager(mCurrentActivity).getSearchPreferences();
            double latitude = previousSelectedLatitude;
            double longitude = previousSelectedLongitude;

            // Each coordinate independently falls back from the intent value to the stored
            // preference. For example, intent latitude 0.0 and longitude 13.4 with a stored
            // latitude of 52.5 gives (52.5, 13.4).
            if (latitude == 0.0 && preferences != null && preferences.getLatitude() != null) {
                latitude = preferences.getLatitude();
            }

            if (longitude == 0.0 && preferences != null && preferences.getLongitude() != null) {
                longitude = preferences.getLongitude();
            }

            // A coordinate that is still 0.0 here sends the camera to the default, so an exact 0.0
            // is indistinguishable from "unset".
            if (latitude != 0.0 && longitude != 0.0) {
                move2Location(new LatLng(latitude, longitude));
            } else {
                move2Location(new LatLng(Const.DEFAULT_LATITUDE, Const.DEFAULT_LONGITUDE));
            }
        } else {
            // get GPS and Network status
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Covers chat mode and a null or unknown parent: the device's last known position.
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location location = null;
            if (!isGPSEnabled && !isNetworkEnabled) {
                // With both providers off, location stays null and the camera goes to the default
                // below.
                Toast.makeText(getApplicationContext(), "Error location provider", Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Network is queried first and GPS second, so when both are enabled a GPS
                // last-known fix takes the place of the network one.
                if (isNetworkEnabled) {
                    // Registers mLocationListener so the provider produces fresh fixes; the camera
                    // position itself comes only from the synchronous getLastKnownLocation calls
                    // here.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (isGPSEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
                    Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // A null GPS fix does not overwrite a network fix already found.
                    if (gpsLocation != null) {
                        location = gpsLocation;
                    }
                }
            }

            // A null here means no provider had a cached fix or permission was missing, so the
            // default coordinates are used.
            if (location != null) {
                Log.d("MAP", String.format("getCurrentLocation(%f, %f)", location.getLatitude(), location.getLongitude()));
                move2Location(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                move2Location(new LatLng(Const.DEFAULT_LATITUDE, Const.DEFAULT_LONGITUDE));
            }
        }
    }

    /**
     * Convenience overload that ignores a null location.
     */
    private void drawMarker(Location location) {
        if (location != null) {
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            drawMarker(currentLocation);
        }
    }

    /**
     * Replaces every marker with one at the point and animates there at zoom 12. It then
     * reverse-geocodes the point only to log its names.
     */
    private void drawMarker(LatLng currentLocation) {
        if (mMap != null) {
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(currentLocation)
                    .title("Current Position")
                    .snippet("Your marker snippet"));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                // An empty result makes get(0) throw, and the catch below turns that, like a
                // geocoder IOException, into a log line.
                List<Address> address = geocoder.getFromLocation(currentLocation.latitude, currentLocation.longitude, 1);
                String city = address.get(0).getSubAdminArea();
                String state = address.get(0).getAdminArea();
                String country = address.get(0).getCountryName();
                String countryCode = address.get(0).getCountryCode();
                Log.d("MAP", city + " - " + state + " - " + country + " - " + countryCode);
            } catch (Exception e) {
                Log.d("MAP", "No location specified - Error getting location names" + e.getMessage());
            }
        }
    }

    /**
     * Uses the camera centre as the chosen point, or the default when the map never loaded. For
     * example, a centre of 52.52, 13.405 in chat mode returns "52.52,13.405".
     */
    public void saveLocation(View view) {
        LatLng currentLocation = new LatLng(Const.DEFAULT_LATITUDE, Const.DEFAULT_LONGITUDE);
        if (mMap != null) {
            currentLocation = mMap.getCameraPosition().target;
        }

        Log.e(TAG, currentLocation.latitude + " - " + currentLocation.longitude);

        // Chat mode returns straight away and skips the session and profile work below.
        if (PARENT_CHAT.equals(parent)) {
            Intent returnIntent = new Intent(this, ConversationActivity.class);
            returnIntent.putExtra("LOCATION", currentLocation.latitude + "," + currentLocation.longitude);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return;
        }

        SessionManager sessionManager = new SessionManager(mCurrentActivity);

        if (PARENT_WIZARD.equals(parent) || PARENT_EDIT_PROFILE.equals(parent)) {
            // The profile is kept in the field so onAPIResponse can save and re-fetch it once the
            // upload succeeds; the activity stays open until then.
            profile = sessionManager.getProfile();
            profile.setLatitude(currentLocation.latitude);
            profile.setLongitude(currentLocation.longitude);

            profile.upload(Const.REQUEST_PROFILE_SAVE_LOCATION);

        } else if (PARENT_SEARCH_PREFS.equals(parent)) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // The coordinates go in first, so a failed geocode still returns RESULT_OK with
            // latitude and longitude alone.
            Intent returnIntent = new Intent().putExtra("LATITUDE", currentLocation.latitude).
                    putExtra("LONGITUDE", currentLocation.longitude);

            try {
                List<Address> address = geocoder.getFromLocation(currentLocation.latitude, currentLocation.longitude, 1);
                String city = address.get(0).getSubAdminArea();

                // Falls back to the locality when no sub-admin area exists; with both null,
                // REGION_LEVEL_2 is left out.
                if (city == null) {
                    city = address.get(0).getLocality();
                }

                // Each name is added only when non-null, so the caller must handle any of
                // REGION_LEVEL_2, REGION_LEVEL_1 and COUNTRY being absent.
                if (city != null) {
                    LocationModel locationModel = new LocationModel();
                    locationModel.setName(city);
                    returnIntent.putExtra("REGION_LEVEL_2", locationModel);
                }

                String state = address.get(0).getAdminArea();
                if (state != null) {
                    LocationModel locationModel = new LocationModel();
                    locationModel.setName(state);
                    returnIntent.putExtra("REGION_LEVEL_1", locationModel);
                }

                String country = address.get(0).getCountryName();
                if (country != null) {
                    LocationModel locationModel = new LocationModel();
                    locationModel.setName(country);
                    returnIntent.putExtra("COUNTRY", locationModel);
                }

                String countryCode = address.get(0).getCountryCode();

                Log.d("MAP", city + " - " + state + " - " + country + " - " + countryCode);
            } catch (Exception e) {
                Log.d("MAP", "No location specified - Error getting location names" + e.getMessage());
            }

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Finishes the profile-save chain that saveLocation starts: REQUEST_PROFILE_SAVE_LOCATION
     * leads to a profile fetch, and REQUEST_PROFILE_GET stores the result and closes the screen.
     */
    @Override
    public void onAPIResponse(int request, String response) {
        switch (request) {
            case Const.REQUEST_PROFILE_GET:
                try {
                    ObjectMapper Obj = new ObjectMapper();
                    // Parse failures are only logged, and the activity then stays open.
                    ProfileModel profile = Obj.readValue(response, ProfileModel.class);
                    // The fresh object gets the activity attached before save, matching how the
                    // uploaded profile is used.
                    profile.setActivity(mCurrentActivity);
                    this.profile = profile;
                    this.profile.save();

                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (JsonProcessingException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case Const.REQUEST_PROFILE_SAVE_LOCATION:
                // parseBoolean is true only for "true" in any letter case; any other response ends
                // the chain silently.
                Boolean result = Boolean.parseBoolean(response);
                if (result) {
                    // Null unless saveLocation ran in wizard or edit-profile mode.
                    if (profile != null) {
                        profile.save();
                        // The reply arrives back here as REQUEST_PROFILE_GET.
                        profile.get(Const.REQUEST_PROFILE_GET);
                    }
                }
                break;
        }
    }

    /**
     * With no super call, the back button is consumed and does nothing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Updates requested before the first fix are still registered; they end with the screen.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }
}
