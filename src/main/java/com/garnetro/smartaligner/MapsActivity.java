/*
 * Shows a map centered on a target location with a flat arrow marker turned to the target heading,
 * and keeps a compass overlay turned to the camera bearing. Target and output path come from
 * intent extras on first creation and from saved state afterwards. getMapAsync leads to
 * onMapReady, which places the marker and camera and draws the first pointer. From then on
 * onCameraMove redraws the pointer when the bearing shifts. Pressing OK takes a snapshot, draws
 * the compass onto it, writes a JPEG to the given path, returns that path as the result and
 * finishes.
 */
package com.garnetro.smartaligner;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.orhanobut.logger.Logger;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.report.AppUtils;

import java.io.File;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener {

    /**
     * Static, so it is shared by all instances; onMapReady resets it to 0 each time a map
     * attaches.
     */
    private static float lastBearing;
    private GoogleMap googleMap;
    private String mapPath;
    private FloatingActionButton okButton;
    private ImageView compassView;

    /**
     * These defaults stay in use only when the intent carries no extras bundle at all.
     */
    public double targetHeading = 45.0;
    public double targetLatitude = 43.84878;
    public double targetLongitude = -79.708236;

    private void saveMapWithCompass(Bitmap bitmap) {
        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap mergedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        float mapRotation = getMapBearing();
        Logger.d("map bearing:%.1f", mapRotation);
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(bitmap,0,0, null);

        Drawable background = ContextCompat.getDrawable(this, R.drawable.ic_compass_n);
        // Alpha 160 of 255 makes the compass partly transparent. Both layers get the same 200x200
        // bounds and the same 20,20 offset, so the pointer sits exactly over the dial in the
        // image's top-left corner.
        background.setAlpha(160);
        background.setBounds(0, 0, 200, 200);
        canvas.save();
        canvas.translate(20, 20);
        background.draw(canvas);
        canvas.restore();

        Drawable pointer = createCompassPointer(mapRotation);
        pointer.setBounds(0, 0, 200, 200);
        canvas.save();
        canvas.translate(20, 20);
        pointer.draw(canvas);
        canvas.restore();

        // Writes to mapPath, which the only caller checks for null first.
        AppUtils.saveJpeg(mergedBitmap, new File(mapPath));
    }

    private Drawable createCompassPointer(float rotation) {
        Drawable pointer = ContextCompat.getDrawable(this, R.drawable.ic_compass_ptr);
        pointer.setAlpha(160);
        return rotateDrawable(pointer, rotation);
    }

    /**
     * The camera bearing runs clockwise from north, and this turns it the other way so the pointer
     * keeps showing north on screen. For example, a bearing of 90 gives 270, and 0 gives 360 % 360
     * = 0.
     */
    private float getMapBearing() {
        float mapRotation = googleMap.getCameraPosition().bearing;
        mapRotation = (360.0f - mapRotation) % 360.0f;
        return mapRotation;
    }

    /**
     * The rotation pivots on the center of the wrapped drawable's current bounds, so the bounds
     * must be set before drawing; with 200x200 bounds the pivot is 100,100.
     */
    private Drawable rotateDrawable(final Drawable drawable, final float angle) {
        Drawable[] layers = new Drawable[1];
        layers[0] = drawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers) {
            @Override
            public void draw(@NonNull Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, drawable.getBounds().width() / 2.0f, drawable.getBounds().height() / 2.0f);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return layerDrawable;
    }

    private void saveImageWithOverlay() {
        // Before onMapReady there is no map, so the OK button does nothing.
        if (googleMap == null) {
            return;
        }
        Logger.d("saveImageWithOverlay()");
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                Logger.d("savingMap():%s", mapPath);
                // With no output path the activity still finishes, but no result is set, so the
                // caller gets the default cancelled result.
                if (mapPath != null) {
                    saveMapWithCompass(bitmap);
                    Intent intent = new Intent();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mapPath);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        };
        // The snapshot is delivered later through the callback, and the save and finish happen
        // there.
        googleMap.snapshot(callback);
    }

    private BitmapDescriptor createMarkerIcon(int src, int color) {
        Drawable d = ResourcesCompat.getDrawable(getResources(), src, null);
        // Renders the drawable at twice its intrinsic width and height before handing it to the
        // map as a bitmap.
        Bitmap canvasBitmap = Bitmap.createBitmap(d.getIntrinsicWidth() * 2, d.getIntrinsicHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(canvasBitmap);
    }

    @Override
    public void onCameraMove() {
        float mapRotation = getMapBearing();
        // A 2 degree threshold limits how often the pointer drawable is rebuilt during a drag. The
        // difference is not wrapped, so moving from 359 to 1 reads as 358 and also triggers a
        // redraw.
        float delta = Math.abs(mapRotation - lastBearing);
        if (delta > 2.0f) {
            Logger.d("onCameraMove() bearing:%.1f, new:%.1f", lastBearing, mapRotation);
            lastBearing = mapRotation;
            compassView.setImageDrawable(createCompassPointer(lastBearing));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Logger.d("onCreate()");
        // The target comes from the intent on first creation, where missing double extras read as
        // 0.0, and from the state saved below after recreation.
        if (savedInstanceState == null) {
            // Identify task to perform
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mapPath = null;
            } else {
                mapPath = extras.getString("MapPath");
                targetHeading = extras.getDouble("TargetHdg");
                targetLatitude = extras.getDouble("TargetLat");
                targetLongitude = extras.getDouble("TargetLon");
                Logger.d("onCreate(%s) Az:%.1f Lat:%.7f Lon:%.7f", mapPath, targetHeading, targetLatitude, targetLongitude);
            }
        } else {
            mapPath = savedInstanceState.getString("MapPath");
            targetHeading = savedInstanceState.getDouble("TargetHdg");
            targetLatitude = savedInstanceState.getDouble("TargetLat");
            targetLongitude = savedInstanceState.getDouble("TargetLon");
        }

        compassView = findViewById(R.id.iv_compass);

        // The OK button's view is kept in okButton as well as btnView; only its click listener is
        // used here.
        View btnView = okButton = findViewById(R.id.btn_ok);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("onMapOK()");
                saveImageWithOverlay();
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        Logger.i("Invoking Google getMapAsync()...");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map can be used.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Logger.i("onMapReady()...");
        LatLng targetLoc = new LatLng(targetLatitude, targetLongitude);
        // Registered before the camera move below, so moves made during setup also reach
        // onCameraMove.
        this.googleMap.setOnCameraMoveListener(this);
        MarkerOptions options = new MarkerOptions()
                .position(targetLoc)
                .flat(true)
                .icon(createMarkerIcon(R.drawable.ic_map_marker_arrow_24, Color.parseColor("#A4C639")))
                .rotation((float)targetHeading);
        this.googleMap.addMarker(options);
        // The built-in compass is turned off in favor of the custom overlay in compassView.
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLoc, 16.0f));
        Drawable background = ContextCompat.getDrawable(this, R.drawable.ic_compass_n);
        background.setAlpha(160);
        compassView.setBackground(background);
        // The camera has just been placed with no bearing given, so the pointer starts at 0 and
        // lastBearing matches it.
        lastBearing = 0.0f;
        compassView.setImageDrawable(createCompassPointer(lastBearing));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Remember the task in progress
        outState.putString("MapPath", mapPath);
        // These keys must match the ones read back in onCreate when a saved state exists.
        outState.putDouble("TargetHdg", targetHeading);
        outState.putDouble("TargetLat", targetLatitude);
        outState.putDouble("TargetLon", targetLongitude);
    }
}
