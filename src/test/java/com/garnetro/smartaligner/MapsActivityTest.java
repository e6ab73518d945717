/*
 * Starts MapsActivity with a map file path and a target heading, latitude and longitude as extras,
 * recreates it as a rotation would, and checks that the target survived and that OK returns the
 * path. The controller's recreate runs the destroy and re-create cycle, so the three target fields
 * must come back on the new instance.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void aRecreatedMapKeepsItsTargetAndSavesToItsPath() {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = new File(ctx.getExternalFilesDir(null), "map_test.jpg").getPath();
        Intent intent = new Intent(ctx, MapsActivity.class).putExtra("MapPath", path)
                .putExtra("TargetHdg", 30.0).putExtra("TargetLat", 45.5).putExtra("TargetLon", -75.25);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();

        MapsActivity maps = controller.recreate().get();           // as after a rotation
        // Zero delta, so each restored double must equal its extra exactly.
        assertEquals(45.5, maps.targetLatitude, 0);
        assertEquals(-75.25, maps.targetLongitude, 0);
        assertEquals(30.0, maps.targetHeading, 0);
        maps.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        // The result carries the same path under MediaStore.EXTRA_OUTPUT that arrived as MapPath.
        assertEquals(path, shadowOf(maps).getResultIntent().getStringExtra(MediaStore.EXTRA_OUTPUT));
    }
}
