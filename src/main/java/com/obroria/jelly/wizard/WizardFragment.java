/*
 * Base for wizard steps. setActivity stores the activity before calling setTitle, which reads it,
 * then appends the step and its title to the activity's lists at the same position.
 */
package com.obroria.jelly.wizard;

import com.obroria.jelly.utils.BaseFragment;

public abstract class WizardFragment extends BaseFragment {

    protected String title;

    protected abstract void setTitle();

    protected WizardActivity wizardActivity;
    public WizardFragment setActivity(WizardActivity wizardActivity){
        this.wizardActivity = wizardActivity;
        setTitle();
        this.wizardActivity.wizardStep.add(this);
        this.wizardActivity.stepTitle.add(title);
        return this;
    }

}
