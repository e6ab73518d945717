package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's CameraPosition (Google's map service can't run here): where
 * the camera of the offline map of GoogleMap looks.
 */
public class CameraPosition {
    public LatLng target = new LatLng(0, 0);
    public float zoom;
    public float bearing;
}
