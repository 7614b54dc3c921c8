/*
 * Wizard step that collects a birth date and a location for the profile. saveCalendarDate receives
 * the date. The location is either picked from a list searched by name or looked up from the
 * device's current coordinates. CityModel runs both lookups, and their replies reach onAPIResponse
 * by request code: search results fill the dropdown, and a coordinate match becomes the selected
 * location. Each value is uploaded to the shared profile as soon as it is chosen. A save reply
 * that arrives once both flags are set saves the profile and advances the wizard.
 */
package com.obroria.jelly.wizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.obroria.jelly.R;
import com.obroria.jelly.model.CityModel;
import com.obroria.jelly.profile.LocationArrayAdapter;
import com.obroria.jelly.utils.Const;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WizardBirthdateFragment extends WizardFragment {

    /**
     * Set when the matching value has been uploaded and never cleared. onAPIResponse needs both to
     * be true before moving on.
     */
    boolean birthDateSelected = false;
    boolean locationSelected = false;
    private TextInputEditText txtBirthDate;

    private Button currentLocationButton;
    private AutoCompleteTextView locationDropdown;
    private LocationArrayAdapter adapter;
    /**
     * Stays null if there is no context when the view is created. requestLocationUpdate checks for
     * this before using it.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Kept in a field so that onDestroyView can unregister a request that is still pending.
     */
    private LocationCallback locationCallback;
    /**
     * Filled either by a dropdown pick or by a coordinate lookup reply. saveLocation reads it.
     */
    private CityModel selectedLocation;

    @Override
    protected void setTitle() {
        title = "2/8 " + wizardActivity.getString(R.string.tell_us_about_yourself);
    }

    /**
     * Shown when a name search or a location request starts, and hidden at the end of
     * onAPIResponse.
     */
    private ProgressBar locationProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_birthdate, container, false);
        View.OnClickListener showCalendarListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar(view);
            }
        };
        // The hint lists month, day and year in the same order as the "MM, dd, yyyy" text that
        // saveCalendarDate writes into the field.
        TextInputLayout textLayout = (TextInputLayout) view.findViewById(R.id.layBirthdate);
        textLayout.setHint(getString(R.string.month) + ", " +
                getString(R.string.day) + ", " +
                getString(R.string.year));
        txtBirthDate = (TextInputEditText) view.findViewById(R.id.txtBirthdate);
        // Tapping the field opens the calendar through the activity. The field's text is set from
        // the picked date.
        txtBirthDate.setOnClickListener(showCalendarListener);

        if (getContext() != null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
        }

        currentLocationButton = (Button) view.findViewById(R.id.current_location_button);
        locationDropdown = (AutoCompleteTextView) view.findViewById(R.id.location_dropdown);
        locationProgressBar = (ProgressBar) view.findViewById(R.id.location_progress_bar);

        // Must run after the button, dropdown and progress bar have been looked up above, because
        // it attaches listeners to them.
        setupLocationSearch();

        return view;
    }

    public void showCalendar(View view) {
        wizardActivity.showCalendar(view);
    }

    /**
     * Public entry point for a picked date. For example, 7 March 2000 is shown as "03, 07, 2000",
     * stored on the profile, uploaded, and then marks the date as chosen.
     */
    public void saveCalendarDate(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM, dd, yyyy");
        txtBirthDate.setText(dateFormat.format(calendar.getTime()));
        wizardActivity.getProfile().setBirthDate(calendar.getTime());
        wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_BIRTHDATE);
        birthDateSelected = true;
    }

    public void setupLocationSearch() {
        currentLocationButton.setOnClickListener(
                (view) -> {
                    retrieveCurrentLocation();
                });

        locationDropdown.addTextChangedListener(new TextWatcher() {
            // One handler per watcher, so that removeMessages below can reach the search that is
            // still waiting.
            private Handler autocompleteHandler = new Handler(Looper.getMainLooper());

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // A posted Runnable travels as a message with what 0, so this cancels the pending
                // search. Typing "Berl" and then "Berli" within 500 ms runs only one search, for
                // "Berli". Text of three characters or fewer just cancels the pending search
                // without posting a new one.
                autocompleteHandler.removeMessages(0);
                if (text.length() > 3) {
                    autocompleteHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(WizardBirthdateFragment.class.getSimpleName(),
                                            "location name: " + text);
                                    findLocations(text.toString());
                                }
                            }, 500);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // The adapter and the pick listener are attached only while the fragment has a context.
        if (getContext() != null && isAdded()) {
            adapter = new LocationArrayAdapter(getContext());
            locationDropdown.setAdapter(adapter);
            locationDropdown.setOnItemClickListener(
                    (parent, view, position, id) -> {
                        // The adapter holds CityModel items, so the picked item is cast back to
                        // one.
                        selectedLocation = (CityModel) parent.getItemAtPosition(position);
                        Log.d(WizardBirthdateFragment.class.getSimpleName(),
                                "selected location: " + selectedLocation);
                        locationDropdown.setText(selectedLocation.getDisplayName());
                        saveLocation();
                    }
            );
        }
    }

    private void findLocations(String name) {
        // The search reply is parsed in onAPIResponse under REQUEST_FIND_BY_NAME, which hides this
        // bar again.
        locationProgressBar.setVisibility(View.VISIBLE);
        CityModel cityModel = new CityModel(wizardActivity, name);
        cityModel.findByName();
    }

    /**
     * The reply is handled under REQUEST_FIND_BY_COORDINATES, where it becomes the selected
     * location and is saved.
     */
    private void findLocation(Double latitude, Double longitude) {
        CityModel cityModel = new CityModel(wizardActivity, latitude, longitude);
        cityModel.findByCoordinates();
    }

    /**
     * An empty result closes the popup, so suggestions from an earlier search do not stay on
     * screen.
     */
    private void setDropdownState(List<CityModel> cityModelList) {
        adapter.updateData(cityModelList);
        if (!cityModelList.isEmpty()) {
            locationDropdown.showDropDown();
        } else {
            locationDropdown.dismissDropDown();
        }
    }

    /**
     * Dexter decides the path. If the permission is granted, it starts a location request. If a
     * rationale is needed, it shows the explanation dialog. If it is denied, nothing happens and
     * the progress bar is never shown.
     */
    private void retrieveCurrentLocation() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                requestLocationUpdate();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(
                    PermissionRequest request,
                    PermissionToken token) {
                showPermissionRationale(token);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // Nothing to handle
            }
        };

        if (getContext() != null && isAdded()) {
            Dexter.withContext(getContext())
                    .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener)
                    .check();
        }
    }

    /**
     * The lint warning is suppressed because the permission is checked explicitly at the top of
     * the method.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        if (getContext() != null && isAdded()) {
            // Without fine-location permission, this returns without a request and without showing
            // progress.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (fusedLocationProviderClient != null) {
                locationProgressBar.setVisibility(View.VISIBLE);

                // Asks for high-accuracy fixes every 5 * 1000 = 5000 ms, although the callback
                // stops after the first usable fix.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(5 * 1000);

                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        // Only the first non-null location is used. The callback then unregisters
                        // itself through this, so each button press leads to at most one
                        // coordinate lookup.
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                Log.d(WizardBirthdateFragment.class.getSimpleName(),
                                        "current coordinates: " + location);
                                findLocation(location.getLatitude(), location.getLongitude());
                                fusedLocationProviderClient.removeLocationUpdates(this);
                                break;
                            }
                        }
                    }
                };

                // A null Looper makes the callbacks run on the calling thread's looper, which is
                // the main thread here.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fix still awaited when the step's view goes is no longer wanted.
        if (locationCallback != null) fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * OK lets the system permission request continue, and Cancel cancels it. The dismiss listener
     * also cancels it.
     */
    private void showPermissionRationale(final PermissionToken token) {
        if (getContext() != null && isAdded()) {
            new MaterialAlertDialogBuilder(getContext(), R.style.AlertDialogTheme)
                    .setTitle(R.string.current_location)
                    .setMessage(R.string.permission_location_explanation)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        if (token != null) {
                            token.cancelPermissionRequest();
                        }
                    })
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (token != null) {
                            token.continuePermissionRequest();
                        }
                    })
                    .setOnDismissListener(dialog -> {
                        if (token != null) {
                            token.cancelPermissionRequest();
                        }
                    })
                    .show();
        }
    }

    /**
     * Does nothing while no location is selected. Otherwise it copies the coordinates to the
     * profile, uploads them and marks the location as chosen.
     */
    private void saveLocation() {
        if(selectedLocation != null){
            wizardActivity.getProfile().setLatitude(selectedLocation.getLatitude());
            wizardActivity.getProfile().setLongitude(selectedLocation.getLongitude());
            wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_LOCATION);
            locationSelected = true;
        }
    }

    @Override
    public void onAPIResponse(int apiId, String jsonResponse) {
        try {

            Log.d(WizardBirthdateFragment.class.getSimpleName(), jsonResponse);
            ObjectMapper mapper = new ObjectMapper();
            List<CityModel> cityModelList;
            switch (apiId) {
                case Const.REQUEST_PROFILE_SAVE_LOCATION:
                case Const.REQUEST_PROFILE_SAVE_BIRTHDATE:
                    // Either save reply checks both flags. For example, if the date is saved
                    // first, its reply waits; the location's reply then finds both flags set,
                    // saves the profile and moves on.
                    if(birthDateSelected && locationSelected){
                        wizardActivity.getProfile().save();
                        wizardActivity.nextStep();
                    }
                    break;
                case Const.REQUEST_FIND_BY_NAME:
                    // The TypeReference keeps the element type, so Jackson builds CityModel
                    // objects instead of generic maps.
                    cityModelList =
                            mapper.readValue(
                                    jsonResponse,
                                    new TypeReference<List<CityModel>>(){});
                    setDropdownState(cityModelList);
                    break;
                case Const.REQUEST_FIND_BY_COORDINATES:
                    CityModel cityModel = mapper.readValue(
                            jsonResponse,
                            CityModel.class);
                    // The selection is replaced even by a null result, but the text is updated and
                    // the location saved only when a city was found.
                    selectedLocation = cityModel;
                    if (cityModel != null) {
                        locationDropdown.setText(cityModel.getDisplayName());
                        saveLocation();
                    }
                    break;
            }
            // Reached after any request code that parses without error, including the save
            // replies.
            locationProgressBar.setVisibility(View.GONE);
        } catch (IOException ex) {
            Log.e(TAG, "Error while converting response");
        }
    }


}
