package mapmodel;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Google's map service can't run
 * here): wraps a bitmap as a marker icon.
 */
public class MarkerIcons {
    public static MarkerIcon fromBitmap(Bitmap bitmap) {
        return new MarkerIcon(bitmap);
    }
}
