/*
 * Wizard step 5 of 8 that only inflates its layout. It sends no requests, so its onAPIResponse has
 * nothing to handle.
 */
package com.obroria.jelly.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.jelly.R;

public class WizardExtraPreferenceFragment extends WizardFragment {

    @Override
    protected void setTitle() {
        title = "5/8 " + wizardActivity.getString(R.string.extra_preference_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_extra_preference, container, false);
    }

    @Override
    public void onAPIResponse(int apiId, String jsonResponse) {}
}
