/*
 * Runs the profile setup wizard. It walks a list of WizardFragment pages in order, puts each
 * page's title in the toolbar, and opens TabActivity once the list is used up. The View handlers
 * set one field on the cached ProfileModel and upload it with a request code; onAPIResponse then
 * saves the profile and advances, or hands the response to the current page. List fields
 * (language, interests) fetch a catalog and open a DialogList pre-checked from the profile's bit
 * flags. The user's choice comes back through saveSelectedOptions, which sums the chosen option
 * ids and uploads them.
 */
package com.obroria.jelly.wizard;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.Interest;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.CalendarInterface;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.DatePickerFragment;
import com.obroria.jelly.utils.DialogList;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.interfaces.DialogListInterface;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WizardActivity extends BaseActivity implements CalendarInterface, DialogListInterface {
    /**
     * On a RESULT_OK reply to this request code, the cached profile is dropped and the wizard
     * advances.
     */
    private static final int REQUEST_CODE_MAPS = 1000;

    private Toolbar toolbar;
    private WizardPhotoFragment wizardPhoto;
    /**
     * The page on screen; it receives forwarded activity results and every API response that the
     * switch below does not consume.
     */
    private WizardFragment currentFragment;
    /**
     * Pages in display order. currentStep indexes this list and stepTitle together, so stepTitle
     * needs an entry for every page.
     */
    protected List<WizardFragment> wizardStep = new ArrayList<WizardFragment>();
    protected List<String> stepTitle = new ArrayList<String>();
    /**
     * Starts at -1 so that the first nextStep call shows index 0.
     */
    private int currentStep = -1;
    private ProfileModel profile;
    private SessionManager session;
    private LocationManager mLocationManager;
    /**
     * Running sum of the values of the extra-preference buttons hidden so far; it is uploaded when
     * the fourth button is hidden.
     */
    private short extraPreferenceValue = 0;
    private int countExtraPreference = 0;
    /**
     * Options of the last fetched catalog. The dialog's checked array is indexed in the same
     * order, so position i of that array refers to entry i of this list.
     */
    private List<CatalogModel> currentCatalog;
    /**
     * Tag of the view that opened the dialog. It names the catalog, the result EditText id, the
     * title string and the profile field to read.
     */
    private String catalogType;
    private String dialogTitle;
    private EditText txtDialogResult;
    private int stepInWizard = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that vector drawables nested inside other drawable
        // resources can load on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Resume point; onCreate calls nextStep stepInWizard + 1 times, so 0 opens the first step
        // and 2 opens the third. A recreated wizard resumes at the step it was showing.
        stepInWizard = savedInstanceState != null ? savedInstanceState.getInt("CURRENT_STEP") : intent.getIntExtra("wizard_step", 0);
        setContentView(R.layout.activity_wizard);

        this.toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Kept in a field because openCamera forwards to this fragment directly.
        wizardPhoto = (WizardPhotoFragment) new WizardPhotoFragment().setActivity(this);
        session = new SessionManager(mCurrentActivity);
        new WizardGenderFragment().setActivity(this);
        new WizardBirthdateFragment().setActivity(this);
        new WizardInterestedInFragment().setActivity(this);
        new WizardLookingForFragment().setActivity(this);

        // The four additional step fragments are only constructed for a new profile.
        if(session.isNewProfile()) {
            new WizardExtraPreferenceFragment().setActivity(this);
            new WizardAditionalInfoFragment().setActivity(this);
            new WizardAditionalInfo2Fragment().setActivity(this);
            new WizardAditionalInfo3Fragment().setActivity(this);
        }

        // Each nextStep call commits its own back-stack transaction, so resuming at step 2 replays
        // three transactions in a row.
        for (int i = 0; i <= stepInWizard; i++)
            nextStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentStep already equals the shown index, so when onCreate replays index + 1 nextStep
        // calls it lands on the same page.
        outState.putInt("CURRENT_STEP", currentStep);
    }

    protected void nextStep() {
        // Called only to load the profile from the session if it is not cached yet; the result is
        // ignored here.
        getProfile();
        ++currentStep;
        // Once the index passes the last page, the wizard ends instead of showing another page.
        if(currentStep < wizardStep.size()) {
            // A null title leaves the previous toolbar title in place.
            if (stepTitle.get(currentStep) != null) {
                toolbar.setTitle(stepTitle.get(currentStep));
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = wizardStep.get(currentStep);
            transaction.replace(R.id.contentWizardFragment, currentFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            // The commit is allowed after the state has been saved, because this runs from API
            // callbacks. The cost is that the transaction is lost if the activity is then
            // recreated.
            transaction.commitAllowingStateLoss();
        } else {
            finishWizard();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key does nothing, so the back-stack entries added by nextStep are never popped
        // by it.
        return;
    }

    public void skip(View view) {
        // The view's tag names the step recorded as skipped; the wizard advances without any
        // upload.
        session.setSkippedStep(view.getTag().toString());
        nextStep();
    }

    public void go(View view) {
        // Reads the bio from the current layout. The wizard advances only when the
        // REQUEST_PROFILE_SAVE_BIO response arrives.
        EditText txtBio = findViewById(R.id.txtBio);
        getProfile().setBio(txtBio.getText().toString());
        getProfile().upload(Const.REQUEST_PROFILE_SAVE_BIO);
    }

    private void finishWizard() {
        // Finishing removes the wizard, so pressing back in TabActivity cannot return here.
        Intent intent = new Intent(mCurrentActivity, TabActivity.class);
        mCurrentActivity.startActivity(intent);
        mCurrentActivity.finish();
    }

    protected ProfileModel getProfile() {
        // Lazy cache: setting profile to null forces the next call to reload it from the session.
        if(this.profile == null)
            this.profile = session.getProfile();
        return this.profile;
    }

    public void openCamera(View view) {
        wizardPhoto.dispatchTakePictureIntent();
    }

    public void openGallery(View view) {
        // The chooser result comes back into onActivityResult, which forwards it to the current
        // page.
        Intent galleryIntent = CropImage.getPickImageChooserIntent(this, mCurrentActivity.getString(R.string.pick_image_intent_chooser_title), false, false);
        startActivityForResult(galleryIntent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public void genderSelected(View view) {
        // The tag must be a numeric string; any other text makes parseShort throw a
        // NumberFormatException.
        getProfile().setGender(Short.parseShort(view.getTag().toString()));
        getProfile().upload(Const.REQUEST_PROFILE_SAVE_GENDER);
    }

    public void showCalendar(View view) {
        DialogFragment newFragment = new DatePickerFragment();
        ((DatePickerFragment) newFragment).setActivity(this);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void saveCalendarDate(int year, int month, int day) {
        Calendar auxCal = Calendar.getInstance();
        // Only year, month and day are replaced, so the hour and minute stay those of the current
        // moment.
        auxCal.set(year, month, day);
        // A date that arrives while a different page is showing is dropped.
        if(currentFragment != null && currentFragment.isAdded() && currentFragment instanceof WizardBirthdateFragment) {
            ((WizardBirthdateFragment)currentFragment).saveCalendarDate(auxCal);
        }
    }

    public void interestedInSelected(View view) {
        getProfile().setInterestedIn(Integer.parseInt(view.getTag().toString()));
        getProfile().upload(Const.REQUEST_PROFILE_SAVE_INTERESTED_IN);
    }

    public void lookingForSelected(View view) {
        getProfile().setLookingFor(Integer.parseInt(view.getTag().toString()));
        getProfile().upload(Const.REQUEST_PROFILE_SAVE_LOOKING_FOR);
    }

    public void extraPreferenceSelected(View view) {
        // The tag holds "value,buttonIdName". For example, "4,fabA" hides the view with id fabA
        // and adds 4; tags carrying 1, 2, 4 and 8 total 15 by the fourth tap.
        String[] groups = view.getTag().toString().split(",");
        if (groups.length == 2) {
            FloatingActionButton preferenceButton= (FloatingActionButton) findViewById(getResources().getIdentifier(groups[1],"id",mCurrentActivity.getPackageName()));
            // Only a still-visible button counts, and hiding it keeps a second tap from adding the
            // same value twice.
            if (preferenceButton.getVisibility() == View.VISIBLE) {
                preferenceButton.setVisibility(View.GONE);
                extraPreferenceValue += Integer.parseInt(groups[0]);
                countExtraPreference++;
                // The upload fires exactly when the fourth accepted tap arrives.
                if (countExtraPreference == 4) {
                    getProfile().setExtraPreference(extraPreferenceValue);
                    getProfile().upload(Const.REQUEST_PROFILE_SAVE_EXTRA_PREFERENCE);
                }
            }
        }
    }

    public void showDialogList(View view) {
        // One tag drives three resource lookups. For example, "language" gives the EditText
        // R.id.language, the title R.string.language and the catalog named "language".
        catalogType = view.getTag().toString();
        txtDialogResult = findViewById(getResources().getIdentifier(catalogType,"id", getPackageName()));
        dialogTitle = getString(getResources().getIdentifier(catalogType,"string", getPackageName()));
        // The dialog opens later, when the REQUEST_CATALOG response reaches onAPIResponse.
        new CatalogModel(mCurrentActivity).get(catalogType, Const.REQUEST_CATALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the current page first, including image chooser results.
        if(currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_MAPS && resultCode == RESULT_OK) {
            // Dropping the cache makes the getProfile call inside nextStep reload the profile from
            // the session.
            profile = null;
            nextStep();
        }
    }

    @Override
    public void onAPIResponse(int service, String response) {
        // The fetched profile replaces the cache and the wizard advances. A parse failure is only
        // logged, which leaves the wizard on the same page.
        if (service == Const.REQUEST_PROFILE_GET) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                ProfileModel profile = mapper.readValue(response, ProfileModel.class);
                profile.setActivity(mCurrentActivity);
                this.profile = profile;
                this.profile.save();
                nextStep();
            } catch(JsonProcessingException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return;
        }
        try {
            switch (service) {
                case Const.REQUEST_PROFILE_SET_DEFAULT_IMAGE:
                    // Fetches the profile again; the response takes the REQUEST_PROFILE_GET branch
                    // above, which advances the wizard.
                    profile.get(Const.REQUEST_PROFILE_GET);
                    return;
                case Const.REQUEST_PROFILE_SAVE_GENDER:
                case Const.REQUEST_PROFILE_SAVE_INTERESTED_IN:
                case Const.REQUEST_PROFILE_SAVE_LOOKING_FOR:
                case Const.REQUEST_PROFILE_SAVE_EXTRA_PREFERENCE:
                case Const.REQUEST_PROFILE_SAVE_BIO:
                    // These single-choice pages advance as soon as the upload is acknowledged.
                    profile.save();
                    nextStep();
                    break;
                case Const.REQUEST_CATALOG:
                    ObjectMapper mapper = new ObjectMapper();
                    CatalogListModel catalogList = mapper.readValue(response, CatalogListModel.class);
                    catalogList.setActivity(this);
                    List<CatalogModel> options = catalogList.get(catalogType);
                    currentCatalog = options;
                    String[] catalogsName = catalogList.toArray(options);
                    // Flags in the same order as catalogsName and currentCatalog, which is what
                    // the dialog expects.
                    boolean[] catalogsValue = new boolean[catalogsName.length];
                    for(int i = 0; i < catalogsName.length; i++){
                        // For interests, the option's group is looked up and its id is tested as a
                        // bit. Example: group 2 with value 5 checks option id 4 (5 & 4 = 4) and
                        // leaves id 2 unchecked (5 & 2 = 0). With no matching group the flag stays
                        // false.
                        if (catalogType.equals("interest")) {
                            for (Interest item: profile.getInterests()) {
                                catalogsValue[i] = false;
                                if (item.getGroupId() == currentCatalog.get(i).getGroup_id()) {
                                    catalogsValue[i] = (item.getValue() & currentCatalog.get(i).getId()) > 0;
                                    break;
                                }
                            }
                        } else {
                            // Other types test the option id against the profile field named by
                            // catalogType. For example, a value of 6 checks ids 2 and 4.
                            catalogsValue[i] = (profile.get(catalogType) & currentCatalog.get(i).getId()) > 0;
                        }
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    DialogList dialogList = DialogList.newInstance(this,dialogTitle,catalogsName,catalogsValue);
                    dialogList.show(fm,"fragment_edit_name");
                    break;
                case Const.REQUEST_PROFILE_SAVE_HEIGHT:
                case Const.REQUEST_PROFILE_SAVE_BODY_TYPE:
                case Const.REQUEST_PROFILE_SAVE_ETHNICITY:
                case Const.REQUEST_PROFILE_SAVE_EDUCATION:
                case Const.REQUEST_PROFILE_SAVE_RELIGION:
                case Const.REQUEST_PROFILE_SAVE_LANGUAGE:
                case Const.REQUEST_PROFILE_SAVE_INTERESTS:
                    // There is no break here: after saving, these fall through to default, so the
                    // current page decides whether to advance.
                    profile.save();
                default:
                    // Also handles responses such as REQUEST_CATALOG_MULTIPLE, which only the
                    // current page processes.
                    currentFragment.onAPIResponse(service, response);
                    break;
            }
        } catch (IOException e) {
            // Jackson's JsonProcessingException extends IOException, so parse errors also land
            // here.
            Log.e(TAG, "Error while converting response");
        }
    }

    @Override
    public void saveSelectedOptions(boolean[] checked, int checkedItem) {
        String options="";
        int optionValue = 0;
        List<Interest> interestlist = new ArrayList<Interest>();
        if (catalogType.equals("interest")) {
            // Slots are indexed by group_id - 1, so option group ids must lie between 1 and 4.
            Interest[] interests = {
                new Interest(1),
                new Interest(2),
                new Interest(3),
                new Interest(4)
            };
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    options += currentCatalog.get(i).getName() + ", ";
                    // Adds the option id to its group's value. For example, checking ids 1 and 4
                    // in group 2 leaves slot 1 with value 5.
                    interests[currentCatalog.get(i).getGroup_id()-1].setValue(interests[currentCatalog.get(i).getGroup_id()-1].getValue() + currentCatalog.get(i).getId());
                }
            }
            // Groups with no checked option are not sent.
            for(Interest it:interests)
                if(it.getValue() > 0)
                    interestlist.add(it);

            EditText txtInterest = findViewById(R.id.interest);
            // Drops the trailing ", ", so "Music, Art, " becomes "Music, Art".
            if (!options.isEmpty())
                txtInterest.setText(options.substring(0, options.length() -2));
            else
                txtInterest.setText("");
        } else {
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    options += currentCatalog.get(i).getName() + ", ";
                    // When each id is a distinct power of two, this sum equals a bitwise OR. For
                    // example, ids 2 and 8 give 10, which the pre-check test above reads back.
                    optionValue += currentCatalog.get(i).getId();
                }
                Log.i(TAG, currentCatalog.get(i).getId() + ": " +  currentCatalog.get(i).getName() +" - "+ checked[i]);
            }
            if (!options.isEmpty())
                txtDialogResult.setText(options.substring(0, options.length() -2));
            else
                txtDialogResult.setText("");

        }

        int serviceValue = 0;
        // Any other catalog type leaves serviceValue at 0 and sets no profile field before the
        // upload.
        switch (catalogType) {
            case "language":
                serviceValue = Const.REQUEST_PROFILE_SAVE_LANGUAGE;
                getProfile().setLanguage(optionValue);
                break;
            case "interest":
                serviceValue = Const.REQUEST_PROFILE_SAVE_INTERESTS;
                getProfile().setInterests(interestlist);
                break;
        }
        // The response lands in onAPIResponse, which saves the profile and forwards the response
        // to the current page.
        getProfile().upload(serviceValue);
    }
}
