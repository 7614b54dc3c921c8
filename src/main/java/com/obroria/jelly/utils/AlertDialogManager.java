/*
 * Builds a platform alert dialog with the given title and message and a single OK button, and
 * shows it at once.
 */
package com.obroria.jelly.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message); // Setting Message
        // The OK listener does nothing, so pressing the button only dismisses the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertDialog.show();  // Showing Alert Message
    }

}
