// Stand-in for the Google Maps SDK's Marker (map renderer not available here): a marker added to
// the map, holding what its options gave it. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }
}
