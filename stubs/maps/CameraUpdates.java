package maps;

import mapmodel.LatLng;

/**
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (Google's map service can't run here):
 * a camera move to a target and zoom, for MapController.moveCamera.
 */
public class CameraUpdates {
    public static class CameraUpdate {
        final LatLng target;
        final float zoom;

        CameraUpdate(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    public static CameraUpdate centerAt(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
