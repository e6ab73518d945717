/*
 * Checks that EditLocnActivity shows a point passed in as string extras and hands back the edited
 * point. Signed latitude and longitude are shown as six-decimal magnitudes with a hemisphere
 * button, and saving turns them back into signed strings, while an emptied elevation is left out
 * of the result.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.view.LocationEditableField;

@RunWith(RobolectricTestRunner.class)
public class EditLocnActivityTest {

    @Test
    public void editsAPointAndHandsItBack() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditLocnActivity.class)
                .putExtra("LOCN_TITLE", "Target").putExtra("LOCN_LAT", "45.5")
                .putExtra("LOCN_LONG", "-75.25").putExtra("LOCN_ELEV", "120.0");
        EditLocnActivity activity = Robolectric.buildActivity(EditLocnActivity.class, start).setup().get();
        // The three fields are the children of locn_fields in the order latitude, longitude,
        // elevation.
        ViewGroup fields = activity.findViewById(R.id.locn_fields);
        LocationEditableField lat = (LocationEditableField) fields.getChildAt(0);
        LocationEditableField lon = (LocationEditableField) fields.getChildAt(1);
        LocationEditableField elev = (LocationEditableField) fields.getChildAt(2);

        assertEquals("Target", activity.getTitle().toString());
        // 45.5 is shown as 45.500000 with N, and -75.25 gives its sign to the W button, while the
        // elevation keeps its text exactly as given.
        assertEquals("45.500000", lat.getText());
        assertEquals("N", ((TextView) lat.findViewById(R.id.btn_right)).getText().toString());
        assertEquals("75.250000", lon.getText());
        assertEquals("W", ((TextView) lon.findViewById(R.id.btn_right)).getText().toString());
        assertEquals("120.0", elev.getText());

        lat.editField.setText("10.5");
        // Entering 10.5 and flipping to S must give -10.5. The untouched longitude comes back as
        // -75.25, and the cleared elevation produces no LOCN_ELEV extra at all.
        lat.findViewById(R.id.btn_right).performClick();   // N -> S
        elev.editField.setText("");
        shadowOf(activity).clickMenuItem(R.id.action_save_antenna);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("-10.5", result.getStringExtra("LOCN_LAT"));
        assertEquals("-75.25", result.getStringExtra("LOCN_LONG"));
        assertFalse(result.hasExtra("LOCN_ELEV"));
    }
}
