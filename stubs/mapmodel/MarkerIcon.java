package mapmodel;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the bitmap a marker is drawn with on the
 * offline map of maps.MapController (Google's map service can't run here).
 */
public class MarkerIcon {
    final Bitmap bitmap;

    MarkerIcon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
