/*
 * Handles Firebase Cloud Messaging callbacks: a new token is handed to SessionManager for
 * registration, and each incoming message is routed by the "type" field of its data map. Match
 * messages always become a simple notification. Other messages depend on the shared static
 * MainApplication.IS_APP_IN_FOREGROUND flag: in the background the receipt is reported through API
 * and a notification is shown, and in the foreground the payload is rebroadcast in-process for the
 * visible activity to handle.
 */
package com.obroria.jelly.utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.services.API;

public class FirebaseInstanceId extends FirebaseMessagingService  {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // A fresh token replaces the old one, so it is registered every time Firebase rotates it.
    SessionManager manager = new SessionManager(getApplicationContext());
    manager.registerNotificationToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    // Only the data payload is read; every field below comes from this same map.
    String type = remoteMessage.getData().get("type");

    // Match messages skip the foreground check, so they produce a notification even while the app
    // is open; the final false is the only flag that differs from the notification call below.
    if(type.equals("match")) {
      Notification notification = new Notification(getApplicationContext());
      notification.showSimpleNotification(Integer.parseInt(remoteMessage.getData().get("senderId").toString()), remoteMessage.getData().get("type"), remoteMessage.getData().get("title"),remoteMessage.getData().get("text"),remoteMessage.getData().get("icon"),remoteMessage.getData().get("image"), false );

    } else {
      if(! MainApplication.IS_APP_IN_FOREGROUND) {
        API api = new API();
        // receiverId and senderId are parsed as integers here, so the payload must carry them as
        // numeric strings.
        api.updateReceivingDate(getApplicationContext(), Integer.valueOf(remoteMessage.getData().get("receiverId")), Integer.valueOf(remoteMessage.getData().get("senderId")));

        Notification notification = new Notification(getApplicationContext());
        notification.show(Integer.parseInt(remoteMessage.getData().get("senderId").toString()), remoteMessage.getData().get("type"), remoteMessage.getData().get("title"), remoteMessage.getData().get("text"), remoteMessage.getData().get("icon"), remoteMessage.getData().get("image"), true);
      } else {
        // Receivers must register with LocalBroadcastManager for this exact action string.
        // RECEIVER_ID is put as a String and SENDER_ID as an int, so they must be read with the
        // matching getters.
        Intent intent = new Intent("com.obroria.jelly.CURRENT_ACTIVITY_ACTION");
        intent.putExtra("RECEIVER_ID",  remoteMessage.getData().get("receiverId"));
        intent.putExtra("SENDER_ID",   Integer.parseInt(remoteMessage.getData().get("senderId")));
        intent.putExtra("TYPE",   remoteMessage.getData().get("type"));
        intent.putExtra("TITLE", remoteMessage.getData().get("title"));
        intent.putExtra("TEXT", remoteMessage.getData().get("text"));
        intent.putExtra("ICON", remoteMessage.getData().get("icon"));
        intent.putExtra("IMAGE", remoteMessage.getData().get("image"));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
      }
    }

  }
}
