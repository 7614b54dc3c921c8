// Stand-in for the Google Maps SDK's CameraPosition (map renderer not available here): the point
// the camera is centred on, and its zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
