/*
 * Lets the user edit their stored profile. onCreate reads the profile and the cached catalogues
 * from SessionManager, fills the fields, radio buttons, checkboxes and dropdowns from them, and
 * wires listeners that record each choice in a matching int field. Single-choice dropdowns store
 * the chosen catalogue entry's id. Languages and interests are multi-choice bit sets edited
 * through a DialogList, whose result returns through saveSelectedOptions using the catalogType
 * remembered by showDialogList. saveProfile validates the names, copies the fields into the
 * profile and uploads it, and onAPIResponse saves locally and closes after a successful reply.
 */
package com.obroria.jelly.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.obroria.jelly.MapsActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.Interest;
import com.obroria.jelly.model.LocationModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.CalendarInterface;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.DatePickerFragment;
import com.obroria.jelly.utils.DialogList;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.interfaces.DialogListInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * CalendarInterface supplies the saveCalendarDate callback used by the DatePickerFragment, and
 * DialogListInterface supplies the saveSelectedOptions callback used by the DialogList.
 */
public class EditProfileActivity extends BaseActivity implements CalendarInterface, DialogListInterface {

    private CatalogListModel catalogListModel;
    /**
     * Passed to MapsActivity, but onActivityResult only looks at the result code, not at this
     * request code.
     */
    private final int REQUEST_OPEN_MAP_ACTIVITY = 1;
    private TextInputEditText txtLocation, txtBio, displayName, name, birthdate;
    private AutoCompleteTextView interestedInDropdown, heightDropdown, bodyTypeDropdown, ethnicityDropdown, educationDropdown, religionDropdown, lookingForDropdown;
    private TextInputLayout tilDisplayName, tilName;
    private EditText txtIntereses;
    private RadioGroup gender;
    ProfileModel profile;
    /**
     * Choices made on this screen. For the single-choice fields 0 means nothing was picked, and
     * saveProfile then leaves the profile value unchanged. interestedInValue is a 1-based
     * position, while languageValue is a bit mask that starts from the profile's own mask.
     */
    private int interestedInValue, heightValue, bodyTypeValue, ethnicityValue, educationValue, religionValue, lookingForValue, languageValue;
    /**
     * One Interest per group, each holding a bit mask of the selected entries in that group.
     */
    private List<Interest> interestValue;
    private TextInputEditText languageDropdown;
    /**
     * Stays null until a date is picked, so saveProfile keeps the stored birth date unless the
     * user changes it.
     */
    private Date userBirthdate;
    /**
     * Tag of the view that opened the last multi-choice dialog, either "language" or "interest".
     * saveSelectedOptions depends on it to know which catalogue the answer belongs to.
     */
    private String catalogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);

        SessionManager session = new SessionManager(mCurrentActivity);
        // The profile is dereferenced below without a null check, so a session with no profile
        // cannot open this screen.
        profile = session.getProfile();
        mCurrentActivity.setSupportActionBar(toolbar);

        mCurrentActivity.setTitle(getResources().getString(R.string.profile));

        toolbar.setNavigationIcon(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_clear).size(IconicsSizeDp.dp(14)));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        name = findViewById(R.id.txtName);
        name.setText(profile.getFullName());
        tilName = findViewById(R.id.tilName);

        displayName = findViewById(R.id.txtDisplayName);
        displayName.setText(profile.getDisplayName());
        tilDisplayName = findViewById(R.id.tilDisplayName);

        birthdate = findViewById(R.id.txtBirthdate);
        birthdate.setText(formatDate(profile.getBirthDate()));

        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar(v);
            }
        });

        gender = findViewById(R.id.radioGender);
        // Only the value 1 selects male; any other value, including 0, selects female.
        if (profile.getGender() == 1){
            gender.check(R.id.male);
        }
        else
            gender.check(R.id.female);

        /**
         * get references and define actions for dropdown menus
         */

        interestedInDropdown = findViewById(R.id.acInterested_in);
        heightDropdown = findViewById(R.id.acHeight);
        bodyTypeDropdown = findViewById(R.id.acBodyType);
        ethnicityDropdown = findViewById(R.id.acEthnicity);
        educationDropdown = findViewById(R.id.acEducation);
        religionDropdown = findViewById(R.id.acReligion);
        lookingForDropdown = findViewById(R.id.acLooking_for);
        languageDropdown =  findViewById(R.id.language);
        // A null language mask is treated as 0, which means no language bits are set.
        languageValue = profile.getLanguage()!=null?profile.getLanguage():0;


        txtLocation = findViewById(R.id.txtLocation);
        txtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(v);
            }
        });

        txtBio = findViewById(R.id.txtBio);
        txtBio.setText(profile.getBio());

        txtIntereses = findViewById(R.id.txtInterests);

        // An empty list stands in for missing interests, so showDialogList can loop over it
        // without a null check.
        interestValue = profile.getInterests()!=null ? profile.getInterests() : new ArrayList<Interest>();


        // Runs before the catalogue check, so the location shows even when no catalogues are
        // cached.
        setUserLocation();
        catalogListModel = session.getCatalogues();
        // Without cached catalogues, none of the dropdowns, the dialog fields or the Save button
        // get listeners, and the screen then has no way to save.
        if (catalogListModel!=null){
            setLanguage();
            setExtraPreferences();
            setInterests();

            // interestedIn is a 1-based index into this array: 1 is man, 2 is woman and 3 is both,
            // so a stored 2 shows woman. The listener below adds 1 to the picked position to map
            // it back.
            String[] gender = {getString(R.string.man), getString(R.string.woman), getString(R.string.both)};
            if (profile.getInterestedIn()!=null && profile.getInterestedIn()>0) interestedInDropdown.setText(gender[profile.getInterestedIn()-1]);
            interestedInDropdown.setAdapter(new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, gender));


            // Each dropdown starts with the names of the catalogue entries whose id bit is set in
            // the profile's value for that key.
            heightDropdown.setText(getValue(catalogListModel, "height"));
            heightDropdown.setAdapter(getAdapter("height"));

            bodyTypeDropdown.setText(getValue(catalogListModel, "body_type"));
            bodyTypeDropdown.setAdapter(getAdapter("body_type"));

            ethnicityDropdown.setText(getValue(catalogListModel, "ethnicity"));
            ethnicityDropdown.setAdapter(getAdapter("ethnicity"));

            educationDropdown.setText(getValue(catalogListModel, "education"));
            educationDropdown.setAdapter(getAdapter("education"));

            religionDropdown.setText(getValue(catalogListModel, "religion"));
            religionDropdown.setAdapter(getAdapter("religion"));

            lookingForDropdown.setText(getValue(catalogListModel, "looking_for"));
            lookingForDropdown.setAdapter(getAdapter("looking_for"));

            interestedInDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    interestedInValue = position+1;
                }
            });

            heightDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The handler assumes adapter positions follow the order of the catalogue list
                    // that getAdapter built the adapter from, so get(position) is the chosen entry
                    // and its id is stored.
                    heightValue = catalogListModel.get("height").get(position).getId();
                }
            });

            bodyTypeDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    bodyTypeValue = catalogListModel.get("body_type").get(position).getId();
                }
            });

            ethnicityDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ethnicityValue = catalogListModel.get("ethnicity").get(position).getId();
                }
            });

            educationDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    educationValue = catalogListModel.get("education").get(position).getId();
                }
            });

            religionDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    religionValue = catalogListModel.get("religion").get(position).getId();
                }
            });

            // Languages and interests open a multi-select dialog instead of a dropdown. The view's
            // tag picks the catalogue it shows.
            languageDropdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogList(view);
                }
            });

            lookingForDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lookingForValue = catalogListModel.get("looking_for").get(position).getId();
                }
            });

            txtIntereses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogList(v);
                }
            });

            // Saving only starts the upload. The screen closes later, in onAPIResponse.
            findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveProfile(view);
                }
            });
        }
    }

    /**
     * Shows only the most specific named place: region level 2, else region level 1, else the
     * country. The fallback branches prefix ", ", which is stripped and trimmed afterwards, so ",
     * Region" becomes "Region".
     */
    private void setUserLocation() {
        //---------- City/State/Country
        String city = "";
        LocationModel regionLevel2 = profile.getRegionLevel2();

        if (regionLevel2 != null && profile.getRegionLevel2().getName() != null){
            city = "" + profile.getRegionLevel2().getName();
        }
        else if (profile.getRegionLevel1() != null && profile.getRegionLevel1().getName() != null){
            city = ", " + profile.getRegionLevel1().getName();
        }
        else if (profile.getCountry() != null && profile.getCountry().getName() != null){
            city = ", " + profile.getCountry().getName();
        }
        if (city.startsWith(",")) city = city.substring(1);
        city = city.trim();

        txtLocation.setText(city);
    }

    /**
     * The profile language is a bit mask, and every catalogue entry whose id shares a bit with it
     * is listed. With mask 5 and ids 1, 2 and 4, the names for ids 1 and 4 appear. The trailing ",
     * " is cut off by removing the last two characters.
     */
    private void setLanguage() {
        String val = "";
        List<CatalogModel> languageList = catalogListModel.get("language");

        if (profile.getLanguage() != null){
            int langInt = profile.getLanguage();
            for (CatalogModel aLanguage : languageList){
                aLanguage.setActivity(this);
                if ((langInt & aLanguage.getId())>0)
                    val += aLanguage.getName() + ", ";
            }
        }
        if (!val.isEmpty())
            languageDropdown.setText(val.substring(0, val.length()-2));
        else
            languageDropdown.setText("");
    }

    /**
     * For each extra preference whose id bit is in the profile mask, this looks up a checkbox
     * whose id resource is named "chk_" plus the entry's code. getIdentifier returns 0 when no
     * such id exists, and that entry is skipped. Boxes are only checked here, never cleared.
     */
    private void setExtraPreferences() {
        List<CatalogModel> list = catalogListModel.get("extra_preference");

        if (list!=null && list.size()>0){
            for (CatalogModel aPref : list) {
                aPref.setActivity(mCurrentActivity);
                if (profile.getExtraPreference()!=null && (aPref.getId() & profile.getExtraPreference())>0) {
                    int checkId = this.getResources().getIdentifier("chk_" + aPref.getCode(), "id", mCurrentActivity.getPackageName());
                    if (checkId > 0) {
                        CheckBox chk = findViewById( checkId );
                        if (chk != null) chk.setChecked( true );
                    }
                }
            }
        }
    }

    private void setInterests() {
        List<CatalogModel> list = catalogListModel.get("interest");

        if (list!=null && list.size()>0){
            String label = "";
            List<Interest> interests = profile.getInterests();
            if (interests == null) interests = new ArrayList<>();

            for (CatalogModel aCatalog : list) {
                aCatalog.setActivity(mCurrentActivity);

                for (Interest anInterest : interests){
                    // Only the first Interest whose group matches is tested, and break stops the
                    // search there. An entry is listed when its id bit is in that group's value.
                    if (anInterest.getGroupId() == aCatalog.getGroup_id()) {
                        if ((anInterest.getValue() & aCatalog.getId()) > 0)
                            label += ", " + aCatalog.getName();
                        break;
                    }
                }
            }
            // The label starts with ", ", so substring(1) and trim remove the leading separator
            // and space.
            if (!label.isEmpty())
                txtIntereses.setText(label.substring(1).trim());
            else
                txtIntereses.setText("");
        }
    }

    /**
     * Same bit test as setLanguage, but it uses the profile value read by key and joins names with
     * a bare ",". With a value of 6 and ids 2 and 4, the result is "name2,name4". An empty list
     * gives "".
     */
    public String getValue(CatalogListModel model, String key){
        List<CatalogModel> list = model.get(key);
        String value = "";

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setActivity(mCurrentActivity);
            if ((profile.get(key) & list.get(i).getId()) > 0)
                value += ("," + list.get(i).getName());
        }
        if (value.startsWith(",")) value = value.substring(1);

        return value;
    }

    private String formatDate(Date date) {

        if (date == null) return "";
        // The date is read in UTC, the zone saveCalendarDate builds it in, so the shown day is the
        // day picked.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // month abbreviations come from the app's string resources
        List<String> months = new ArrayList<>(Arrays.asList(getString(R.string.jan), getString(R.string.feb), getString(R.string.mar), getString(R.string.apr), getString(R.string.may), getString(R.string.jun), getString(R.string.jul), getString(R.string.aug), getString(R.string.sep), getString(R.string.oct), getString(R.string.nov), getString(R.string.dec)));

        calendar.setTime(date);
        String val = months.get(calendar.get(Calendar.MONTH));

        // Pads the day to two digits: day 7 gives "<month> 07", and after the year is added,
        // "<month> 07, 1990".
        val += calendar.get(Calendar.DAY_OF_MONTH) > 9 ?  " " + calendar.get(Calendar.DAY_OF_MONTH) :  " 0" + calendar.get(Calendar.DAY_OF_MONTH) ;

        val += ", "+calendar.get(Calendar.YEAR);

        return val;
    }

    private ArrayAdapter<String> getAdapter(String tag){
        // The adapter shows the display strings that catalogListModel.toArray builds from the
        // entries for this tag.
        return new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, catalogListModel.toArray(catalogListModel.get(tag)) );
    }

    public void openMap(View view) {
        Intent i = new Intent(getApplication(), MapsActivity.class);
        // The "PARENT" extra tells MapsActivity which screen opened it.
        i.putExtra("PARENT", "edit_profile");
        startActivityForResult(i, REQUEST_OPEN_MAP_ACTIVITY);
    }

    public void showCalendar(View view) {

        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // The picker starts from the stored birth date. A date picked earlier on this screen
        // (userBirthdate) is not passed to it.
        datePickerFragment.setDate(profile.getBirthDate());
        datePickerFragment.setActivity(this);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void showDialogList(View view){
        // The tag has to name a catalogue key and also a string resource for the dialog title. If
        // no such string exists, getIdentifier returns 0 and getString throws.
        catalogType = view.getTag().toString();
        int valueLabelId = this.getResources().getIdentifier(catalogType, "id", this.getPackageName());
        String title = getString(this.getResources().getIdentifier(catalogType, "string", this.getPackageName()));

        CatalogModel catalogModel = new CatalogModel(mCurrentActivity);

        List<CatalogModel> list = catalogListModel.get(catalogType);
        String[] options = catalogListModel.toArray(list);
        boolean[] selected = new boolean[options.length];

        for (int i = 0; i < options.length; i++) {
            // An interest entry is preselected from the Interest in its own group. Other
            // catalogues are preselected from the languageValue bits, so a value of 6 preselects
            // ids 2 and 4.
            if (catalogType.equals("interest")){
                selected[i] = false;
                for (Interest anInterest : interestValue) {
                    if (anInterest.getGroupId() == list.get(i).getGroup_id()) {
                        selected[i] = ((anInterest.getValue() & list.get(i).getId()) > 0);
                        break;
                    }
                }
            }
            else {
                selected[i] = ((languageValue & list.get(i).getId()) > 0);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // The dialog reports back through saveSelectedOptions with one checked flag per option, in
        // the same order as the options.
        DialogList dialogList = DialogList.newInstance(this, title, options, selected);
        dialogList.show(fm, "fragment_edit_name");

    }

    @Override
    public void saveCalendarDate(int year, int month, int dayOfMonth){
        // Calendar.set keeps the current time of day, so the stored Date carries that time as well
        // as the picked date. It is built in UTC, the zone formatDate and the picker read it in.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // month is read as Calendar's zero-based month, so 0 means January.
        calendar.set(year, month, dayOfMonth);
        userBirthdate = calendar.getTime();
        birthdate.setText(formatDate(calendar.getTime()));
    }

    @Override
    public void saveSelectedOptions(boolean[] isChecked, int checkedItem) {
        List<CatalogModel> list = catalogListModel.get(catalogType);
        int newVal = 0;
        String label = "";
        List<Interest>  interests = new ArrayList<>();

        if (catalogType.equals("interest")){
            // Four buckets for group ids 1 to 4, each at index group-1. The ids of the checked
            // entries in a group are added together, so ids 1 and 4 in group 2 give that bucket a
            // value of 5.
            Interest[] interest = { new Interest(1), new Interest(2), new Interest(3), new Interest(4)};

            for (int i = 0; i < isChecked.length; i++) {
                if (isChecked[i]) {
                    label += list.get(i).getName() + ", ";
                    interest[list.get(i).getGroup_id()-1].setValue(interest[list.get(i).getGroup_id()-1].getValue() + list.get(i).getId());
                }
            }

            // Groups with nothing checked are left out of the saved list.
            for(int i=0; i<4; i++){
                if (interest[i].getValue() > 0) interests.add(interest[i]);
            }

            if (!label.isEmpty())
                txtIntereses.setText(label.substring(0, label.length() - 2));
            else
                txtIntereses.setText("");
        }
        else {

            // Any catalogue other than interest is treated as the language mask: the ids of the
            // checked entries are summed into newVal, and the label lists their names.
            for (int i = 0; i < isChecked.length; i++) {
                if (isChecked[i]) {
                    label += list.get(i).getName() + ", ";
                    newVal += list.get(i).getId();
                }
                Log.i(TAG, list.get(i).getId() + ": " + list.get(i).getName() + " - " + isChecked[i]);
            }

            if (!label.isEmpty())
                languageDropdown.setText(label.substring(0, label.length() - 2));
            else
                languageDropdown.setText("");

        }

        // Only language and interest store their new value. The label on screen was already
        // updated above.
        switch (catalogType) {
            case "language":
                languageValue = newVal;
                break;

            case "interest":
                interestValue = interests;
                break;
        }
    }

    public boolean validateData(){

        // Old errors are cleared first, so a message goes away once its field has been filled in.
        tilName.setError(null);
        tilDisplayName.setError(null);

        View focusView = null;
        boolean mCancel = false;

        // Only the first empty field is flagged. The display name is not checked when the full
        // name is empty.
        if (TextUtils.isEmpty(name.getText().toString().trim())){
            tilName.setError(mCurrentActivity.getString(R.string.error_field_required));
            focusView = name;
            mCancel = true;
        }
        else if (TextUtils.isEmpty(displayName.getText().toString().trim())){
            tilDisplayName.setError(mCurrentActivity.getString(R.string.error_field_required));
            focusView = displayName;
            mCancel = true;
        }

        if (mCancel) {
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    public void saveProfile(View view){

        if (validateData()) {
            // The full name is stored untrimmed, while the display name is trimmed. Validation
            // checked the trimmed text of both.
            profile.setFullName(name.getText().toString());
            profile.setDisplayName(displayName.getText().toString().trim());

            if (userBirthdate != null)
                profile.setBirthDate(userBirthdate);

            // The male radio button maps to 1 and anything else maps to 2, matching the test in
            // onCreate.
            profile.setGender((short)(gender.getCheckedRadioButtonId() == R.id.male?1:2));
            // The zero checks keep stored values when the user did not pick anything on this
            // screen.
            if (interestedInValue>0) profile.setInterestedIn(interestedInValue);

            if (lookingForValue>0) profile.setLookingFor(lookingForValue);
            profile.setBio(txtBio.getText().toString());

            if (heightValue>0) profile.setHeight(heightValue);
            if (bodyTypeValue>0) profile.setBodyType(bodyTypeValue);
            if (ethnicityValue>0) profile.setEthnicity(ethnicityValue);
            if (educationValue>0) profile.setEducation(educationValue);
            if (religionValue>0) profile.setReligion(religionValue);
            // Clearing every language gives 0, which is saved when the profile had languages; a
            // profile that never had any keeps none.
            if (languageValue>0 || profile.getLanguage()!=null) profile.setLanguage(languageValue);

            // Every extra preference that has a checkbox adds its id when checked, or its id
            // shifted left by one when unchecked. For id 4, that adds 4 if checked and 8 if not.
            short xtraPrefer = 0;
            List<CatalogModel> list = catalogListModel.get("extra_preference");

            if (list!=null && list.size()>0){

                for (CatalogModel aPref : list) {
                    // A preference with no matching checkbox id adds nothing to the mask.
                    int chkId = this.getResources().getIdentifier("chk_" + aPref.getCode(), "id", mCurrentActivity.getPackageName());

                    if (chkId > 0) {
                        CheckBox chk2 = findViewById(chkId);
                        if (chk2 != null){
                            xtraPrefer += (chk2.isChecked())?(aPref.getId()):(aPref.getId()<<1);
                            Log.e(TAG, aPref.getId() + " - shift: " + (aPref.getId()<<1));
                        }
                    }
                }
            }

            // This replaces the stored mask, unlike the single-choice fields, which are only
            // written when set.
            profile.setExtraPreference(xtraPrefer);

            if (interestValue!=null)
                profile.setInterests(interestValue);

            // onAPIResponse only acts on replies tagged with this same request constant.
            profile.upload(Const.REQUEST_PROFILE_SAVE_ALL);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result reloads the profile from the session and refreshes the location text. The
        // values already chosen on this screen stay in the fields and are written to the reloaded
        // profile on save.
        if (resultCode == Activity.RESULT_OK ){
            SessionManager session = new SessionManager(mCurrentActivity);
            profile = session.getProfile();
            setUserLocation();
        }
    }

    @Override
    public void onAPIResponse(int type, String data){
        // The reply counts as success only when the data parses as true, and case does not matter.
        // Only then is the profile saved locally, RESULT_OK set and the screen closed.
        if (type == Const.REQUEST_PROFILE_SAVE_ALL && Boolean.parseBoolean(data) && profile!=null) {
            profile.save();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
