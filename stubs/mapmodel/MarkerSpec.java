package mapmodel;

/**
 * Stand-in for the Google Maps SDK's MarkerOptions (Google's map service can't run here): where
 * and how maps.MapController draws a marker. A flat marker turns with the map, by its rotation
 * less the camera bearing.
 */
public class MarkerSpec {
    private LatLng position = new LatLng(0, 0);
    private boolean flat;
    private MarkerIcon icon;
    private float rotation;

    public MarkerSpec position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerSpec flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerSpec icon(MarkerIcon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerSpec rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isFlat() {
        return flat;
    }

    public MarkerIcon getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }
}
