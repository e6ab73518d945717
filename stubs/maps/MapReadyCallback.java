package maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (Google's map service can't run here):
 * SupportMapFragment hands its MapController here once the map view exists.
 */
public interface MapReadyCallback {
    void onMapReady(MapController map);
}
