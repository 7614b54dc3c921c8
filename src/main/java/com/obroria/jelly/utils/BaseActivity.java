/*
 * Base activity for the app's screens. It keeps a reference to itself for building dialogs and
 * supplies default handlers for API responses and errors. It also turns string resource ids into
 * either a dialog or a toast. Between onResume and onPause it registers a CurrentActivityReceiver
 * with the local broadcast manager, so only the activity in the foreground gets those broadcasts.
 */
package com.obroria.jelly.utils;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obroria.jelly.CurrentActivityReceiver;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ErrorModel;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set from the runtime class of each instance, so log lines carry the subclass name rather
     * than BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();
    public BaseActivity mCurrentActivity;

    private BroadcastReceiver currentActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points at this same instance; showMessage builds its dialogs from it, so it must be set
        // before any dialog is shown.
        mCurrentActivity = this;


    }

    /**
     * Subclasses that make API requests must override this; the default logs and throws
     * UnsupportedOperationException, so an unhandled response crashes instead of passing silently.
     */
    public void onAPIResponse(int requestId, String jsonObject) {
        Log.e(TAG, "Must override onAPIResponse in the current activity");
        throw new UnsupportedOperationException();
    }

    /**
     * The default shows the same generic long toast whatever the requestId or error.
     */
    public void onAPIError(int requestId, ErrorModel error) {
        Toast.makeText(this, R.string.error_general_try_again, Toast.LENGTH_LONG).show();
    }

    /**
     * A title of 0 makes the full overload choose a toast instead of a dialog.
     */
    public void showMessage(int messageId) {
        showMessage(0, messageId);
    }

    public void showMessage(int titleId, int messageId) {
        showMessage(titleId, messageId, true, null);
    }


    /**
     * A positive titleId gives a Material dialog whose OK button calls mListener. A titleId of 0
     * or less falls back to a long toast, and cancellable and mListener are then ignored. A
     * messageId of 0 or less throws.
     */
    public void showMessage(int titleId, int messageId,
                            boolean cancellable, DialogInterface.OnClickListener mListener) {
        if (messageId <= 0) {
            Log.e(TAG, "Undefined error message and title, define an error in strings.xml or override onAPIError in the current activity.");
            throw new UnsupportedOperationException();
        } else {
            if(titleId > 0)
                new MaterialAlertDialogBuilder(mCurrentActivity)
                        .setTitle(titleId)
                        .setMessage(getString(messageId))
                        .setCancelable(cancellable)
                        .setPositiveButton(R.string.ok, mListener)
                        .show();
            else
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume because onPause drops the old one; registering
        // here and unregistering in onPause keeps the two calls balanced.
        currentActivityReceiver = new CurrentActivityReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(currentActivityReceiver, CurrentActivityReceiver.CURRENT_ACTIVITY_RECEIVER_FILTER);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(currentActivityReceiver);
        currentActivityReceiver = null;
        super.onPause();
    }
}
