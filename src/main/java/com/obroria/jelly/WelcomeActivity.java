/*
 * Hosts the online home screen: it places an OnLineFragment in the frame container and sends
 * online-home API responses to it, passing other request codes to the parent. On resume it reports
 * the screen to Firebase Analytics, and onStart and onStop start and stop a service with an intent
 * naming this class.
 */
package com.obroria.jelly;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.obroria.jelly.login.AuthActivity;
import com.obroria.jelly.online.OnLineFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.LockableNestedScrollView;

public class WelcomeActivity extends AuthActivity {
    private LockableNestedScrollView scrollView;
    FirebaseAuth firebaseAuth;
    private OnLineFragment onLineFragment = new OnLineFragment();
    /**
     * Obtained at field initialisation, before onCreate, so it belongs to this activity instance.
     */
    private FragmentManager fm = this.getSupportFragmentManager();
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The fragment gets the activity before the transaction adds it.
        onLineFragment.setActivity(mCurrentActivity);
        // Replace, so a fragment the system restored on recreation is not left under the new one.
        fm.beginTransaction().replace(R.id.frame_container, onLineFragment).commit();
        firebaseAuth = FirebaseAuth.getInstance();

    }

    public void viewProfile(View view) {

    }
    @Override
    public void onAPIResponse(int requestCode, String json) {
        switch (requestCode) {
            case Const.REQUEST_ONLINE_HOME:
                // Only this request code goes to the fragment.
                onLineFragment.onAPIResponse(requestCode, json);
                break;
            default:
                // Every other code keeps the parent's handling.
                super.onAPIResponse(requestCode, json);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentActivity);
        firebaseAnalytics.setCurrentScreen(mCurrentActivity, "screen_welcome",
                this.getClass().getSimpleName());
    }
    private void scheduleJob() {
        // Requires charging and any network, waits at least one second, runs by two seconds at the
        // latest and persists across reboots.
        JobInfo myJobInfo = new JobInfo.Builder( 17, new ComponentName( this, WelcomeActivity.class ) )
                .setRequiresCharging( true )
                .setMinimumLatency( 1000 )
                .setOverrideDeadline( 2000 )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        this.getApplicationContext();
        JobScheduler js = (JobScheduler) this.getSystemService( JOB_SCHEDULER_SERVICE );
        js.schedule(myJobInfo);
    }
    @Override
    protected void onStop() {
        // getClass() names the runtime class, so a subclass stops an intent for itself.
        Intent mIntent = new Intent(this, this.getClass());
        this.stopService(mIntent);
        super.onStop();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart and stopped in onStop, so it spans the visible period.
        Intent mIntent = new Intent(this, this.getClass());
        this.startService(mIntent);
    }
}
