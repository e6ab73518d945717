/*
 * Drives QuickMeasureActivity the way another screen starts it for a result. It feeds the screen
 * aligner sentences and checks the readings, the invalid-data dialog, the screenshot, the verify
 * run that averages samples into a saved site record, the alternate mount and the azimuth strip.
 * useAligner sets the preferences before start() builds the activity. start() and every later step
 * that hands work to another thread then wait in real time and idle the main looper, so posted
 * readings reach the views. Sentences handed to onMessageReceived carry a checksum from
 * checksummed(). tearDown releases the shared processor and Bluetooth link after each case.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnetro.smartaligner.utils.AlignerProcessor;
import com.garnetro.smartaligner.views.AzimuthWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

import aligner.site.FileSurveyRepository;
import aligner.site.FileSurveyRepositoryTest;
import aligner.site.SiteRecord;
import app.report.BluetoothLink;

@RunWith(RobolectricTestRunner.class)
public class QuickMeasureActivityTest {
    /**
     * Kept so tearDown and the pause and resume steps reach the same activity instance.
     */
    private ActivityController<QuickMeasureActivity> controller;

    /**
     * No USB cable; with simulation off the aligner is a Wi-Fi one that never connects (no aligner
     * network), so only what a test hands the listener arrives, checksums enforced, no jitter.
     */
    static void useAligner(boolean simulation) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        // Written with commit so the values are stored before the activity starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.pref_key_usb_data_cable), false)
                .putBoolean(ctx.getString(R.string.pref_key_simulation_mode), simulation)
                .putString(ctx.getString(R.string.pref_key_wifi_address), "127.0.0.1").commit();
    }

    @After
    public void tearDown() {
        QuickMeasureActivity activity = controller.get();
        // getInstance hands out shared objects, so destroying and releasing them here keeps one
        // case's aligner from reaching the next.
        AlignerProcessor.getInstance(activity).destroy(activity);
        BluetoothLink.getInstance(activity).release(activity);
    }

    /** Starts the screen as AppNavigator.openQuickMeasure does: from a parent, request 1003. */
    private QuickMeasureActivity start(Intent extras) throws InterruptedException {
        // A plain parent activity makes this a startActivityForResult, so the screen has a caller
        // and its result code can be read.
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        parent.startActivityForResult(new Intent(parent, QuickMeasureActivity.class).putExtras(extras), 1003);
        // The intent recorded by the parent's shadow carries the extras and request code 1003.
        controller = Robolectric.buildActivity(QuickMeasureActivity.class, shadowOf(parent).getNextStartedActivity()).setup();
        // Gives the first readings time to arrive.
        runFor(700);
        return controller.get();
    }

    static void runFor(long ms) throws InterruptedException {
        // The real sleep lets background threads post their work; idle then runs it on the main
        // thread.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int imageRes(Activity a, int id) {
        // The resource id the drawable was created from, so icons can be compared by id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void quickMeasureShowsTheSimulatedReadingsAndFlagsABadSentence() throws Exception {
        useAligner(true);
        QuickMeasureActivity activity = start(new Intent());

        assertEquals(activity.getString(R.string.quick_measure), activity.getActionBar().getTitle().toString());
        // The simulated values vary slightly, so ranges are matched: azimuth 122.0 to 125.9, tilt
        // 2.4 to 2.6, roll 1.2 to 1.4.
        assertTrue(text(activity, R.id.azimuth_measured), text(activity, R.id.azimuth_measured).matches("12[2-5]\\.\\d°"));
        assertTrue(text(activity, R.id.tilt_measured).matches("2\\.[4-6]°"));
        assertEquals(R.drawable.arrow_dn, imageRes(activity, R.id.tilt_icon));
        assertTrue(text(activity, R.id.roll_measured).matches("1\\.[2-4]°"));
        assertEquals(R.drawable.arrow_dn, imageRes(activity, R.id.roll_icon_left));
        assertEquals("49.274167° N, ", text(activity, R.id.measure_lat));
        assertEquals("123.185333° W", text(activity, R.id.measure_lon));
        assertEquals("115.5 ft", text(activity, R.id.measure_elev));
        assertEquals("95%", text(activity, R.id.measure_gps_integrity));
        assertEquals(R.drawable.img_battery_bars4, imageRes(activity, R.id.measure_bat));
        assertEquals("AGL height: 41.0 ft Laser", text(activity, R.id.measure_agl_height_text));
        assertEquals("Simulated Smart Aligner", text(activity, R.id.data_source_name));
        assertEquals("Connected.", text(activity, R.id.data_source_status));
        assertEquals(R.drawable.ic_simulation_black_24dp, imageRes(activity, R.id.data_source_img));
        assertTrue(activity.findViewById(R.id.measure_simulation_watermark).isShown());

        // a sentence with a wrong field count brings up the invalid-data dialog; the next good one ends it
        activity.onMessageReceived("$SMALN,2,0,123.4,T,-2.5,1.4,4916.4500,N,12311.1200,W,35.2,12.5,95,0,4*00");
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(invalid.isShowing());
        assertEquals(activity.getString(R.string.invalid_data), shadowOf((AlertDialog) invalid).getMessage().toString());
        // The next simulated sentence arrives within this wait and closes the dialog.
        runFor(500);
        assertFalse(invalid.isShowing());
    }

    @Test
    public void screenshotMenuSavesAJpeg() throws Exception {
        useAligner(true);
        QuickMeasureActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_measure_screen_shot);
        // The negative button skips the note, so the picture is saved without one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Skip the note
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        // A name such as 2024y03m05d-T14h07m09s.jpg fits this pattern.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{4}y\\d\\dm\\d\\dd-T\\d\\dh\\d\\dm\\d\\ds\\.jpg"));
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void verifyAveragesTheSamplesAndReturnsTheMeasuredFields() throws Exception {
        SiteRecord site = new SiteRecord("SiteQ");
        // With target azimuth 20 and tolerance 5, the averaged azimuth of 5 below lands 15 away,
        // outside tolerance.
        site.fields.get(4).value = "20";     // target azimuth
        site.fields.get(5).value = "5";      // tolerance
        site.fields.get(6).value = "-2";     // target tilt
        site.fields.get(7).value = "0";      // target roll
        FileSurveyRepository repo = FileSurveyRepositoryTest.freshRepository(RuntimeEnvironment.getApplication());
        repo.saveSurvey(site, RuntimeEnvironment.getApplication());
        // Simulation off: only the sentences handed over below reach the listener.
        useAligner(false);
        QuickMeasureActivity activity = start(new Intent().putExtra("ANTENNA_SITE_ID", "SiteQ").putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", 0)
                .putExtra("ANTENNA_DETAILS_TARGET_AZIMUTH", "20").putExtra("ANTENNA_DETAILS_TARGET_TILT", "-2")
                .putExtra("ANTENNA_DETAILS_TARGET_ROLL", "0"));
        assertEquals(activity.getString(R.string.align_antenna), activity.getActionBar().getTitle().toString());
        assertEquals("20°", text(activity, R.id.azimuth_target));

        shadowOf(activity).clickMenuItem(R.id.action_measure_verify);
        Thread.sleep(300);   // the task empties its sample list as it starts
        // samples either side of north: their circular mean is 5, not 185
        for (int i = 0; i < 50; i++) {
            activity.onMessageReceived(sentence(i % 2 == 0 ? "355.0" : "15.0", i % 2 == 0 ? "-2.0" : "-3.0"));
        }
        assertEquals("5.0°", text(activity, R.id.azimuth_error));
        // Lets the verify task finish and post its result dialog.
        runFor(500);

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // |20 - 5| = 15 exceeds tolerance 5, so the not-in-tolerance message names 15.0° and 5.
        assertEquals(activity.getString(R.string.antenna_alignment_difference_not_in_tolerance, "15.0°", "5"),
                shadowOf(result).getMessage().toString());
        // Accepting stores the averages in the site record and finishes with OK.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SiteRecord saved = repo.getSurvey("SiteQ", 0);
        // Field 20 holds the averaged azimuth and 22 the averaged tilt -2.5. Field 24 holds
        // latitude 4916.4500 N as 49 + 16.45/60 = 49.274167. The date and the 3D value come from
        // the sentences.
        assertEquals("5.0", saved.fields.get(20).value);
        assertEquals("T", saved.fields.get(21).value);
        assertEquals("-2.5", saved.fields.get(22).value);
        assertEquals("1.4", saved.fields.get(23).value);
        assertEquals("49.274167", saved.fields.get(24).value);
        assertEquals("2024y03m05d", saved.fields.get(18).value);
        assertEquals("3D", saved.fields.get(40).value);
        assertNotNull(saved.fields.get(42).value);
    }

    @Test
    public void verifyStoppedEarlyAveragesTheSamplesItGotWithoutAltitudeOrPrecision() throws Exception {
        SiteRecord site = new SiteRecord("SiteP");
        FileSurveyRepository repo = FileSurveyRepositoryTest.freshRepository(RuntimeEnvironment.getApplication());
        repo.saveSurvey(site, RuntimeEnvironment.getApplication());
        useAligner(false);
        QuickMeasureActivity activity = start(new Intent().putExtra("ANTENNA_SITE_ID", "SiteP").putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", 0)
                .putExtra("ANTENNA_DETAILS_TARGET_AZIMUTH", "20"));

        // paused before any sample: nothing to show or save
        shadowOf(activity).clickMenuItem(R.id.action_measure_verify);
        Thread.sleep(300);
        // Pausing before any sample arrives ends the run with nothing to average, so no result
        // dialog is showing.
        controller.pause();
        runFor(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Resumed so a second verify run can start.
        controller.resume();
        runFor(300);

        shadowOf(activity).clickMenuItem(R.id.action_measure_verify);
        Thread.sleep(300);
        // no GPS fix (empty altitude) and no precision; the screen pauses after ten samples
        for (int i = 0; i < 10; i++) {
            // Each sentence is checksummed so it is accepted; all ten are identical.
            activity.onMessageReceived(checksummed("$SMALN,2,0,20.0,T,-2.5,1.4,4916.4500,N,12311.1200,W,,12.5,95,0,4,0,,,,NF,OK"));
        }
        // Pausing cuts the run short; the result dialog still offers the averages of the ten
        // samples it got.
        controller.pause();
        runFor(500);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SiteRecord saved = repo.getSurvey("SiteP", 0);
        // Tilt, roll and latitude are averaged from the ten samples even though altitude was
        // empty, and field 39 comes back empty.
        assertEquals("-2.5", saved.fields.get(22).value);
        assertEquals("1.4", saved.fields.get(23).value);
        assertEquals("49.274167", saved.fields.get(24).value);
        assertEquals("", saved.fields.get(39).value);
    }

    @Test
    public void alternateMountLineWithoutTiltAndBadChecksumShowNoReadingAndInvalidData() throws Exception {
        // Turns on the alternate mount preference before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_alt_mount), true).commit();
        useAligner(false);
        QuickMeasureActivity activity = start(new Intent());
        activity.findViewById(R.id.alt_mount).performClick();   // left face: roll is the negated tilt

        // The tilt field is empty and the roll field is 1.4; on the alternate mount that 1.4 is
        // shown as tilt, and the missing tilt leaves roll at the placeholder.
        activity.onMessageReceived(checksummed("$SMALN,2,0,123.4,T,,1.4,4916.4500,N,12311.1200,W,35.2,12.5,95,0,4,1,2024y03m05d,14:07:09,1.2,3D,OK"));
        assertEquals(activity.getString(R.string.angle_placeholder), text(activity, R.id.roll_measured));
        assertEquals("1.4°", text(activity, R.id.tilt_measured));

        String good = sentence("123.4", "-2.5");
        // Replaces the two checksum digits with G1, which is not hex, so the sentence fails its
        // check.
        activity.onMessageReceived(good.substring(0, good.length() - 2) + "G1");
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(invalid.isShowing());
        assertEquals(activity.getString(R.string.invalid_data), shadowOf((AlertDialog) invalid).getMessage().toString());
    }

    @Test
    public void azimuthStripWrapContentDrawsTargetMarkerAcrossNorth() throws Exception {
        useAligner(true);
        QuickMeasureActivity activity = start(new Intent());
        // Built directly, so its size comes only from the measure and layout below.
        AzimuthWidget widget = new AzimuthWidget(activity, null);
        // wrap-content specs; 600 px wide is 20 px per degree
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.AT_MOST));
        widget.layout(0, 0, 600, 40);
        // Target 1 and heading 359 sit either side of north, so the offset must be +2 degrees, not
        // -358.
        widget.setTarget(1.0);
        widget.setValue(359.0);
        widget.draw(new Canvas(Bitmap.createBitmap(600, 40, Bitmap.Config.ARGB_8888)));
        // target two degrees right of the heading: the 40 px marker starts 20 px right of centre
        assertEquals(320, (int) ReflectionHelpers.getField(widget, "markerX"));
    }

    /** A device sentence with its checksum: the XOR of every character before the '*'. */
    private static String sentence(String azimuth, String tilt) {
        // Every other field is filled, including date, time, 3D and OK, so only azimuth and tilt
        // differ between samples.
        return checksummed("$SMALN,2,0," + azimuth + ",T," + tilt + ",1.4,4916.4500,N,12311.1200,W,35.2,12.5,95,0,4,1,2024y03m05d,14:07:09,1.2,3D,OK");
    }

    private static String checksummed(String body) {
        // The XOR starts at 0 and takes in the leading '$' too; it is printed as two uppercase hex
        // digits under Locale.US, so a sum of 10 gives *0A.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return body + String.format(Locale.US, "*%02X", sum);
    }
}
