/*
 * Keeps the shared MainApplication.IS_APP_IN_FOREGROUND flag in step with the whole process,
 * setting it true when the process starts and false when it stops.
 */
package com.obroria.jelly;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        MainApplication.IS_APP_IN_FOREGROUND = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        MainApplication.IS_APP_IN_FOREGROUND = false;
    }

}
