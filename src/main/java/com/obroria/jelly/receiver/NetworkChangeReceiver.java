/*
 * Writes one info log line for each broadcast it receives and does nothing else; the context and
 * intent are never read, so every delivered intent produces the same message.
 */
package com.obroria.jelly.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Esta clase sirve para detectar cambios en la conexión de internet
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private final String TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Log.i(TAG, "Cambio en el estado de la red");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }
}
