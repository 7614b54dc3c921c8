/*
 * A white layout inflated from the global loading status layout, which Gloading shows or hides
 * through setStatus.
 */
package com.obroria.jelly.utils.loading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.billy.android.loading.Gloading;
import com.obroria.jelly.R;

public class GlobalLoadingStatusView extends ConstraintLayout {
    public GlobalLoadingStatusView(Context context, Runnable retryTask) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, the inflated views become direct children of this layout
        // rather than being returned separately.
        inflater.inflate(R.layout.global_loading_status, this, true);
        this.setBackgroundColor(getResources().getColor(R.color.white)
        );
    }

    public void setStatus(int status) {
        // Hidden only for STATUS_LOAD_SUCCESS, shown for every other status
        boolean visibility = (status != Gloading.STATUS_LOAD_SUCCESS);
        // GONE rather than INVISIBLE, so that after a successful load the view takes no space in
        // its parent's layout.
        this.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

}
