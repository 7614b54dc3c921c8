/*
 * Wizard step 1 of 8 that only inflates the gender layout. It makes no API calls, so its
 * onAPIResponse is empty.
 */
package com.obroria.jelly.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.jelly.R;

public class WizardGenderFragment extends WizardFragment {

    @Override
    protected void setTitle() {
        title = "1/8 " + wizardActivity.getString(R.string.gender_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_gender, container, false);
    }

    @Override
    public void onAPIResponse(int apiId, String jsonResponse) {}
}
