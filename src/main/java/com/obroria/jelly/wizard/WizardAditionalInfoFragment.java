/*
 * Collects height, body type and ethnicity for the profile in one wizard step. Creating the view
 * sends a single request for all three catalogs, and onAPIResponse parses the reply into
 * catalogListModel and fills the three dropdowns from it. Each pick writes the chosen entry's id
 * to the shared profile, uploads it under its own request code and sets a flag. Any save reply
 * that arrives once all three flags are set moves the wizard to the next step.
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
import com.obroria.jelly.R;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.utils.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WizardAditionalInfoFragment extends WizardFragment {

        /**
         * Null until the catalog reply is parsed. The dropdown adapters are set only at that
         * point, so the item listeners cannot fire before this is filled.
         */
        private CatalogListModel catalogListModel;
        private AutoCompleteTextView heightDropdown;
        private AutoCompleteTextView bodyTypeDropdown;
        private AutoCompleteTextView ethnicityDropdown;

        @Override
        protected void setTitle() {
            title = "6/8 " + wizardActivity.getString(R.string.additional_info_title);
        }

        /**
         * These are set by the item listeners and never cleared, so any save reply that arrives
         * after all three are true advances the wizard.
         */
        boolean heightSelected = false;
        boolean bodyTypeSelected = false;
        boolean ethnicitySelected = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_wizard_aditional_info, container, false);
            CatalogModel catalogModel = new CatalogModel(wizardActivity);
            // These names are also the keys used in getAdapter and the item listeners, so all of
            // them must stay spelled the same.
            ArrayList<String> catalogs = new ArrayList<>(Arrays.asList("height", "body_type", "ethnicity"));
            // The reply comes back asynchronously to onAPIResponse under REQUEST_CATALOG_MULTIPLE,
            // and that is where the dropdowns get their items.
            catalogModel.get(catalogs, "id", Const.REQUEST_CATALOG_MULTIPLE);
            heightDropdown = view.findViewById(R.id.acHeight);
            bodyTypeDropdown = view.findViewById(R.id.acBodyType);
            ethnicityDropdown = view.findViewById(R.id.acEthnicity);

            heightDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // The adapter's strings are built from this same "height" list, so the clicked
                    // position indexes straight into it to find the entry's id.
                    wizardActivity.getProfile().setHeight(catalogListModel.get("height").get(position).getId());
                    // Each field is saved under its own request code, so onAPIResponse can tell
                    // which save has finished.
                    wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_HEIGHT);
                    heightSelected = true;
                }
            });

            bodyTypeDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    wizardActivity.getProfile().setBodyType(catalogListModel.get("body_type").get(position).getId());
                    wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_BODY_TYPE);
                    bodyTypeSelected = true;
                }
            });

            ethnicityDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    wizardActivity.getProfile().setEthnicity(catalogListModel.get("ethnicity").get(position).getId());
                    wizardActivity.getProfile().upload(Const.REQUEST_PROFILE_SAVE_ETHNICITY);
                    ethnicitySelected = true;
                }
            });

            return view;
        }

        @Override
        public void onAPIResponse(int apiId, String jsonResponse) {
            try {
                switch (apiId){
                    case Const.REQUEST_CATALOG_MULTIPLE:
                        ObjectMapper mapper = new ObjectMapper();
                        // If the JSON is malformed, Jackson throws an IOException that is caught
                        // below. The dropdowns then keep no adapter and stay empty.
                        catalogListModel = mapper.readValue(jsonResponse, CatalogListModel.class);
                        catalogListModel.setActivity(wizardActivity);
                        heightDropdown.setAdapter(getAdapter("height"));
                        bodyTypeDropdown.setAdapter(getAdapter("body_type"));
                        ethnicityDropdown.setAdapter(getAdapter("ethnicity"));
                        break;
                    case Const.REQUEST_PROFILE_SAVE_HEIGHT:
                    case Const.REQUEST_PROFILE_SAVE_BODY_TYPE:
                    case Const.REQUEST_PROFILE_SAVE_ETHNICITY:
                        // Every save reply checks all three flags. For example, after height and
                        // body type are picked, their replies do nothing; the reply to the
                        // ethnicity pick then finds all three flags true and calls nextStep.
                        if (heightSelected && bodyTypeSelected && ethnicitySelected){
                            wizardActivity.nextStep();
                        }
                        break;
                }
            } catch (IOException ex) {
                // A parse failure is only logged. The step stays where it is.
                Log.e(TAG, "Error while converting response");
            }
        }

        /**
         * Turns the named catalog into display strings for a dropdown. It relies on
         * catalogListModel already being parsed and needs getContext, so it only works while the
         * fragment is attached.
         */
        private ArrayAdapter<String> getAdapter(String catalogName){
            String[] dropdownItems = catalogListModel.toArray(catalogListModel.get(catalogName));
            return new ArrayAdapter<>(getContext(),
                    R.layout.dropdown_menu_popup_item,
                    dropdownItems);
        }
    }
