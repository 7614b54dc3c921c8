/*
 * Seventh of eight titled pages. It requests the education and religion catalogs in one call,
 * fills two dropdowns from them, and sends language taps to the activity's list dialog. Each
 * dropdown pick sets an id on the shared profile and uploads it. After any of the three save
 * responses, which the activity forwards here, the wizard advances only when education, religion
 * and language are all above zero.
 */
package com.obroria.jelly.wizard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputEditText;
import com.obroria.jelly.R;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WizardAditionalInfo2Fragment extends WizardFragment {

    private AutoCompleteTextView educationDropdown;
    private AutoCompleteTextView religionDropdown;
    /**
     * Null until the REQUEST_CATALOG_MULTIPLE response arrives; item clicks index into it by list
     * position.
     */
    private CatalogListModel catalogListModel;
    private TextInputEditText language;

    protected void setTitle() {
        title = "7/8 " + wizardActivity.getString(R.string.additional_info_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wizard_aditional_info2, container, false);

        // The response does not come back here directly: the activity's default branch forwards it
        // to onAPIResponse below.
        new CatalogModel(wizardActivity).get(new ArrayList(Arrays.asList("education", "religion")), "id", Const.REQUEST_CATALOG_MULTIPLE);
        educationDropdown = (AutoCompleteTextView) view.findViewById(R.id.acEducation);
        language = (TextInputEditText) view.findViewById(R.id.language);
        religionDropdown = (AutoCompleteTextView) view.findViewById(R.id.acReligion);

        educationDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter lists the same catalog in the same order, so the clicked position
                // picks the matching entry.
                wizardActivity.getProfile().setEducation(catalogListModel.get("education").get(position).getId());
                wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_EDUCATION);
            }
        });

        language.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tapped view's tag names the catalog, its title and the field the activity
                // fills.
                wizardActivity.showDialogList(v);
            }
        });

        religionDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wizardActivity.getProfile().setReligion(catalogListModel.get("religion").get(position).getId());
                wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_RELIGION);
            }
        });

        return view;
    }

    public void onAPIResponse(int service, String response) {
        try {
            switch(service) {
                case Const.REQUEST_CATALOG_MULTIPLE:
                    ObjectMapper mapper = new ObjectMapper();
                    catalogListModel = mapper.readValue(response, CatalogListModel.class);
                    catalogListModel.setActivity(wizardActivity);

                    educationDropdown.setAdapter(getAdapter("education"));
                    religionDropdown.setAdapter(getAdapter("religion"));

                    break;
                case Const.REQUEST_PROFILE_SAVE_LANGUAGE:
                case Const.REQUEST_PROFILE_SAVE_RELIGION:
                case Const.REQUEST_PROFILE_SAVE_EDUCATION:
                    ProfileModel profile = wizardActivity.getProfile();
                    // Fields are boxed and may be null. For example, education 3 with religion 0
                    // keeps this page until a religion is chosen.
                    if(profile.getEducation() != null && profile.getEducation() > 0 &&
                            profile.getReligion() != null && profile.getReligion() > 0 &&
                            profile.getLanguage() != null && profile.getLanguage() > 0) {
                        wizardActivity.nextStep();
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while converting response");
        }
    }

    private ArrayAdapter<String> getAdapter(String type) {
        // Names keep catalog order, so an adapter position maps straight back to
        // catalogListModel.get(type).
        String[] items = catalogListModel.toArray(catalogListModel.get(type));
        return new ArrayAdapter<String>(getContext(), R.layout.dropdown_menu_popup_item, items);
    }
}
