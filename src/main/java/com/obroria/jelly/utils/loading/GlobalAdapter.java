/*
 * Supplies Gloading with the status view for a holder. It reuses the convert view when it already
 * is a GlobalLoadingStatusView, and otherwise builds one from the holder's context and retry task.
 * It then applies the requested status.
 */
package com.obroria.jelly.utils.loading;

import android.view.View;

import com.billy.android.loading.Gloading;

public class GlobalAdapter implements Gloading.Adapter {

    @Override
    public View getView(Gloading.Holder holder, View convertView, int status) {
        GlobalLoadingStatusView loadingView = (convertView != null && convertView instanceof GlobalLoadingStatusView)
                ? (GlobalLoadingStatusView) convertView
                : null;
        if (loadingView == null) loadingView = new GlobalLoadingStatusView(
                holder.getContext(),
                holder.getRetryTask()
        );
        loadingView.setStatus(status);
        return loadingView;
    }
}
