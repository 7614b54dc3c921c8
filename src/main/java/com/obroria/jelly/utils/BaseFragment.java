/*
 * Base fragment that holds its host BaseActivity, which must be supplied through setActivity. Its
 * default API-response handler throws unless a subclass overrides it.
 */
package com.obroria.jelly.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    protected BaseActivity mCurrentActivity;

    public void setActivity(BaseActivity context) {
        mCurrentActivity = context;
    }

    public void onAPIResponse(int requestId, String jsonObject) {
        Log.e(TAG, "Must override onAPIResponse in the fragment " + TAG);
        throw new UnsupportedOperationException();
    }
}
