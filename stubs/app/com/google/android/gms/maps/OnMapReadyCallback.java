// Stand-in for the Google Maps SDK's OnMapReadyCallback (map renderer not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
