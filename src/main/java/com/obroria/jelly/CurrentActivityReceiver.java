/*
 * Receives the current-activity broadcast inside a running activity and turns its extras (sender
 * id, type, title, text, icon, image) into a shown notification through Notification. The receiver
 * is bound to the activity passed at construction. When that activity is a ConversationActivity,
 * messages from the friend already on screen are skipped; in every other case the notification is
 * shown.
 */
package com.obroria.jelly;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.utils.Notification;

public class CurrentActivityReceiver extends BroadcastReceiver {

    public static final String CURRENT_ACTIVITY_ACTION = "com.obroria.jelly.CURRENT_ACTIVITY_ACTION";
    /**
     * Registering with this filter matches only intents whose action is CURRENT_ACTIVITY_ACTION.
     */
    public static final IntentFilter CURRENT_ACTIVITY_RECEIVER_FILTER = new IntentFilter(CURRENT_ACTIVITY_ACTION);
    private static final String TAG = CurrentActivityReceiver.class.getSimpleName();

    private Activity receivingActivity = null;

    public CurrentActivityReceiver(Activity activity) {
        receivingActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive=> " + receivingActivity.getClass().getSimpleName());

        if (receivingActivity instanceof ConversationActivity) {
            ConversationActivity currentActivity = ((ConversationActivity) receivingActivity);
            // A null friendId becomes 0, the same default used for a missing SENDER_ID, so such a
            // broadcast is suppressed too.
            int receivedFriendId = currentActivity.friendId != null ? currentActivity.friendId : 0;
            // Example: while viewing friend 7, a message from sender 7 shows nothing, while one
            // from sender 9 is notified.
            if (intent.getIntExtra("SENDER_ID", 0) != receivedFriendId) {
                Notification notify = new Notification(receivingActivity);
                notify.show(intent.getIntExtra("SENDER_ID", 0),
                        intent.getStringExtra("TYPE"),
                        intent.getStringExtra("TITLE"),
                        intent.getStringExtra("TEXT"),
                        intent.getStringExtra("ICON"),
                        intent.getStringExtra("IMAGE"),
                        true);
            }
        } else {
            Notification notify = new Notification(receivingActivity);
            notify.show(intent.getIntExtra("SENDER_ID", 0),
                    intent.getStringExtra("TYPE"),
                    intent.getStringExtra("TITLE"),
                    intent.getStringExtra("TEXT"),
                    intent.getStringExtra("ICON"),
                    intent.getStringExtra("IMAGE"),
                    true);
        }
    }
}
