package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings (Google's map service can't run here): the map's
 * own controls.
 */
public class UiSettings {
    /** The plain view draws no compass of its own. */
    public void setCompassEnabled(boolean enabled) {
    }
}
