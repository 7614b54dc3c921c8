/*
 * Handles the delete broadcast that each shown notification carries, and drops that sender's
 * stored notification list so the sender's next notification starts a new group instead of adding
 * to the swiped one.
 */
package com.obroria.jelly.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Class in charge of receiving the notification intent to be deleted when the user swipes to delete it.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_DELETE_ACTION = "com.obroria.jelly.NOTIFICATION_DELETE";

    public NotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(NOTIFICATION_DELETE_ACTION)) {
            // If the extra is missing, the id falls back to 0, so the key "0" is removed.
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);

            // The file name and the sender-id key must match what Notification writes.
            SharedPreferences sharedPreferences = context.getSharedPreferences("JellyNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(Integer.toString(notificationId));
            editor.apply();
        }
    }

}
