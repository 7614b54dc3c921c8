// Stand-in for Play services' LocationCallback (Google Play services not available here): told of
// each batch of fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
