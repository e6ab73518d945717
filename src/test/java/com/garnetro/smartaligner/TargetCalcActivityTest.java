/*
 * Tests TargetCalcActivity: origin and target points set through EditLocnActivity, from the
 * aligner, or by clipboard paste; the calc button's azimuth, distance and tilt; and the save
 * menu's result. start() stores the activity in the field that editPoint and tearDown use, so each
 * test calls it first. Helpers shared from QuickMeasureActivityTest read view text and run the
 * aligner.
 */
package com.garnetro.smartaligner;

import static com.garnetro.smartaligner.QuickMeasureActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.garnetro.smartaligner.utils.AlignerProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.view.LocationEditableField;

@RunWith(RobolectricTestRunner.class)
public class TargetCalcActivityTest {
    private TargetCalcActivity activity;

    /**
     * Runs after every test on the activity start() stored, and hands it to AlignerProcessor's
     * destroy.
     */
    @After
    public void tearDown() {
        AlignerProcessor.getInstance(activity).destroy(activity);
    }

    /** Opened as AppNavigator.openTargetCalc opens it from a site's antenna. */
    private TargetCalcActivity start() {
        // Opens the activity for the site SiteT with an empty TARGET_AZIMUTH extra, so no target
        // azimuth is given at the start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TargetCalcActivity.class)
                .putExtra("ANTENNA_SITE_ID", "SiteT").putExtra("TARGET_AZIMUTH", "");
        return activity = Robolectric.buildActivity(TargetCalcActivity.class, intent).setup().get();
    }

    /** Taps a point, fills EditLocn with the values and hands its result back. */
    private void editPoint(int layout, String... values) {
        // Tapping a point starts EditLocnActivity. Robolectric records that start but does not run
        // it, so the editor is built here from the recorded intent.
        activity.findViewById(layout).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        EditLocnActivity editor = Robolectric.buildActivity(EditLocnActivity.class, edit).setup().get();
        ViewGroup fields = editor.findViewById(R.id.locn_fields);
        // The first three fields take the values in this order: latitude, longitude, elevation.
        // The assertions confirm this: a "1" in the second field shows as 1.000000 E, and an empty
        // third field leaves the points without elevation. Fewer than three values throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++) {
            ((LocationEditableField) fields.getChildAt(i)).editField.setText(values[i]);
        }
        shadowOf(editor).clickMenuItem(R.id.action_save_antenna);
        // Delivers the editor's result code and intent back to the activity, as a return from
        // startActivityForResult would.
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void editedOriginAndTargetGiveAzimuthDistanceAndTiltAndSaveReturnsThem() {
        // With the display-units preference set to true, the distance later comes out in km.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_display_units), true).commit();
        start();
        // Worked case: both points lie on the equator at elevation 0, and the target is one degree
        // east. That gives an azimuth of 90.0° and a distance of 111.1 km. The 0.5 downward tilt
        // is half the one-degree arc, the angle by which a same-height point that far away lies
        // below the level line.
        editPoint(R.id.lay_origin, "0", "0", "0");
        editPoint(R.id.lay_target, "0", "1", "0");
        assertEquals("1.000000 E", text(activity, R.id.tv_target_long));
        // Reopening the target sends its current values: LOCN_TITLE "Target" and LOCN_LONG "1.0".
        activity.findViewById(R.id.lay_target).performClick();       // the editor opens on the point as it is
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals("Target", reopen.getStringExtra("LOCN_TITLE"));
        assertEquals("1.0", reopen.getStringExtra("LOCN_LONG"));

        activity.findViewById(R.id.btn_target_calc).performClick();
        assertEquals("90.0°", text(activity, R.id.tv_calc_az));
        assertEquals("111.1", text(activity, R.id.tv_calc_dist));
        assertEquals("km", text(activity, R.id.tv_calc_dist_units));
        assertEquals("0.5", text(activity, R.id.tv_calc_tilt));
        assertEquals("\u25BC", text(activity, R.id.tv_calc_tilt_dir));

        // Save returns RESULT_OK with the azimuth as "90.0". The tilt shown as 0.5 ▼ comes back
        // signed, as "-0.5".
        shadowOf(activity).clickMenuItem(R.id.action_save_antenna);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("90.0", shadowOf(activity).getResultIntent().getStringExtra("ANTENNA_DETAILS_TARGET_AZIMUTH"));
        assertEquals("-0.5", shadowOf(activity).getResultIntent().getStringExtra("ANTENNA_DETAILS_TARGET_TILT"));
    }

    @Test
    public void alignerLocationIsCopiedAndPastedAsTheTarget() throws Exception {
        QuickMeasureActivityTest.useAligner(true);
        start();
        // The get button fills the origin from the aligner's location. The 500 ms run gives it
        // time to arrive.
        activity.findViewById(R.id.btn_locn_get).performClick();
        QuickMeasureActivityTest.runFor(500);
        assertEquals("49.274167 N", text(activity, R.id.tv_origin_lat));
        assertEquals("123.185333 W", text(activity, R.id.tv_origin_long));
        assertEquals("115.5", text(activity, R.id.tv_origin_elev));
        activity.onMessageReceived("$SMALN,2,0,123.4,T,-2.5,1.4,4500.0000,N");   // a partial message is ignored
        assertEquals("49.274167 N", text(activity, R.id.tv_origin_lat));

        // Copy puts the origin on the clipboard as {latitude,longitude,elevation,unit}, with a
        // west longitude written as negative. Paste parses that text into the target.
        activity.findViewById(R.id.btn_locn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("{49.274167,-123.185333,115.5,ft}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.btn_locn_paste).performClick();
        assertEquals("49.274167 N", text(activity, R.id.tv_target_lat));
        assertEquals("123.185333 W", text(activity, R.id.tv_target_long));
        assertEquals("115.5", text(activity, R.id.tv_target_elev));

        // a clip that is not a location is refused
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "{1,2}"));
        activity.findViewById(R.id.btn_locn_paste).performClick();
        assertEquals(activity.getString(R.string.fmt_error) + "1,2", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.tv_calc_az).isEmpty());
        // and so is a field that is not a number
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "{abc,-75.25,120.0,m}"));
        activity.findViewById(R.id.btn_locn_paste).performClick();
        assertEquals(activity.getString(R.string.fmt_error) + "abc,-75.25,120.0,m", ShadowToast.getTextOfLatestToast());
        assertEquals("49.274167 N", text(activity, R.id.tv_target_lat));
    }

    @Test
    public void saveWithoutAResultReturnsNothing() {
        start();
        // Worked case: without elevations, calc leaves the azimuth empty and no result is stored.
        editPoint(R.id.lay_origin, "0", "0", "");                  // no elevations: the tilt can't be found
        editPoint(R.id.lay_target, "0", "-1", "");
        activity.findViewById(R.id.btn_target_calc).performClick();
        assertTrue(text(activity, R.id.tv_calc_az).isEmpty());

        // Saving with no result finishes the activity with RESULT_CANCELED.
        shadowOf(activity).clickMenuItem(R.id.action_save_antenna);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
