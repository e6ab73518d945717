/*
 * Keeps an offline map's camera, map type and marker list, and repaints its plain view when
 * moveCamera, addMarker or setMapType changes them; drawing places each marker that has an icon at
 * its Web Mercator pixel offset from the camera target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: Google's map service (tiles, API key, Play
 * services) can't run here, so the map is an offline plain view: a grid with the camera target's
 * latitude and longitude, and the markers drawn at their place (Web Mercator at the camera zoom).
 * The camera bearing stays 0, as nothing here turns the map.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final CameraPosition camera = new CameraPosition();
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final MapView view;
    private OnCameraMoveListener moveListener;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    /**
     * Returns the live camera object that moveCamera changes in place, unlike the SDK, which
     * returns an immutable snapshot.
     */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /**
     * Returns nothing, unlike the SDK, which returns the Marker it adds.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera.target = update.target;
        camera.zoom = update.zoom;
        view.invalidate();
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
    }

    /** Draws the map view as it is into a bitmap. */
    public void snapshot(SnapshotReadyCallback callback) {
        // Calls the callback at once, inside this call, unlike the SDK, which delivers the
        // snapshot later.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    /** Web Mercator pixels of the whole world at the camera zoom. */
    private double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * 256.0 * Math.pow(2, camera.zoom);
    }

    private double worldY(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256.0 * Math.pow(2, camera.zoom);
    }

    private class MapView extends View {
        private final Paint grid = new Paint();
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            grid.setColor(Color.rgb(200, 196, 184));
            text.setColor(Color.DKGRAY);
            text.setTextSize(14 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // satellite and hybrid types get a dark ground, the others a light one
            canvas.drawColor(mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? Color.rgb(70, 86, 62) : Color.rgb(237, 232, 220));
            int step = getWidth() / 6 + 1;
            for (int x = 0; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), grid);
            }
            for (int y = 0; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, grid);
            }
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            for (MarkerOptions marker : markers) {
                if (marker.getIcon() == null) {
                    continue;
                }
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.save();
                canvas.translate(cx + (float) (worldX(marker.getPosition()) - worldX(camera.target)),
                        cy + (float) (worldY(marker.getPosition()) - worldY(camera.target)));
                if (marker.isFlat()) {
                    canvas.rotate(marker.getRotation() - camera.bearing);
                }
                canvas.drawBitmap(icon, -icon.getWidth() / 2f, -icon.getHeight() / 2f, null);
                canvas.restore();
            }
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f", camera.target.latitude, camera.target.longitude),
                    step / 4f, getHeight() - text.getTextSize(), text);
        }
    }
}
