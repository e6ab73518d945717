package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (Google's map service can't run here):
 * SupportMapFragment hands its GoogleMap here once the map view exists.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
