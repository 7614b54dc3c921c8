/*
 * Dialog that shows a list of labels as checkboxes or as radio buttons and, on OK, hands the
 * choices to a DialogListInterface. newInstance stores labels, starting states and title in the
 * fragment arguments, so a fragment recreated by the system has them too; the host activity is then
 * the listener.
 * Cancel, back or a tap outside closes the dialog without calling the listener.
 */
package com.obroria.jelly.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obroria.jelly.R;
import com.obroria.jelly.utils.interfaces.DialogListInterface;

import java.util.Arrays;
import java.util.List;

public class DialogList extends DialogFragment {
    private DialogListInterface activity;
    private String[] valuesName;
    private boolean[] valuesStatus;
    private String dialogTitle;
    private boolean isRadio = false;
    /**
     * Radio mode always opens with the first row selected, since newInstance never sets this.
     */
    private int checkedItem = 0;

    public static DialogList newInstance(DialogListInterface activity, String title,
                                         String[] valuesName, boolean[] valuesStatus) {
        DialogList frag = new DialogList();
        Bundle args = new Bundle();
        args.putStringArray("valuesName", valuesName);
        args.putBooleanArray("valuesStatus", valuesStatus);
        args.putString("dialogTitle", title);
        frag.setArguments(args);
        frag.activity = activity;
        return frag;
    }

    public static DialogList newInstance(DialogListInterface activity, String title,
                                         String[] valuesName, boolean[] valuesStatus, boolean isRadio) {
        DialogList frag = new DialogList();
        Bundle args = new Bundle();
        args.putStringArray("valuesName", valuesName);
        args.putBooleanArray("valuesStatus", valuesStatus);
        args.putString("dialogTitle", title);
        args.putBoolean("isRadio", isRadio);
        frag.setArguments(args);
        frag.activity = activity;
        return frag;
    }


    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        valuesName = getArguments().getStringArray("valuesName");
        valuesStatus = getArguments().getBooleanArray("valuesStatus");
        dialogTitle = getArguments().getString("dialogTitle");
        isRadio = getArguments().getBoolean("isRadio");
        if (activity == null) {
            activity = (DialogListInterface) getActivity();
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.AlertDialogTheme);

        // Set up the input
        boolean[] checkedValues = valuesStatus;
        List<String> checkedItems = Arrays.asList(valuesName);
        if(!isRadio) {
            builder.setMultiChoiceItems(valuesName, checkedValues, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checkedValues[which] = isChecked;
                }
            });
        } else {
            // checkedItem marks the starting radio row and is then overwritten by each tap;
            // tapping the third row makes it 2.
            builder.setSingleChoiceItems(valuesName, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkedItem = which;
                }
            });
        }

        builder.setCancelable(true);
        builder.setTitle(dialogTitle);

        // Set up the buttons
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values go out in either mode: with checkboxes checkedItem keeps its
                // starting value, and with radios checkedValues keeps the untouched starting
                // states.
                activity.saveSelectedOptions(checkedValues, checkedItem);
            }
        });

        return builder.create();
    }
}
