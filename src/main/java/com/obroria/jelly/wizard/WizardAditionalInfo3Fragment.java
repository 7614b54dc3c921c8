/*
 * Eighth and last titled page. Tapping the interests field opens the activity's list dialog for
 * that view's tag. For the "interest" catalog, the activity's saveSelectedOptions writes the
 * chosen names into R.id.interest.
 */
package com.obroria.jelly.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.obroria.jelly.R;

public class WizardAditionalInfo3Fragment extends WizardFragment {

    private TextInputEditText interests;

    protected void setTitle() {
        title = "8/8 " + wizardActivity.getString(R.string.additional_info_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wizard_aditional_info3, container, false);
        interests = view.findViewById(R.id.interest);
        interests.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                wizardActivity.showDialogList(v);
            }
        });

        return view;
    }

    /**
     * Left empty, so interest save responses forwarded by the activity never advance the wizard
     * from this page.
     */
    public void onAPIResponse(int service, String response) { }
}
