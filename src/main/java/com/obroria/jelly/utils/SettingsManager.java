/*
 * Asks the user, in a yes/no dialog, whether to open this app's system details settings screen.
 * The screen is opened through the activity given to the constructor, and a "no" shows a toast
 * that permission was not granted. The package name is read once, when the object is built.
 */
package com.obroria.jelly.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obroria.jelly.R;

public class SettingsManager {
    private Activity activity;
    private String packageName;

    public SettingsManager(Activity activity) {
        this.activity = activity;
        this.packageName = activity.getPackageName();
    }

    private void openSettings(int code) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page rather than the general settings
        // list.
        intent.setData(Uri.parse("package:" + packageName));
        // The code given to showDialog comes back in this activity's onActivityResult, so the
        // caller can tell which prompt returned.
        activity.startActivityForResult(intent, code);
    }

    public void showDialog(int code, int title, int message) {
        // Because the dialog cannot be cancelled, it closes only through one of the two buttons.
        new MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings(code);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
