/*
 * Shows a search-filter screen that loads the user's saved search preferences and lets them set a
 * map location, a distance, an age range, catalogue-based attributes and extra checkbox options,
 * then saves the preferences and closes. onCreate fills the form from the session through
 * setValues and starts an asynchronous fetch; its reply arrives in onAPIResponse, which replaces
 * the shared preferences field and calls setValues again. Tapping a dropdown stores a
 * CatalogPreference in cp and requests that catalogue; the reply opens a multi-select DialogList
 * whose choices return through saveSelectedOptions, which reads the same cp.
 * savePreferencesAndSearch copies the widget values into preferences and sends an update, and only
 * that update's reply stores them in the session and finishes the screen with the typed name as
 * its result.
 */
package com.obroria.jelly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.appyvet.materialrangebar.RangeBar;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.LocationModel;
import com.obroria.jelly.model.PreferencesModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.DialogList;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.customcomponent.JellyDropdownDialog;
import com.obroria.jelly.utils.interfaces.DialogListInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements DialogListInterface so the catalogue dialog can hand its checked items back through
 * saveSelectedOptions.
 */
public class SearchActivity extends BaseActivity implements DialogListInterface  {

    private TextInputEditText txtName, txtLocation;
    private RangeBar range, age;
    /**
     * Location parts come either from the fetched preferences or from the map screen's result, and
     * setLocationName joins whichever are present, most specific first.
     */
    private LocationModel regionLevel2, regionLevel1, country;
    /**
     * Boxed and null until preferences arrive or the map returns a result; passed unchanged to the
     * map screen and copied into preferences on save.
     */
    private Double latitude, longitude;
    private PreferencesModel preferences;
    private CatalogListModel catalogListModel;
    /**
     * The catalogue currently being edited, replaced on each dropdown tap and read later by both
     * the REQUEST_CATALOG reply and saveSelectedOptions, so it links one tap to its dialog's
     * result.
     */
    private CatalogPreference cp;

    private JellyDropdownDialog optLanguage, optHeight, optBodyType, optEthnicity, optEducation, optReligion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated, so vector drawables in
        // resources can be used by AppCompat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(mCurrentActivity);

        // The session copy is shown at once; fetch asks for fresh values, which arrive in
        // onAPIResponse under REQUEST_FETCH_SEARCH_PREFERENCES.
        preferences = session.getSearchPreferences();
        preferences.fetch(Const.REQUEST_FETCH_SEARCH_PREFERENCES);

        // Cached catalogues used by setCatalogue and setExtraPreferences; when null, both leave
        // their widgets untouched.
        catalogListModel = session.getCatalogues();

        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_clear)
                .size(IconicsSizeDp.dp(14)));

        ((ImageView) findViewById(R.id.img_person))
                .setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_account_circle));
        ((ImageView) findViewById(R.id.img_place)).setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_place));
        ((ImageView) findViewById(R.id.img_range)).setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_signal_wifi_4_bar));
        ((ImageView) findViewById(R.id.img_cake)).setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_cake));

        Button btnSearch = findViewById(R.id.BtnAdvancedSearch);

        txtName = findViewById(R.id.txtName);
        txtLocation = findViewById(R.id.txtLocation);

        txtLocation.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap(view);
            }
        });

        range = findViewById(R.id.range);
        age = findViewById(R.id.age);

        LinearLayout linearLayout = findViewById(R.id.moreOptions);

        // Reveals the extra options once; the button hides itself and nothing here shows it again.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnSearch.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });

        // Tapping the background closes the screen like the toolbar's clear icon, without saving
        // anything.
        LinearLayout background = (LinearLayout) findViewById(R.id.backgroundLayout);
        background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrentActivity.finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        optHeight = findViewById(R.id.optHeight);
        // Each type string is used twice: as the catalogue key requested from the server and as
        // the name of the string resource for the dialog title.
        optHeight.setOnClickListener(showOptions("height", optHeight));

        optBodyType = findViewById(R.id.optBodyType);
        optBodyType.setOnClickListener(showOptions("body_type", optBodyType));

        optEthnicity = findViewById(R.id.optEthnicity);
        optEthnicity.setOnClickListener(showOptions("ethnicity", optEthnicity));

        optEducation = findViewById(R.id.optEducation);
        optEducation.setOnClickListener(showOptions("education", optEducation));

        optReligion = findViewById(R.id.optReligion);
        optReligion.setOnClickListener(showOptions("religion", optReligion));

        optLanguage = findViewById(R.id.optLanguage);
        optLanguage.setOnClickListener(showOptions("language", optLanguage));

        // Must run after every dropdown field is bound, since setCatalogue writes into them; it
        // runs again when the fetched preferences arrive.
        setValues();

        MaterialButton btnGo = findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePreferencesAndSearch();
            }
        });
    }

    public void openMap(View view) {
        // The map screen gets the current coordinates so it can start there; its result is read in
        // onActivityResult, which does not check the request code.
        Intent intent = new Intent(getApplication(), MapsActivity.class);
        intent.putExtra("PARENT", "search_prefs");
        intent.putExtra("LATITUDE", latitude);
        intent.putExtra("LONGITUDE", longitude);
        startActivityForResult(intent, 1);
    }

    /**
     * Has the View-argument shape of a click handler. Each extra checkbox's tag is
     * "value,otherCode": saveExtraPreferences reads the first part, and here the second names the
     * checkbox chk_otherCode, which is unchecked so the two cannot both be on.
     */
    public void checkSelected(View view) {
        String[] args = view.getTag().toString().split(",");

        CheckBox checkBox = (CheckBox) view;

        if (checkBox.isChecked()) {
            // Looks the partner checkbox up by resource name, so a view with id chk_ followed by
            // that code has to exist in the layout.
            CheckBox exclusive = findViewById(getResources().getIdentifier("chk_" + args[1], "id", mCurrentActivity.getPackageName()));
            exclusive.setChecked(false);
        }
    }

    private View.OnClickListener showOptions(final String type, final JellyDropdownDialog jellyLayout) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                CatalogModel catalogModel = new CatalogModel(mCurrentActivity);

                // The title resource is found by name, e.g. type "body_type" resolves to the
                // string named body_type.
                int titleCode = getResources().getIdentifier(type, "string", mCurrentActivity.getPackageName());
                cp = new CatalogPreference(type, titleCode, jellyLayout);
                // The catalogue arrives asynchronously in onAPIResponse under REQUEST_CATALOG,
                // where cp is read again.
                catalogModel.get(cp.getType(), Const.REQUEST_CATALOG);
            }
        };
    }

    /**
     * Counts whole years from DOB to today, taking one off when this year's birthday has not come
     * yet. With current month 2, day 10 and birth month 2, day 15, a year difference of 24 gives
     * 23.
     */
    public int getAge(Date DOB) {
        GregorianCalendar today = new GregorianCalendar();

        int currYear = today.get(GregorianCalendar.YEAR);
        int currMonth = today.get(GregorianCalendar.MONTH);
        int currDay = today.get(GregorianCalendar.DAY_OF_MONTH);

        // The current year, month and day were read first, so the calendar can be reused to hold
        // DOB.
        today.setTime(DOB);

        int y = currYear - today.get(GregorianCalendar.YEAR);

        if (currMonth < today.get(GregorianCalendar.MONTH)) {
            y--;
        } else {
            if (currMonth == today.get(GregorianCalendar.MONTH)) {
                // ok month is equal now check days
                if (currDay < today.get(GregorianCalendar.DAY_OF_MONTH)) {
                    // birthday not yet come
                    y--;
                }
            }
        }

        // A DOB later than today gives a negative count and is rejected with an exception, which
        // setValues does not catch.
        if (y < 0)
            throw new IllegalArgumentException("Age < 0");

        return y;
    }

    /**
     * Layers values: fixed defaults first, then an age window around the profile's age, then saved
     * preferences, each later step overriding the earlier one.
     */
    private void setValues() {
        setLocationName();
        // The distance range always starts at 0; only its right pin is saved, as the distance.
        range.setRangePinsByValue(0, 10);

        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        ProfileModel profile = sessionManager.getProfile();

        age.setRangePinsByValue(18, 28);

        if (profile != null && profile.getBirthDate() != null) {
            int myAge = getAge(profile.getBirthDate());
            // A window of five years each way, clamped to 18–90: age 30 gives 25–35, age 20 gives
            // 18–25, age 88 gives 83–90.
            age.setRangePinsByValue(Math.max(18, myAge-5), Math.min(90, myAge+5));
        }

        if (preferences.getDistance() != null) {
            range.setRangePinsByValue(0, preferences.getDistance());
        }

        if (preferences.getMinAge() != null && preferences.getMaxAge() != null) {
            age.setRangePinsByValue(preferences.getMinAge(), preferences.getMaxAge());
        }

        setCatalogue(optLanguage, "language");
        setCatalogue(optHeight, "height");
        setCatalogue(optBodyType, "body_type");
        setCatalogue(optEthnicity, "ethnicity");
        setCatalogue(optEducation, "education");
        setCatalogue(optReligion, "religion");

        setExtraPreferences();
    }

    /**
     * Builds the location label from the non-null parts with non-empty names, joined by ", "; with
     * none set the field becomes empty.
     */
    private void setLocationName() {
        List<String> names = new ArrayList<String>();

        if (regionLevel2 != null && !regionLevel2.getName().isEmpty()) {
            names.add(regionLevel2.getName());
        }

        if (regionLevel1 != null && !regionLevel1.getName().isEmpty()) {
            names.add(regionLevel1.getName());
        }

        if (country != null && !country.getName().isEmpty()) {
            names.add(country.getName());
        }

        txtLocation.setText(TextUtils.join(", ", names));
        Log.i( TAG, preferences.toJSONString());
    }

    /**
     * Treats each stored catalogue value as a bit mask: an item is listed when its id shares any
     * bit with the mask, so a mask of 6 lists items with ids 2 and 4 but not 1. Names are joined
     * with ", " and the last separator is cut off.
     */
    private void setCatalogue(JellyDropdownDialog jellyLayout, String type) {
        if (catalogListModel != null) {
            String values = "";

            for (CatalogModel e : catalogListModel.get(type)) {
                e.setActivity(SearchActivity.this);
                if (preferences.getCatalogValue(type) != null &&
                        (e.getId() & (preferences.getCatalogValue(type))) > 0) {
                    values += e.getName() + ", ";
                }
            }
            if (!values.isEmpty()) {
                jellyLayout.setValue(values.substring(0, values.length() - 2));
            } else {
                jellyLayout.setValue("");
            }
        }
    }

    /**
     * Checks the box for each extra-preference item whose id shares a bit with the stored mask;
     * boxes for other items are left as they are.
     */
    private void setExtraPreferences() {
        List<CatalogModel> extras = catalogListModel != null ? catalogListModel.get("extra_preference") : null;

        if (extras != null && extras.size() > 0) {
            for (CatalogModel e : extras) {
                e.setActivity(mCurrentActivity);
                if (preferences.getExtraPreference() != null &&
                        (e.getId() & preferences.getExtraPreference()) > 0) {
                    // The checkbox is found by the name chk_ plus the item's code, the same naming
                    // checkSelected and saveExtraPreferences use.
                    CheckBox checkBox = findViewById(getResources().getIdentifier("chk_" + e.getCode(), "id", mCurrentActivity.getPackageName()));
                    checkBox.setChecked(true);
                }
            }
        }
    }

    /**
     * Routes each API reply by request code; a reply that fails to parse is only logged, so the
     * form keeps its current state.
     */
    @Override
    public void onAPIResponse(int requestCode, String jsonObject) {
        Log.e(TAG, jsonObject );

        // This local is separate from the field, so a catalogue fetched for one dropdown does not
        // replace the cached catalogues used by setValues.
        CatalogListModel catalogListModel;

        try {
            final ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper

            switch (requestCode) {
                case Const.REQUEST_FETCH_SEARCH_PREFERENCES:
                    // Replaces preferences with the server copy and copies its location parts and
                    // coordinates into the fields that openMap and savePreferencesAndSearch read.
                    preferences = mapper.readValue(jsonObject, PreferencesModel.class);
                    preferences.setActivity(mCurrentActivity);

                    regionLevel2 = preferences.getRegionLevel2();
                    regionLevel1 = preferences.getRegionLevel1();
                    country = preferences.getCountry();

                    latitude = preferences.getLatitude();
                    longitude = preferences.getLongitude();

                    setValues();
                    break;
                case Const.REQUEST_CATALOG:
                    catalogListModel = mapper.readValue(jsonObject, CatalogListModel.class);
                    catalogListModel.setActivity(this);
                    // The order of this list fixes the index mapping shared by the dialog labels,
                    // the selected array and saveSelectedOptions.
                    final List<CatalogModel> items = catalogListModel.get(cp.getType());

                    cp.setCatalog(items);

                    String[] MyCatalogList = catalogListModel.toArray(cp.getCatalog());
                    boolean[] selected = new boolean[MyCatalogList.length];

                    // Pre-checks each item whose id shares a bit with the stored mask for this
                    // type; with no stored value nothing is checked.
                    for(int i=0; i < MyCatalogList.length; i++) {
                        if (preferences.getCatalogValue(cp.type) != null) {
                            selected[i] = (preferences.getCatalogValue(cp.type) &
                                    cp.getCatalog().get(i).getId()) > 0;
                        } else {
                            selected[i] = false;
                        }
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    // The user's choices come back through saveSelectedOptions on this activity.
                    DialogList dialogList = DialogList.newInstance(SearchActivity.this, getString(cp.getTitleCode()), MyCatalogList, selected);
                    dialogList.show(fm, "fragment_edit_name");
                    break;
                case Const.REQUEST_UPDATE_SEARCH_PREFERENCES:
                    // The update succeeded, so the session copy is refreshed and the typed name is
                    // returned as the NAME extra before closing.
                    SessionManager sessionManager = new SessionManager(mCurrentActivity);
                    sessionManager.setSearchPreferences(preferences);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("NAME", txtName.getText().toString());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while converting response");
        }
    }

    @Override
    public void saveSelectedOptions(boolean[] selections, int checkedItem) {

        Integer criteria = 0;

        for(int i = 0; i < selections.length; i++) {
            if (selections[i] == true) {
                criteria += cp.getCatalog().get(i).getId();
            }
            Log.i(TAG, cp.getCatalog().get(i).getId() + ": " + cp.getCatalog().get(i).getName() + " - " + selections[i]);
        }

        preferences.setCatalogValue(cp.getType(), criteria);

        String values = "";

        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == true) {
                values += cp.getCatalog().get(i).getName() + ", ";
            }
        }
        if (!values.isEmpty()) {
            cp.getDropDown().setValue(values.substring(0, values.length() - 2));
        } else {
            cp.getDropDown().setValue("");
        }
    }

    /**
     * The saved mask adds the numeric first part of each checked box's tag, not the catalogue id,
     * e.g. tags "2,…" and "8,…" give 10. Without cached extra-preference items the stored value is
     * not changed.
     */
    private void saveExtraPreferences() {
        List<CatalogModel> extras = catalogListModel != null ? catalogListModel.get("extra_preference") : null;

        if (extras != null && extras.size() > 0) {
            Integer value = 0;

            for (CatalogModel e : extras) {
                CheckBox checkBox = findViewById(getResources().getIdentifier("chk_" + e.getCode(), "id", mCurrentActivity.getPackageName()));

                if (checkBox.isChecked()) {
                    String[] args = checkBox.getTag().toString().split(",");
                    value += Integer.parseInt(args[0]);
                }
            }
            preferences.setExtraPreference(value);
        }
    }

    /**
     * Pin values are strings and are parsed to integers. The screen does not close here; it
     * finishes only when the update reply arrives in onAPIResponse.
     */
    public void savePreferencesAndSearch() {
        preferences.setLatitude(latitude);
        preferences.setLongitude(longitude);
        preferences.setDistance(Integer.parseInt(range.getRightPinValue()));
        preferences.setMinAge(Integer.parseInt(age.getLeftPinValue()));
        preferences.setMaxAge(Integer.parseInt(age.getRightPinValue()));

        Log.i( TAG, "[ " + range.getLeftPinValue() + ", " + range.getRightPinValue() + " ]" );
        Log.i( TAG, "[ " + age.getLeftPinValue() + ", " + age.getRightPinValue() + " ]" );

        saveExtraPreferences();

        preferences.update(Const.REQUEST_UPDATE_SEARCH_PREFERENCES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // A cancelled map screen leaves the location unchanged; missing coordinate extras fall
        // back to the defaults in Const, and a missing region extra becomes null, which
        // setLocationName skips.
        if (resultCode == Activity.RESULT_OK) {
            latitude = returnedIntent.getDoubleExtra("LATITUDE", Const.DEFAULT_LATITUDE);
            longitude = returnedIntent.getDoubleExtra("LONGITUDE", Const.DEFAULT_LONGITUDE);
            regionLevel2 = returnedIntent.getParcelableExtra("REGION_LEVEL_2");
            regionLevel1 = returnedIntent.getParcelableExtra("REGION_LEVEL_1");
            country = returnedIntent.getParcelableExtra("COUNTRY");

            setLocationName();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen to Firebase Analytics on every resume, under the name screen_filters
        // and this class's simple name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentActivity);

        mFirebaseAnalytics.setCurrentScreen(mCurrentActivity, "screen_filters", getClass().getSimpleName());
    }

    /**
     * Ties one dropdown tap to its dialog: the type and title are set at the tap, while catalog
     * stays null until the REQUEST_CATALOG reply fills it.
     */
    class CatalogPreference {
        private String type;
        private int titleCode;
        private JellyDropdownDialog dropDown;
        private List<CatalogModel> catalog;

        public CatalogPreference(String type, int resId, JellyDropdownDialog jellyLayout) {
            this.type = type;
            titleCode = resId;
            dropDown = jellyLayout;
        }

        public String getType() {
            return type;
        }

        public int getTitleCode() {
            return titleCode;
        }

        public JellyDropdownDialog getDropDown() {
            return dropDown;
        }

        public List<CatalogModel> getCatalog() {
            return catalog;
        }

        public void setCatalog(List<CatalogModel> catalog) {
            this.catalog = catalog;
        }
    }
}
