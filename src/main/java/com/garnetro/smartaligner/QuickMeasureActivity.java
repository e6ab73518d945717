/*
 * Drives the live antenna measurement screen. Each comma-separated line from the aligner tool
 * arrives in onMessageReceived, which validates it and turns it into a Measurement, applying
 * simulation and alternate-mount adjustments. It then refreshes the azimuth, tilt, roll, position,
 * elevation, battery and AGL displays and appends the sample to a shared list capped at fifty.
 * When the launching intent carries a site ID, the Verify action runs a VerifyTask that clears
 * that list, waits for fifty new samples and averages them (azimuth as a circular mean); accepting
 * the result writes it into numbered SiteRecord fields and finishes with RESULT_OK. Without a site
 * ID the screen is a quick measure that can save an annotated screenshot. onResume attaches this
 * activity to the aligner processor and the optional Bluetooth rangefinder, and onPause detaches
 * both, which also ends a running verification and the azimuth tone thread.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.utils.AlignerProcessor;
import com.garnetro.smartaligner.views.AzimuthWidget;

import aligner.site.Device;
import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;

import app.report.AppUtils;
import app.report.BluetoothLink;
import app.report.MinMaxInputFilter;
import app.report.PltitFormatter;

import app.view.AntennaEditableField;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as the listener with both AlignerProcessor.attach and BluetoothLink.setListener, so
 * tool lines, connection state changes and rangefinder data all arrive through the callbacks at
 * the end of this class.
 */
public class QuickMeasureActivity extends Activity implements AlignerProcessor.AlignerListener, BluetoothLink.BluetoothListener {
    /**
     * Request codes matched in onActivityResult. The two device-picker codes are handled the same
     * way when a device is chosen, but cancelling only the one launched from connectDataSource
     * (9992) finishes the activity; cancelling the picker opened by tapping the data source row
     * (9993) leaves the screen open.
     */
    private static final int REQUEST_AGL_EDITOR = 9991;
    private static final int REQUEST_BLUETOOTH_SELECT_DEVICE = 9992;
    private static final int REQUEST_BLUETOOTH_SELECT_DEVICE_LOCATOR = 9993;

    /**
     * Holds one parsed tool line; in VerifyTask a fresh instance is also used as an accumulator
     * that first holds sums and then means. The boxed Double fields can be null when the tool
     * sends an empty or "-" value.
     */
    private class Measurement {
        public Double       azimuth = 0.0;      // decimal degrees
        public Double       tilt = 0.0;         // decimal degrees
        public Double       roll = 0.0;         // decimal degrees
        public Double       latitude = 0.0;
        public String       latitudeUnits;
        public Double       longitude = 0.0;
        public String       longitudeUnits;
        public Double       altitude = 0.0;
        public String       integrity;          // Measure Integrity (%)
        public String       battery;            // Battery level
        public Double       agl = 0.0;          // AGL height
        public String       source;             // Azimuth source

        // Version 2 fields
        public boolean      locked = false;
        public String       gpsDate = "";
        public String       gpsTime = "";
        public Double       precision = 0.0;
        public String       quality = "";
        public String       status = "";

        /**
         * Accumulates one sample. Azimuth, tilt, roll and altitude are summed only when present,
         * and latitude and longitude are summed on every call. Every other field is overwritten,
         * so after a loop over all samples the AGL, units, integrity, source and GPS fields hold
         * the values of the last sample. Only the summed fields are later divided.
         */
        public void add(Measurement other) {
            if (other.azimuth != null)
                this.azimuth += other.azimuth;
            if (other.tilt != null)
                this.tilt += other.tilt;
            if (other.roll != null)
                this.roll += other.roll;

            this.latitude += other.latitude;
            this.longitude += other.longitude;
            if (other.altitude != null)
                this.altitude += other.altitude;

            this.agl = other.agl;
            this.longitudeUnits = other.longitudeUnits;
            this.latitudeUnits = other.latitudeUnits;
            this.integrity = other.integrity;
            this.source = other.source;

            this.locked = other.locked;
            this.gpsDate = other.gpsDate;
            this.gpsTime = other.gpsTime;
            this.precision = other.precision;
            this.quality = other.quality;
            this.status = other.status;
        }

        /**
         * Turns the sums into means by the sample count; AGL and the text fields keep their
         * last-sample values. With a count of 0 these Double divisions give NaN instead of
         * throwing, and onSamplesCollected does not display a result when the list is empty.
         */
        public void divide(int count) {
            this.azimuth /= count;
            this.tilt /= count;
            this.roll /= count;

            this.latitude /= count;
            this.longitude /= count;
            this.altitude /= count;
        }
    }

    /**
     * Runs a verification off the UI thread. onPreExecute shows a progress dialog, collectSamples
     * polls the shared measurements list every 100 ms until it holds maxSamples entries or
     * verifyStopped is set, and then averages the samples into the activity's result field.
     * onSamplesCollected then shows the accept or realign dialog. Progress updates report the
     * current sample count.
     */
    private class VerifyTask extends AsyncTask<Void,Integer,Long> {
        protected Long collectSamples(Void... args) {
            // verify() checks this flag, so a second task is refused while this one is collecting.
            verifying.set(true);

            // Readings collected before Verify was pressed are dropped. The tool callbacks keep
            // filling the list through addMeasurement, so only samples that arrive during this
            // loop are averaged.
            measurements.clear();
            boolean done = false;
            while (!done) {
                // Make sure no new measurements are added while we're updating the progress bar
                synchronized(measurements) {
                    // addMeasurement stops adding at maxSamples, so the count reaches exactly 50
                    // and the loop then ends. The count is published inside the lock so it matches
                    // the list at that moment.
                    done = (measurements.size() >= maxSamples);
                    publishProgress(measurements.size());
                }

                // Need a cancel flag when we try to come back early
                if (verifyStopped) {
                    // verifyStopped is set by disconnectDataSource, which runs from onPause and
                    // from the dialogs that pause communication, so leaving the screen ends the
                    // wait with however many samples have been collected.
                    break;
                }
                // Sleep for 100ms to give the measurements from the BLE a chance to accumulate
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before averaging so that a later Verify can start a new task.
            verifying.set(false);

            // Compute the mean values so we have a result
            result = new Measurement();
            // The sums of unit-vector components give the circular mean of the azimuths. Example:
            // for 350° and 10°, the plain mean would be 180°, but the cosines sum to about 1.97
            // and the sines cancel to 0, so atan2 gives 0°.
            Double sumX = 0.0;
            Double sumY = 0.0;
            for(Measurement m: measurements) {
                result.add(m);
                // Azimuth is averaged as a circular mean of the sample angles
                if (m.azimuth != null) {
                    sumX += Math.cos(AppUtils.toRadians(m.azimuth));
                    sumY += Math.sin(AppUtils.toRadians(m.azimuth));
                }
            }
            // This divides by the number of samples collected, which is below maxSamples when
            // the loop was stopped early. The azimuth mean set below does not depend on this count.
            result.divide(measurements.size());

            // Math.atan2 returns a value between -180° and 180° after conversion. For example, -20
            // becomes 3599980 after the offset below, and 3599980 % 360 gives 340.
            Double meanAzimuth = AppUtils.toDegrees(Math.atan2(sumY, sumX));

            // The offset keeps the value positive before the modulo
            result.azimuth = (meanAzimuth + 360 * 10000) % 360.0;
            return (0L); // not used
        }

        protected void onSamplesCollected(Long unused) {
            // Runs on the UI thread after collection, so it is safe to touch the dialog and show
            // the result dialog here.
            progressDialog.dismiss();
            // Stopped before any sample arrived: there is no result to show or save.
            if (!measurements.isEmpty())
                showVerifyResult();
        }

        protected void onSamplesProgress(Integer... values) {
            // values[0] is the sample count from 0 to maxSamples, the same range set as the
            // progress maximum in onPreExecute.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it closes only when collection ends: either the
            // full sample count arrives or verifyStopped is set. A null number format hides the
            // "n/50" counter text under the bar.
            progressDialog = new ProgressDialog(QuickMeasureActivity.this, R.style.progDlgThickBar);
            progressDialog.setMessage(getResources().getString(R.string.verifying_alignment));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setMax(maxSamples);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(Void... p) {
            // Runs on the executor thread chosen in verify(); the Long result is only a
            // placeholder.
            return collectSamples(p);
        }

        @Override
        protected void onPostExecute(Long unused) {
            onSamplesCollected(unused);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onSamplesProgress(values);
        }
    }

    private TextView    integrityText;
    private ImageView   batteryIcon;

    /**
     * Sets both the number of samples a verification waits for and the cap on the shared
     * measurements list; it is also the progress dialog's maximum.
     */
    private final int   maxSamples = 50;

    private String deviceName;
    private int deviceState;

    private String imageNote;
    private String timestampStr;
    private Paint textPaint;

    private final double tiltStep = 1.5;
    private final int     wobbleAmplitudeInt = 6;
    private final int     wobblePeriodInt = 30;
    private final int     wobbleSpanInt = 15;
    private final int     wobbleOffsetInt = 6;
    private int           wobbleIndex = 0;
    private int           wobbleDirection = 1;

    private final String  logTag = "QuickMeasureActivity";

    /**
     * Written on the VerifyTask worker thread and read on the UI thread by isVerifying, hence
     * atomic.
     */
    private AtomicBoolean verifying = new AtomicBoolean(false);
    /**
     * Set true by disconnectDataSource to end a running VerifyTask loop early. It is reset to
     * false each time the data source is attached again, and after a device is picked.
     */
    private boolean verifyStopped = false;

    private int antennaIndex;

    private View contentView;

    private LinearLayout    tiltLayout;
    private TextView        tiltManualText;
    private LinearLayout    rollLayout;
    private TextView        rollManualText;
    private AntennaEditableField entryField;
    /**
     * Read once in initViews from the app settings. When true, tilt and roll come from the entry
     * dialogs instead of the tool, Verify requires both to be entered, and saveAlignment writes
     * only the values that were set.
     */
    private boolean manualMode;
    private boolean manualTiltSet;
    private double manualTilt;
    private boolean manualRollSet;
    private double manualRoll;

    private final double maxToneError = 3.0;
    /**
     * These tone fields are shared between the UI thread and the tone thread. setToneCloseness
     * writes toneCloseness, toneDurationMs and toneStepMs; the tone thread copies them into
     * beepCloseness, toneRemaining and toneStepDelay at the start of each beep.
     */
    private double toneCloseness = 0.0;
    private final int   sampleRate = 44100;
    /**
     * Used to convert a beep length in milliseconds into a number of 16-bit samples at 44100 Hz.
     * For example, 1000 ms gives 44100 samples.
     */
    private final double secondsPerSample = 1.0 / sampleRate;
    private long    toneRemaining;
    private double  beepCloseness;
    private long    toneDurationMs = 1000;
    private long    toneStepMs = 500;
    private double  tonePhase = 0.0;
    private Thread  toneThread    = null;
    private boolean toneRunning   = false;
    private long    toneStepDelay  = 200;
    private int     retryCount = 3;

    private CheckBox    toneCheckBox;

    // Convert a double value to text for display on the Android screen.
    private static String formatDegrees(Double input) {
        return String.format(Locale.US, "%.1f\u00B0", input);
    }
    /**
     * Same one-decimal, Locale.US format as formatDegrees but without the degree sign; it is used
     * for values stored in SiteRecord fields. For example, 12.345 becomes "12.3" and -0.04 becomes
     * "-0.0".
     */
    private static String formatValue(Double input) {
        return String.format(Locale.US, "%.1f", input);
    }

    private AzimuthWidget azimuthWidget;
    private TextView azimuthMeasuredText;

    /**
     * These last-value fields cache what is currently shown, so onMessageReceived redraws a view
     * only when the new reading differs. Sentinels such as 999.9 and 400 force the next real
     * reading to count as a change.
     */
    private double lastAzimuth;

    private String lastBattery;
    private String lastIntegrity;

    private double lastLongitude;
    private double lastLatitude;

    private TextView azimuthTargetText;
    private TextView azimuthTargetLabel;
    private TextView azimuthErrorText;
    private TextView azimuthErrorLabel;
    private Double targetAzimuth;
    private String targetAzimuthStr;
    private ImageView tiltTargetImage;
    private RelativeLayout tiltTargetRow;
    private TextView tiltTargetText;
    private String targetTiltText;
    private TextView tiltErrorText;
    private RelativeLayout tiltErrorRow;
    private Double targetTilt;
    private double tiltMeasuredValue;

    private TextView tiltMeasuredText;

    private TextView rollMeasuredText;

    private double rollMeasuredValue;

    private Drawable arrowUpDrawable;
    private Drawable arrowDownDrawable;

    private TextView rollTargetText;
    private String targetRollText;
    private Double targetRoll;
    private RelativeLayout rollTargetRow;
    private ImageView rollTargetIconLeft;
    private ImageView rollTargetIconRight;
    private TextView rollErrorText;
    private RelativeLayout rollErrorRow;

    private Double lastElevation;
    private TextView elevView;

    private TextView lonView;
    private TextView latView;

    private RelativeLayout dataSourceLayout;
    private ImageView dataSourceImage;
    private TextView dataSourceName;
    private TextView dataSourceStatus;

    private String antennaSiteId;

    /**
     * Shared between the tool callbacks on the UI thread (addMeasurement) and the VerifyTask
     * worker thread. Both hold the list's own monitor while adding or counting.
     */
    private List<Measurement> measurements;

    private SiteRecord site;

    private ImageView tiltIcon;

    private ImageView rollIconLeft;
    private ImageView rollIconRight;
    private int rollDirection;
    private int tiltDirection;

    private String aglSource;
    private Double aglValue;
    private Double lastAgl;
    private TextView aglText;
    private boolean toolBusy = false;
    private ProgressDialog progressDialog;

    /**
     * Set by collectSamples and read by showVerifyResult and saveAlignment. It is replaced on each
     * verification.
     */
    private Measurement result;

    /**
     * The SiteRecord field that the open angle dialog edits (22 for tilt, 23 for roll). The dialog
     * callbacks switch on its id.
     */
    private SiteRecord.Field currentItem;


    private Button btButton;
    /**
     * Caches the last link state and icon drawn, so onLinkStateChanged and setBtIcon redraw only
     * on change.
     */
    private int btState;
    private int btIconRes;

    private RelativeLayout altMountLayout;
    private ImageView altMountImage;
    private TextView altMountText;
    /**
     * Index of the selected mount from 0 to 3. It is used for the bracket image and the altMount
     * label array, for the azimuth offset and tilt/roll remapping in onMessageReceived, and it is
     * stored as field 50.
     */
    private int altMountIndex;

    /**
     * Updates the AGL label and, for user or laser sources only, the stored height. Example:
     * "12.3" with source "LASER" matches src_laser case-insensitively, so the label becomes "12.3
     * <unit label> LASER", aglValue becomes 12.3 and aglSource becomes "LASER". An empty value or
     * any other source leaves aglValue unchanged and shows the placeholder.
     */
    private void updateAglText(String valueText, String source) {
        String distanceLabel = getResources().getString(R.string.agl_placeholder);

        Logger.d("updateAGLTV(" + valueText + ", " + source + ") was:" + aglValue);

        if ((valueText != null) && !valueText.isEmpty()) {
            if ((source != null) && !source.isEmpty()) {
                // Only user or laser sources are shown with the value.
                if (source.equalsIgnoreCase(getString(R.string.src_user)) ||
                    source.equalsIgnoreCase(getResources().getString(R.string.src_laser))) {
                    distanceLabel = valueText + " " + AppUtils.getDistanceUnitLabel(this) + " " + source;
                    Double height = AppUtils.parseDoubleOrNull(valueText);
                    if (height != null) {
                        aglValue = AppUtils.roundToPlaces(height, 2);
                        aglSource = source;
                    }
                }
            }
        }
        aglText.setText(getResources().getString(R.string.agl_height) + distanceLabel);
    }

    /**
     * Stores the drawable id before drawing it so onLinkStateChanged can skip redraws when the
     * icon is already correct.
     */
    private void setBtIcon(int newImg) {
        btIconRes = newImg;
        btButton.setCompoundDrawablesWithIntrinsicBounds(btIconRes, 0, 0, 0);
    }

    /**
     * Index 0 and any value outside 1 to 3 show the front bracket. The label is read by index from
     * the altMount string array, so that array must have an entry for every index from 0 to 3.
     */
    public void updateAltMount() {
        int bracketDrawable;
        switch(altMountIndex) {
            case 1:
                bracketDrawable = R.drawable.bracket_l;
                break;
            case 2:
                bracketDrawable = R.drawable.bracket_r;
                break;
            case 3:
                bracketDrawable = R.drawable.bracket_b;
                break;
            default:
                bracketDrawable = R.drawable.bracket_f;
                break;
        }
        altMountImage.setImageResource(bracketDrawable);
        String[] mounts = getResources().getStringArray(R.array.altMount);
        altMountText.setText(mounts[altMountIndex]);
    }

    /**
     * Picks what the data source row shows. While toolBusy is true, a fixed USB entry replaces the
     * aligner connection, even if one exists. With no connection the icon resource is 0 and the
     * status text is empty. deviceName and deviceState are cached so onMessageReceived can detect
     * state changes.
     */
    private void refreshDataSource() {
        int signalLevel;
        String version;

        Device dataSource = AlignerProcessor.getInstance(QuickMeasureActivity.this).getConnection();
        if (toolBusy) {
            deviceName = "USB Serial";
            deviceState = 6;
            signalLevel = R.drawable.ic_usb_black_24dp;
            version = "Connected.";
        } else if (dataSource != null) {
            signalLevel = dataSource.getIconId(QuickMeasureActivity.this);
            deviceName = dataSource.getDeviceName(QuickMeasureActivity.this);
            deviceState = dataSource.getState();
            version = dataSource.getStatusText(this);
        } else {
            deviceName = "<Unknown>";
            deviceState = 3;
            signalLevel = 0;
            version = "";
        }

        dataSourceImage.setImageResource(signalLevel);
        dataSourceName.setText(deviceName);
        dataSourceStatus.setText(version);
    }

    /**
     * Negative roll shows an up arrow on the left and a down arrow on the right, and positive roll
     * shows the reverse; zero clears both. The drawables are swapped only when the direction
     * changes. For example, -2.34 sets the up/down pair and shows "2.3°".
     */
    private void updateRollDisplay(double input) {
        double value = input;

        if (input != 0) {
            if (input < 0) {
                if (rollDirection != R.drawable.arrow_up) {
                    rollIconLeft.setImageDrawable(arrowUpDrawable);
                    rollIconRight.setImageDrawable(arrowDownDrawable);
                }
                rollDirection = R.drawable.arrow_up;

            } else {
                if (rollDirection != R.drawable.arrow_dn) {
                    rollIconLeft.setImageDrawable(arrowDownDrawable);
                    rollIconRight.setImageDrawable(arrowUpDrawable);
                }
                rollDirection = R.drawable.arrow_dn;
            }
        } else {
            if (rollIconLeft.getDrawable() != null)
                rollIconLeft.setImageDrawable(null);
            if (rollIconRight.getDrawable() != null)
                rollIconRight.setImageDrawable(null);
            rollDirection = 0;
        }

        // Always show the absolute value of the roll next to the
        // directional icon.
        if (value < 0) {
            value = -value;
        }
        rollMeasuredText.setText(formatDegrees(value));
    }

    /**
     * tiltDirection tracks the tilt arrow here. Negative tilt points down, positive points up, and
     * zero clears it.
     */
    private void updateTiltDisplay(double input) {
        double value = input;

        if (input != 0) {
            if (input < 0) {
                if (tiltDirection != R.drawable.arrow_dn)
                    tiltIcon.setImageDrawable(arrowDownDrawable);
                tiltDirection = R.drawable.arrow_dn;

            } else {
                if (tiltDirection != R.drawable.arrow_up)
                    tiltIcon.setImageDrawable(arrowUpDrawable);
                tiltDirection = R.drawable.arrow_up;
            }
        } else {
            if (tiltIcon.getDrawable() != null)
                tiltIcon.setImageDrawable(null);
            tiltDirection = 0;
        }

        // Always show the absolute value of the tilt next to the
        // directional icon.
        if (value < 0) {
            value = -value;
        }
        // Example: -4.26 keeps the down arrow set above and shows "4.3°".
        tiltMeasuredText.setText(formatDegrees(value));
    }

    /**
     * Integer.parseInt throws NumberFormatException for any non-integer level text. Whole numbers
     * outside 0 to 5 fall to resource id 0.
     */
    private Drawable getBatteryIcon(String level) {
        int barsDrawable;
        switch (Integer.parseInt(level)) {
            case 0:
                barsDrawable = R.drawable.img_battery_bars0;
                break;
            case 1:
                barsDrawable = R.drawable.img_battery_bars1;
                break;
            case 2:
                barsDrawable = R.drawable.img_battery_bars2;
                break;
            case 3:
                barsDrawable = R.drawable.img_battery_bars3;
                break;
            case 4:
                barsDrawable = R.drawable.img_battery_bars4;
                break;
            case 5:
                barsDrawable = R.drawable.img_battery_bars5;
                break;
            default:
                barsDrawable = 0;
                break;
        }
        return ContextCompat.getDrawable(this, barsDrawable);
    }

    /**
     * Looks up every view and wires the click handlers. It depends on antennaSiteId,
     * targetAzimuthStr, targetTilt and targetRoll being read from the intent first, which onCreate
     * does before calling it.
     */
    private void initViews() {
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(40);
        textPaint.setARGB(200, 128, 128, 128);

        // 400 is outside the range of any decimal-degree coordinate, so the first real latitude or
        // longitude always counts as changed.
        lastLatitude    = 400.0;
        lastLongitude   = 400.0;

        integrityText = (TextView) findViewById(R.id.measure_gps_integrity);
        batteryIcon = (ImageView) findViewById(R.id.measure_bat);

        dataSourceLayout = (RelativeLayout) findViewById(R.id.data_source);
        // Tapping the data source row opens the Bluetooth device list only when wireless is
        // enabled. The chosen address comes back to onActivityResult under
        // REQUEST_BLUETOOTH_SELECT_DEVICE_LOCATOR.
        dataSourceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isWirelessNetworkEnabled(QuickMeasureActivity.this)) {
                    Intent intent = new Intent(QuickMeasureActivity.this, BLEDeviceListActivity.class);
                    startActivityForResult(intent, REQUEST_BLUETOOTH_SELECT_DEVICE_LOCATOR);
                }
            }
        });
        dataSourceImage = (ImageView) findViewById(R.id.data_source_img);
        dataSourceName = (TextView) findViewById(R.id.data_source_name);
        dataSourceStatus = (TextView) findViewById(R.id.data_source_status);

        latView  = (TextView) findViewById(R.id.measure_lat);
        lonView  = (TextView) findViewById(R.id.measure_lon);
        elevView = (TextView) findViewById(R.id.measure_elev);

        azimuthMeasuredText = (TextView) findViewById(R.id.azimuth_measured);
        azimuthMeasuredText.setText(R.string.angle_placeholder);
        azimuthWidget = (AzimuthWidget) findViewById(R.id.measure_azimuth_widget);
        azimuthTargetText = (TextView) findViewById(R.id.azimuth_target);
        azimuthTargetLabel = (TextView) findViewById(R.id.azimuth_target_lable);

        azimuthErrorText = (TextView) findViewById(R.id.azimuth_error);
        azimuthErrorLabel = (TextView) findViewById(R.id.azimuth_error_lable);

        tiltMeasuredText = (TextView) findViewById(R.id.tilt_measured);
        tiltMeasuredText.setText(R.string.angle_placeholder);
        tiltIcon = (ImageView) findViewById(R.id.tilt_icon);
        tiltDirection = 0;
        tiltTargetText = (TextView) findViewById(R.id.tilt_target);
        tiltTargetRow = (RelativeLayout) findViewById(R.id.tilt_target_row);
        tiltTargetImage = (ImageView) findViewById(R.id.tilt_target_icon);
        tiltErrorText = (TextView) findViewById(R.id.tilt_error);
        tiltErrorRow = (RelativeLayout) findViewById(R.id.tilt_error_row);
        // 999.9 is beyond any angle the display handles, so the next reported tilt (and roll
        // below) is always drawn.
        tiltMeasuredValue = 999.9;

        rollMeasuredText = (TextView) findViewById(R.id.roll_measured);
        rollMeasuredText.setText(R.string.angle_placeholder);
        rollIconLeft = (ImageView) findViewById(R.id.roll_icon_left);
        rollDirection = 0;
        rollIconRight = (ImageView) findViewById(R.id.roll_icon_right);

        rollTargetRow = (RelativeLayout) findViewById(R.id.roll_target_row);
        rollTargetText = (TextView) findViewById(R.id.roll_target);
        rollTargetIconLeft = (ImageView) findViewById(R.id.roll_target_icon_left);
        rollTargetIconRight = (ImageView) findViewById(R.id.roll_target_icon_right);

        rollErrorRow = (RelativeLayout) findViewById(R.id.roll_error_row);
        rollErrorText = (TextView) findViewById(R.id.roll_error);
        rollMeasuredValue = 999.9;

        arrowUpDrawable = ContextCompat.getDrawable(QuickMeasureActivity.this, R.drawable.arrow_up);
        arrowDownDrawable = ContextCompat.getDrawable(QuickMeasureActivity.this,R.drawable.arrow_dn);

        aglText = (TextView) this.findViewById(R.id.measure_agl_height_text);

        toneCheckBox = (CheckBox) this.findViewById(R.id.btn_tone_align);

        tiltLayout = (LinearLayout) findViewById(R.id.tilt_layout);
        tiltManualText = (TextView) findViewById(R.id.tilt_manual);
        rollLayout = (LinearLayout) findViewById(R.id.roll_layout);
        rollManualText = (TextView) findViewById(R.id.roll_manual);

        // In manual mode the tilt and roll rows open the entry dialogs and show their manual hint
        // text. The tool's tilt and roll are then ignored in onMessageReceived.
        manualMode = AppUtils.isManualTiltRollEnabled(this);
        manualTiltSet = false;
        manualRollSet = false;
        if (manualMode) {
            tiltLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTiltEntry();
                }
            });
            tiltManualText.setVisibility(View.VISIBLE);

            rollLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRollEntryDialog();
                }
            });
            rollManualText.setVisibility(View.VISIBLE);
        }

        // With a site, the target and error views are shown. Tilt and roll targets are shown only
        // when the tool supplies those angles, that is, outside manual mode.
        if (antennaSiteId != null) {
            azimuthTargetLabel.setVisibility(View.VISIBLE);
            azimuthTargetText.setVisibility(View.VISIBLE);
            if (targetAzimuth != null) {
                azimuthTargetText.setText(targetAzimuthStr + "\u00B0");
            }

            azimuthErrorLabel.setVisibility(View.VISIBLE);
            azimuthErrorText.setVisibility(View.VISIBLE);

            if(!manualMode) {
                tiltTargetRow.setVisibility(View.VISIBLE);

                // A target tilt is shown as its magnitude with a direction arrow, matching
                // updateTiltDisplay: -3 shows a down arrow and "3.0°", and 0 shows no arrow.
                if (targetTilt != null) {
                    Double pos = targetTilt;
                    if (pos == 0) {
                        tiltTargetImage.setImageDrawable(null);
                    } else {
                        if (pos < 0) {
                            pos = -pos;
                            tiltTargetImage.setImageDrawable(arrowDownDrawable);
                        } else {
                            tiltTargetImage.setImageDrawable(arrowUpDrawable);
                        }
                    }
                    tiltTargetText.setText(formatDegrees(pos));
                }
                tiltErrorRow.setVisibility(View.VISIBLE);

                rollTargetRow.setVisibility(View.VISIBLE);
                // Roll targets use the same arrow pairing as updateRollDisplay: negative gives
                // up-left and down-right, positive the reverse.
                if (targetRoll != null) {
                    Double pos = targetRoll;
                    if (pos == 0) {
                        rollTargetIconLeft.setImageDrawable(null);
                        rollTargetIconRight.setImageDrawable(null);
                    } else {
                        if (pos < 0) {
                            pos = -pos;
                            rollTargetIconLeft.setImageDrawable(arrowUpDrawable);
                            rollTargetIconRight.setImageDrawable(arrowDownDrawable);
                        } else {
                            rollTargetIconLeft.setImageDrawable(arrowDownDrawable);
                            rollTargetIconRight.setImageDrawable(arrowUpDrawable);
                        }
                    }
                    rollTargetText.setText(formatDegrees(pos));
                }
                rollErrorRow.setVisibility(View.VISIBLE);
            }
        } else {
            // In quick measure mode (no site) the AGL height can be edited by hand. The editor's
            // result returns through REQUEST_AGL_EDITOR to handleAglResult.
            aglText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAglEditor();
                }
            });
        }

        // The widget target is set whenever the target string is numeric, independently of the
        // site check above.
        if (AppUtils.isNumeric((targetAzimuthStr))) {
            azimuthWidget.setTarget((Double.parseDouble(targetAzimuthStr)));
        }

        if (AppUtils.isSimulationModeEnabled(this)) {
            TextView watermark = (TextView) findViewById(R.id.measure_simulation_watermark);
            watermark.setVisibility(View.VISIBLE);
        }

        btButton = (Button) findViewById(R.id.qm_bluetooth_status);
        if (AppUtils.isBtRangefinderEnabled(this)) {
            btButton.setVisibility(View.VISIBLE);
            btButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothLink.getInstance(QuickMeasureActivity.this).openDeviceList(QuickMeasureActivity.this);
                }
            });
        }

        // Each tap cycles the mount through 0, 1, 2, 3 and back to 0.
        altMountIndex = 0;
        altMountLayout = (RelativeLayout) findViewById(R.id.alt_mount);
        altMountImage = (ImageView) findViewById(R.id.alt_mount_img);
        altMountText = (TextView) findViewById(R.id.alt_mount_txt);
        if (AppUtils.isAltMountEnabled(this)) {
            updateAltMount();
            altMountLayout.setVisibility(View.VISIBLE);
            altMountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    altMountIndex++;
                    if (altMountIndex > 3) altMountIndex = 0;
                    updateAltMount();
                }
            });
        } else {
            altMountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the tool sends "-". It restores the placeholders and resets the change-detection
     * caches to their sentinels, so the next valid line redraws everything. Azimuth, battery and
     * integrity caches are not reset here.
     */
    private void resetDisplays() {
        latView.setText(R.string.lat_placeholder);
        lonView.setText(R.string.lon_placeholder);
        lastLongitude = 400;
        lastLatitude = 400;

        azimuthMeasuredText.setText(R.string.angle_placeholder);
        tiltMeasuredText.setText(R.string.angle_placeholder);
        rollMeasuredText.setText(R.string.angle_placeholder);
        tiltMeasuredValue = 999.9;
        rollMeasuredValue = 999.9;

        String distanceLabel = getResources().getString(R.string.agl_placeholder);
        aglText.setText(getResources().getString(R.string.agl_height) + distanceLabel);
        lastAgl = null;
    }

    /**
     * Shows the numeric entry built by showTiltEntry or showRollEntryDialog; the title argument is
     * not used. OK parses the text. A non-numeric or unparsable entry resets the current angle
     * through resetManualEntry, and a number is signed by the field's direction and applied
     * through applyManualAngle.
     */
    private void showAngleEntryDialog(String title) {
        final InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        TextView keyBoardInput = entryField.getEditText();
        keyBoardInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keyBoardInput.setTextSize(24);
        keyBoardInput.setTypeface(null, Typeface.BOLD);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(entryField)
                .setPositiveButton(R.string.op_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                            String entry = entryField.getText();
                            if (AppUtils.isNumeric((entry))) {
                                Double value = AppUtils.parseDoubleOrNull(entry);
                                if (value == null) {
                                    resetManualEntry();
                                    return;
                                }

                                // The direction buttons set the sign, since the key listener
                                // allows no minus key. Zero is left unchanged so it is never
                                // stored as -0.0.
                                if (entryField.isNegative()) {
                                    if (value != 0) {
                                        value = -value;
                                    }
                                }

                                applyManualAngle(value);
                            } else {
                                resetManualEntry();
                            }
                        }
                    })
                .setNegativeButton(R.string.op_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        }
                    });

        final AlertDialog dialog = builder.create();
        // Pressing Enter or the IME Done action triggers the OK button, so the value is applied
        // without tapping OK.
        entryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog.show();
        entryField.requestFocus();

        // Forces the soft keyboard open for the new field. Both dialog buttons toggle it closed
        // again with HIDE_NOT_ALWAYS.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * With direction 0, the parsed value keeps its sign and the field is rewritten to show its
     * magnitude. With 1 or -1, the magnitude takes that sign. Example: text "3.5" with direction
     * -1 gives -3.5, so field.value is "-3.5". An unparsable entry leaves everything unchanged.
     */
    private void applyManualValue(int direction, SiteRecord.Field field, AntennaEditableField entryField) {
        Double value = AppUtils.parseDoubleOrNull(entryField.getText());
        if (value == null) return;
        if (direction != 0) {
            if (value < 0) {
                value = -value;
            }
            value *= direction;
        }
        field.value = formatValue(value);
        final String positive = (value < 0) ? formatValue(-value) : formatValue(value);
        if (direction == 0) {
            entryField.setText(positive);
        }
        entryField.setBtnState(value);
    }

    /**
     * Builds the entry field for one angle. flags selects the input class and number options, and
     * -1 for either bound means no range filter.
     */
    private AntennaEditableField createAngleEntry(int labelId, int hintId, String value, int flags, int min, int max) {
        AntennaEditableField field = new AntennaEditableField(this);
        field.setLabel(labelId);
        field.setText(value);
        field.setInputType(flags);
        field.setHint(hintId);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});

        // For number or phone input, DigitsKeyListener accepts only digits plus the sign and
        // decimal point the flags allow. The tilt and roll dialogs pass DECIMAL without SIGNED, so
        // no minus can be typed.
        int numberBase = flags & InputType.TYPE_MASK_CLASS;
        if ((numberBase == InputType.TYPE_CLASS_NUMBER) || (numberBase == InputType.TYPE_CLASS_PHONE)) {
            boolean signed = (flags & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
            boolean decimal = (flags & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
            field.setKeyListener(DigitsKeyListener.getInstance(Locale.getDefault(), signed, decimal));
        }

        // The range filter is applied only when both bounds are given, and it is set after the
        // 30-character length filter.
        if ((min != -1) && (max != -1)) {
            field.setFilters(new InputFilter[] {new MinMaxInputFilter(min, max)});
        }

        return field;
    }

    /**
     * Clears the manual value for the angle in currentItem and restores its placeholder and 999.9
     * sentinel. Ids other than 22 and 23 are ignored.
     */
    private void resetManualEntry() {
        switch(currentItem.id) {
            case 22: // TILT
                manualTiltSet = false;
                tiltMeasuredText.setText(R.string.angle_placeholder);
                tiltMeasuredValue = 999.9;
                if (tiltIcon.getDrawable() != null)
                    tiltIcon.setImageDrawable(null);
                break;

            case 23: // ROLL
                manualRollSet = false;

                rollMeasuredText.setText(R.string.angle_placeholder);
                rollMeasuredValue = 999.9;

                if (rollIconLeft.getDrawable() != null) {
                    rollIconLeft.setImageDrawable(null);
                }
                if (rollIconRight.getDrawable() != null) {
                    rollIconRight.setImageDrawable(null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Records an accepted manual angle and draws it with the same arrow logic as the tool
     * readings. saveAlignment and onMessageReceived read manualTilt and manualRoll.
     */
    private void applyManualAngle(double value) {
        switch (currentItem.id) {
            case 22: // TILT
                updateTiltDisplay(value);
                manualTilt = value;
                manualTiltSet = true;
                break;

            case 23: // ROLL
                updateRollDisplay(value);
                manualRoll = value;
                manualRollSet = true;
                break;

            default:
                break;
        }
    }

    /**
     * XORs the low byte of every character before the last '*' and compares the result with the
     * hex text after it. Example: "AB*03" gives 0x41 ^ 0x42 = 0x03, so it is valid. A line with no
     * '*', or with '*' as its first character, is invalid.
     */
    private boolean validateChecksum(String data) {
        boolean valid = false;
        if (data != null) {
            int markPos = data.lastIndexOf('*');
            if (markPos > 0) {
                String checkCodeText = data.substring(markPos+1);

                // Text after '*' that is empty or not hex makes the line invalid.
                long checkCode;
                try {
                    checkCode = Integer.parseInt(checkCodeText, 16);
                } catch (NumberFormatException e) {
                    return false;
                }
                long sum = 0;
                for (int i = 0; i < markPos; i++) {
                    sum ^= data.charAt(i) & 0xFF;
                }
                if (sum == checkCode) valid = true;
            }
        }
        return valid;
    }

    private boolean isVerifying() {
        return verifying.get();
    }

    /**
     * Simulation jitter added to the azimuth. Each call advances a 6° step through 0° to 174° over
     * 30 calls, and the magnitude 1 - sin(angle) is scaled by 1.5. Index 0 gives 1.5, and index 5
     * gives 0.5 × 1.5 = 0.75, rounded to 0.8. Index 15 hits sin 90°, the magnitude becomes 0 and
     * the sign flips, so the sign alternates every 30 calls.
     */
    private double nextWobble() {
        double mag = (1 - Math.sin(Math.toRadians(wobbleIndex*6)));
        if (Math.abs(mag) < 0.001) mag = 0;

        if (mag == 0) wobbleDirection = -wobbleDirection;
        if (wobbleDirection < 0) mag = -mag;

        double angle = mag * 1.5;

        wobbleIndex++;
        if (wobbleIndex >= wobblePeriodInt) wobbleIndex = 0;
        angle = Math.round(angle*10.0)/10.0;
        return angle;
    }

    /**
     * Passes the current height with one decimal. When no source has been recorded yet (aglSource
     * is empty, as set in onCreate), the user source label is sent.
     */
    private void openAglEditor() {
        Intent i = new Intent(this, AGLEditActivity.class);
        String value = String.format(Locale.US, "%.1f", aglValue);
        i.putExtra("AGL_VALUE", value);
        if (aglSource.isEmpty()) {
            i.putExtra("AGL_SOURCE", getString(R.string.src_user));
        } else {
            i.putExtra("AGL_SOURCE", aglSource);
        }
        startActivityForResult(i, REQUEST_AGL_EDITOR);
    }

    /**
     * Shown when Verify is chosen in manual mode before both angles are entered. onPause is called
     * directly after showing it to detach the data source and stop the tone. Both buttons call
     * onResume to reattach, and Verify then starts verification anyway.
     */
    private void showIncompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(QuickMeasureActivity.this)
                .setTitle(R.string.tilt_roll_incomplete)
                .setMessage(R.string.tilt_roll_incomplete_detail)
                .setPositiveButton(R.string.verify,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onResume();
                                startVerification();
                            }
                        })
                .setNegativeButton(R.string.op_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onResume();
                            }
                        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        onPause();
    }

    /**
     * Attaches this activity as the data listener. While the USB tool is busy it only refreshes
     * the display. With wireless on and no stored device address it opens the device picker, and
     * onActivityResult then stores the address. With an address, or with wireless off, it clears
     * verifyStopped and attaches the processor and, when enabled, the rangefinder.
     */
    private void connectDataSource() {
        invalidateOptionsMenu();
        if (toolBusy) {
            Logger.d("onConnect() USB Connected.");
            refreshDataSource();
        } else {
            if (AppUtils.isWirelessNetworkEnabled(this)) {
                String activeDeviceAddress = AlignerProcessor.getInstance(this).getDeviceAddress();
                if ((activeDeviceAddress == null) || activeDeviceAddress.isEmpty()) {
                    Intent intent = new Intent(this, BLEDeviceListActivity.class);
                    this.startActivityForResult(intent, REQUEST_BLUETOOTH_SELECT_DEVICE);
                } else {
                    Logger.d("Starting comms BLE @%s", activeDeviceAddress);
                    // With a stored BLE address, the attach is posted 100 ms later on the UI
                    // thread rather than done immediately.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyStopped = false;
                            AlignerProcessor.getInstance(QuickMeasureActivity.this).attach(QuickMeasureActivity.this, QuickMeasureActivity.this);
                            if (AppUtils.isBtRangefinderEnabled(QuickMeasureActivity.this))
                                BluetoothLink.getInstance(QuickMeasureActivity.this).setListener(QuickMeasureActivity.this, QuickMeasureActivity.this);
                        }
                    }, 100);
                }
            } else {
                verifyStopped = false;
                AlignerProcessor.getInstance(this).attach(this, this);
                if (AppUtils.isBtRangefinderEnabled(QuickMeasureActivity.this))
                    BluetoothLink.getInstance(QuickMeasureActivity.this).setListener(QuickMeasureActivity.this, QuickMeasureActivity.this);
            }
        }
    }

    /**
     * Passing null as the listener detaches this activity from both sources. Setting verifyStopped
     * ends any VerifyTask that is waiting for samples.
     */
    private void disconnectDataSource() {
        AlignerProcessor.getInstance(this).attach(this, null);
        BluetoothLink.getInstance(this).setListener(this, null);
        verifyStopped = true;
        invalidateOptionsMenu();
    }

    private ProgressDialog invalidDialog;
    /**
     * The reference is cleared only when the dialog was showing, so showInvalidDialog can keep
     * reusing a dialog that was created but never shown.
     */
    private void dismissInvalidDialog() {
        if ((invalidDialog != null)) {
            if (invalidDialog.isShowing()) {
                invalidDialog.dismiss();
                invalidDialog = null;
            }
        }
    }

    /**
     * Maps closeness from 0 (at or beyond maxToneError off target) to 1 (on target) onto the beep
     * length and the gap between beeps. At 0 that is 1000 ms on and 250 ms off; at 1 it is 150 ms
     * on and 50 ms off; at 0.5 it is 575 ms and 150 ms. The frequency itself is derived in the
     * tone thread.
     */
    private void setToneCloseness(double toneCloseness) {
        // Frequency scales 440Hz..3kHz
        this.toneCloseness = toneCloseness;

        long durationRange = 850;       //1000 - 150;
        long stepRange     = 200;       // (50..250)

        // 1..0 * 850 = 850..0
        this.toneDurationMs = 1000 - (int)Math.round(toneCloseness * durationRange);
        this.toneStepMs = 250 - (int)Math.round(toneCloseness*stepRange);
    }

    /**
     * Clearing toneRunning ends the loop. join() then blocks the calling (UI) thread until the
     * tone thread has finished its current write or sleep and released the AudioTrack.
     */
    private void stopTone() {
        toneRunning = false;
        if (toneThread != null) {
            try {
                toneThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            toneThread = null;
        }
    }

    /**
     * Starts a thread that streams a sine beep through an AudioTrack until toneRunning is cleared.
     * Each beep plays toneRemaining samples, the track then pauses for toneStepDelay ms, and the
     * next beep starts after the latest closeness values are latched.
     */
    private void startTone() {
        toneRunning = true;
        toneThread = new Thread() {
            @Override
            public void run() {
                setPriority(Thread.MAX_PRIORITY);
                int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The sample buffer is at least 2048 long. The same count is used for the samples
                // array and for every write.
                if (minSize <= 2048) {
                    minSize = 2048;
                }

                // The tone parameters are latched only when a beep starts. Changes made by
                // setToneCloseness during a beep are heard from the next beep on.
                beepCloseness = toneCloseness;
                toneRemaining = (long) ( (toneDurationMs / 1000.0) / secondsPerSample);
                toneStepDelay = toneStepMs;
                tonePhase     = 0;

                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

                short samples[]       = new short[minSize];

                int amp  = 10000;
                double twopi = 8.*Math.atan(1.);

                // start audio
                audioTrack.play();

                while(toneRunning) {
                    if (toneRemaining > 0) {
                        int bufferSize = minSize;
                        if (minSize > toneRemaining) {
                            bufferSize = (int)toneRemaining;
                        }
                        // Pitch rises linearly with closeness from 440 Hz at 0 to 440 + 2560 =
                        // 3000 Hz at 1. The phase advances by 2π·f/44100 per sample, and amplitude
                        // 10000 stays within the 16-bit range.
                        double frequency = 440.0 + (beepCloseness * (2560.0));
                        for(int i=0; i < bufferSize; i++) {
                            samples[i] = (short)(amp*Math.sin(tonePhase));
                            tonePhase += (twopi * frequency) / sampleRate;
                        }
                        // The final chunk of a beep is shorter than the buffer, so the rest is
                        // zero-filled and the full buffer is still written. Example: 200 samples
                        // left of a 2048 buffer leaves 1848 samples of silence.
                        if (minSize > toneRemaining) {
                            for(int i = bufferSize; i < minSize; i++) {
                                samples[i] = 0;
                            }
                        }
                        toneRemaining -= bufferSize;
                        audioTrack.write(samples, 0, minSize);
                    } else {
                        // Between beeps the track is paused and the closeness, length and delay
                        // are re-read, so a change from setToneCloseness is heard from the next
                        // beep on.
                        try {
                            // Pause between beeps
                            audioTrack.pause();
                            Thread.sleep(toneStepDelay);

                            // Update next iteration
                            beepCloseness = toneCloseness;
                            toneRemaining = (long)( (toneDurationMs / 1000.0) / secondsPerSample);
                            toneStepDelay = toneStepMs;
                            tonePhase = 0;

                            // Start audio
                            audioTrack.play();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } // while
                // Runs once the loop exits, which lets the join in stopTone return.
                audioTrack.stop();
                audioTrack.release();
            } // run
        };
        toneThread.start();
    }

    /**
     * Field 22 is the tilt entry in the site record. currentItem tells resetManualEntry and
     * applyManualAngle which angle the dialog edits.
     */
    private void showTiltEntry() {
        String initialValue = null;
        if (manualTiltSet) initialValue = formatDegrees(manualTilt);

        currentItem = site.fields.get(22);
        entryField = createAngleEntry(R.string.mechanical_tilt, currentItem.hintRes, initialValue,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                currentItem.minValue, currentItem.maxValue);
        entryField.setThresholds(R.string.tilt_up, R.drawable.btn_arrow_up_blue, R.drawable.btn_arrow_up_gray);
        entryField.setNegativeResources(R.string.tilt_down, R.drawable.btn_arrow_dn_blue, R.drawable.btn_arrow_dn_gray);
        // Direction 0 normalises any preset value: its sign is kept in field 22 and the field
        // shows the magnitude before the dialog opens.
        applyManualValue(0, currentItem, entryField);

        entryField.setDirectionLabel(R.string.select_up_down, false);
        // The left button makes the value positive (tilt up) and the right button makes it
        // negative (tilt down). This matches updateTiltDisplay, where negative tilt points down.
        entryField.setLBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyManualValue(1, currentItem, entryField);
            }
        });
        entryField.setRBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyManualValue(-1, currentItem, entryField);
            }
        });
        showAngleEntryDialog(getString(R.string.manual_tilt_entry));
    }

    /**
     * Same flow as showTiltEntry for field 23. Here the left button gives a positive
     * (counter-clockwise label) roll and the right button a negative (clockwise label) roll.
     */
    private void showRollEntryDialog() {
        String initialValue = null;
        if (manualRollSet) initialValue = formatDegrees(manualRoll);

        currentItem = site.fields.get(23);
        entryField = createAngleEntry(R.string.mechanical_roll, currentItem.hintRes, initialValue,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                currentItem.minValue, currentItem.maxValue);
        entryField.setThresholds(R.string.roll_ccw, R.drawable.btn_tilt_left_blue, R.drawable.btn_tilt_left_gray);
        entryField.setNegativeResources(R.string.roll_cw, R.drawable.btn_tilt_right_blue, R.drawable.btn_tilt_right_gray);
        applyManualValue(0, currentItem, entryField);

        entryField.setDirectionLabel(R.string.select_ccw_cw, false);
        entryField.setLBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyManualValue(1, currentItem, entryField);
            }
        });
        entryField.setRBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyManualValue(-1, currentItem, entryField);
            }
        });
        showAngleEntryDialog(getString(R.string.manual_roll_entry));
    }

    /**
     * Captures the whole window into a bitmap 100 px taller than the screen, with a white band on
     * top. The timestamp is drawn at baseline 40 and the note at baseline 90, both with the 40 px
     * grey textPaint. The image is saved as a timestamped JPEG in the public Pictures folder,
     * under the app name, and then media-scanned.
     */
    private void saveScreenshot() {
        AppUtils.hideKeyboard(this);
        View report = findViewById(android.R.id.content).getRootView();
        report.setDrawingCacheEnabled(true);
        report.buildDrawingCache(true);
        Bitmap bm = Bitmap.createBitmap(report.getDrawingCache());
        report.setDrawingCacheEnabled(false);
        int width = bm.getWidth();
        int height = bm.getHeight();
        // The screen capture is drawn at y = 100, below the band that holds the text lines.
        Bitmap notesBm = Bitmap.createBitmap(width, height+100, Bitmap.Config.ARGB_8888);
        notesBm.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(notesBm);
        canvas.drawBitmap(bm, 0, 100, null);
        if (timestampStr != null)
            canvas.drawText(timestampStr, 0, 40, textPaint);
        if (imageNote != null)
            canvas.drawText(imageNote, 0, 90, textPaint);

        final String timeStamp = AppUtils.buildTimestamp(new Date());

        final File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                File.separator + getResources().getString(R.string.app_name));

        AppUtils.ensureDirectory(outDir);
        final File outFile = new File(outDir, timeStamp + ".jpg");
        AppUtils.saveJpeg(notesBm, outFile);
        // Scanning the new file registers it with the media store so gallery apps can list it; the
        // completion callback does nothing.
        MediaScannerConnection.scanFile(this, new String[]{outFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }

    private void setImageNote(String note) {
        imageNote = note;
        saveScreenshot();
    }

    /**
     * Asks for an optional note before saving the screenshot. Done saves with the typed text as
     * the note, and Skip saves with no note, because imageNote is cleared here first.
     */
    private void showNoteDialog() {
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The timestamp is taken when the dialog opens, not when the image is saved.
        timestampStr = new SimpleDateFormat(getResources().getString(R.string.date_stamp_24hr_brackets), Locale.US).format(new Date());
        imageNote = null;
        final InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(QuickMeasureActivity.this)
                .setTitle(R.string.image_notes)
                .setView(input)
                .setPositiveButton(R.string.op_done,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                                setImageNote(input.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.skip,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                                saveScreenshot();
                            }
                        });
        final AlertDialog dialog = builder.create();
        input.setOnEditorActionListener (new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog.show();
        input.requestFocus();

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void showInvalidDialog() {
        // The dialog is reused while it exists. dismissInvalidDialog clears it only after it has been
        // shown.
        if (invalidDialog == null) {
            invalidDialog = new ProgressDialog(QuickMeasureActivity.this);
            invalidDialog.setMessage(getResources().getString(R.string.invalid_data));
        }
        if (!invalidDialog.isShowing())
            invalidDialog.show();
    }

    /**
     * Samples beyond maxSamples are dropped. Between verifications the list therefore fills with
     * the first 50 readings, and collectSamples clears it at its start.
     */
    private void addMeasurement(Measurement m) {
        synchronized(measurements) {
            if (measurements.size() < maxSamples)
                measurements.add(m);
        }
    }

    private void startVerification() {
        verify();
    }

    /**
     * The task runs on the thread pool executor, not the default serial one, so it does not wait
     * behind other AsyncTasks.
     */
    private void verify() {
        if (isVerifying()) {
            return;
        }

        new VerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the averaged result into the site's numbered fields, sets RESULT_OK and closes the
     * screen. Date and time come from the tool's GPS only when it reported a lock and a date;
     * otherwise the device clock is used.
     */
    private void saveAlignment() {
        if (!result.locked || result.gpsDate.isEmpty()) {
            Date now = new Date();
            site.fields.get(18).value = AppUtils.formatDateYmd(now);            // date
            site.fields.get(19).value = AppUtils.formatTime(now);               // time
        } else {
            site.fields.get(18).value = result.gpsDate;
            site.fields.get(19).value = result.gpsTime;
        }

        site.fields.get(20).value = formatValue(result.azimuth);      // azimuth
        site.fields.get(21).value = result.source;                    // azimuth source

        // Manual override
        if (manualMode) {
            if (manualTiltSet)
                site.fields.get(22).value = formatValue(manualTilt);
            if (manualRollSet)
                site.fields.get(23).value = formatValue(manualRoll);
        } else {
            site.fields.get(22).value = formatValue(result.tilt);      // tilt
            site.fields.get(23).value = formatValue(result.roll);      // roll
        }

        site.fields.get(24).value = AppUtils.formatDecimalDegrees(result.latitude);    // latitude
        site.fields.get(26).value = AppUtils.formatDecimalDegrees(result.longitude);   // longitude

        site.fields.get(25).value = result.latitudeUnits;                   // latitude units
        site.fields.get(27).value = result.longitudeUnits;                  // longitude units

        // Elevation is converted to the display unit and then truncated to a whole number, so
        // 123.9 is stored as "123". If the conversion returns null, field 28 keeps its previous
        // value.
        Double elevationM = AppUtils.convertIfImperial(result.altitude, AppUtils.isDisplayUnitsEnabled(this));        // elevation integer
        if (elevationM != null)
            site.fields.get(28).value = String.format(Locale.US, "%d", elevationM.intValue());

        site.fields.get(29).value = AppUtils.getDistanceUnitLabel(this);      // elevation units

        // The AGL height, its unit label and the upper-cased laser source label are written only
        // when aglValue is set. onCreate starts it at 0.0.
        if (aglValue != null) {
            site.fields.get(30).value = String.format(Locale.US, "%.1f", aglValue);
            site.fields.get(32).value = getString(R.string.src_laser).toUpperCase(Locale.getDefault());
            site.fields.get(31).value = AppUtils.getDistanceUnitLabel(this);
        }

        site.fields.get(33).value = result.integrity;

        if (result.locked) {
            site.fields.get(38).value = "1";
        } else {
            site.fields.get(38).value = "0";
        }
        // A null precision, as left by an unparsable version-2 field, is stored as an empty
        // string.
        site.fields.get(39).value = (result.precision != null) ? result.precision.toString() : "";
        site.fields.get(40).value = result.quality;
        if (AppUtils.isSimulationModeEnabled(this)) {
            site.fields.get(41).value = getString(R.string.simulation);
        } else {
            site.fields.get(41).value = result.status;
        }

        // Alternate mount
        if (AppUtils.isAltMountEnabled(this)) {
            site.fields.get(50).value = String.format(Locale.US, "%d", altMountIndex);
        } else {
            site.fields.get(50).value = "0";
        }

        // Hash of the position and alignment values
        String fullStr   = AppUtils.computeCrc32Hash(
                site.fields.get(24).value, // latitude
                site.fields.get(25).value, // latitude units
                site.fields.get(26).value, // longitude
                site.fields.get(27).value, // longitude units
                site.fields.get(28).value, // elevation
                site.fields.get(20).value, // azimuth
                site.fields.get(21).value, // azimuth source
                site.fields.get(22).value, // tilt
                site.fields.get(23).value  // roll
        );

        // The CRC is computed from the field strings already written above, so these assignments
        // must come before it. The hex text is stored with a "0x" prefix in field 42.
        site.fields.get(42).value = "0x" + fullStr;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the azimuth difference message and offers to accept or realign. onPause is called
     * right after showing it, so tool data stops while the dialog is up. Accept saves and
     * finishes; realign calls onResume to reconnect.
     */
    private void showVerifyResult() {
        String[] args = { AppUtils.formatDeclination(result.azimuth, targetAzimuthStr) };
        final Resources resources = getResources();
        String message = String.format(Locale.US, resources.getString(R.string.antenna_alignment_difference), args);

        // Check to see if we have a valid tolerance value
        String atlText = site.fields.get(5).value;
        // Field 5 holds the tolerance text; when it is empty, no tolerance check is made. Example:
        // a difference of -2.5 with tolerance "2" gives |−2.5| > 2, so the not-in-tolerance
        // message is used.
        Double difference = AppUtils.subtractDeclination(result.azimuth, targetAzimuthStr);
        if (!atlText.isEmpty()) {
            if (Math.abs(difference) > Double.parseDouble(atlText))
                message = String.format(Locale.US, resources.getString(R.string.antenna_alignment_difference_not_in_tolerance), args[0], atlText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(QuickMeasureActivity.this)
                .setTitle(R.string.measured_azimuth)
                .setMessage(message)
                .setPositiveButton(R.string.op_accept,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveAlignment();
                            }
                        })
                .setNegativeButton(R.string.reallign,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Restart comms
                                onResume();
                            }
                        });
        final AlertDialog verifyResultDialog = builder.create();
        verifyResultDialog.show();
        onPause();
    }

    /**
     * The editor returns both values as strings; updateAglText keeps them only for the user or
     * laser source.
     */
    private void handleAglResult(Intent data) {
        String source = data.getStringExtra("AGL_SOURCE");
        String value = data.getStringExtra("AGL_VALUE");
        updateAglText(value, source);
    }

    @Override
    public void onBackPressed() {
        Logger.d("onBackPressed()");
        super.onBackPressed();
    }

    /**
     * Reads the antenna ID, list index and target angles from the intent, loads that site's record
     * (or creates an empty one for quick measure), and then builds the views. Target angles that
     * are missing or unparsable stay null, and their error readouts are then not computed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_measure);
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        antennaSiteId = intent.getStringExtra("ANTENNA_SITE_ID");
        // -1 is passed to getSurvey when the intent has no index.
        antennaIndex = intent.getIntExtra("ANTENNA_DETAILS_INDEX_IN_LIST", -1);
        targetAzimuthStr = intent.getStringExtra("ANTENNA_DETAILS_TARGET_AZIMUTH");
        if (targetAzimuthStr != null) {
            targetAzimuth = AppUtils.parseDoubleOrNull(targetAzimuthStr);
        }
        targetTiltText = intent.getStringExtra("ANTENNA_DETAILS_TARGET_TILT");
        if (targetTiltText != null) {
            targetTilt = AppUtils.parseDoubleOrNull(targetTiltText);
        }
        targetRollText = intent.getStringExtra("ANTENNA_DETAILS_TARGET_ROLL");
        if (targetRollText != null) {
            targetRoll = AppUtils.parseDoubleOrNull(targetRollText);
        }

        // With aglValue at 0.0 and no source, openAglEditor starts from 0.0 and the user source
        // until a height arrives.
        lastAgl = 0.0;
        aglValue = 0.0;
        aglSource = "";

        measurements = new ArrayList<Measurement>(maxSamples);
        toneRunning = false;

        if (antennaSiteId != null) {
            FileSurveyRepository source = FileSurveyRepository.getInstance(this);
            site = source.getSurvey(antennaSiteId, antennaIndex);
            if (actionBar != null) {
                actionBar.setTitle(R.string.align_antenna);
            }
        } else {
            site = new SiteRecord();
            if (actionBar != null) {
                actionBar.setTitle(R.string.quick_measure);
            }
        }

        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolBusy = false;
        // initViews must run after the intent fields above are set, because it decides which
        // target rows to show from them.
        initViews();

        // The first link-state callback with any state other than 99 is treated as a change and
        // redraws the Bluetooth button.
        btState = 99;
        btIconRes = 0;

        Locale.getDefault().getLanguage();
    }

    /**
     * Runs before onResume when returning from a launched activity, so a device address stored
     * here is used by the connectDataSource call in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("onActivityResult(" + requestCode + "," + resultCode + ")");
        switch(requestCode) {
            case 2001:
            case 2002:
                break;

            case 2003: {
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothLink.setState(2);
                }
            }
            break;

            case REQUEST_AGL_EDITOR: {
                if (resultCode == Activity.RESULT_OK) {
                    handleAglResult(data);
                }
            }
            break;

            case REQUEST_BLUETOOTH_SELECT_DEVICE:
            case REQUEST_BLUETOOTH_SELECT_DEVICE_LOCATOR: {
                // The picked address is stored in the aligner processor; the actual attach happens
                // in connectDataSource on the following onResume.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String address = extras.getString("device_address");

                    AlignerProcessor.getInstance(this).setDeviceAddress(address);
                    verifyStopped = false;
                    if (AppUtils.isBtRangefinderEnabled(this)) {
                        BluetoothLink.getInstance(this).setListener(this, this);
                    }
                } else {
                    // Cancelling the picker that connectDataSource opened closes the screen, since
                    // there is no device to read from.
                    if (requestCode == REQUEST_BLUETOOTH_SELECT_DEVICE) {
                        finish();
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quick_measure_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_measure_screen_shot) {
            showNoteDialog();
        } else if (id == R.id.action_measure_verify) {
            // In manual mode, both angles must be entered before verifying; otherwise the
            // incomplete dialog offers to verify anyway or cancel.
            if(manualMode && (!manualTiltSet || !manualRollSet)) {
                showIncompleteDialog();
            } else {
                startVerification();
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here ends a running verification through verifyStopped and stops the tone
        // thread. The tone checkbox keeps its checked state, but the tone is started again only by
        // tapping it.
        disconnectDataSource();
        stopTone();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Verify is offered only when aligning a site, and the screenshot action only in quick
        // measure.
        if (antennaSiteId != null) {
            menu.findItem(R.id.action_measure_verify).setVisible(true);
            menu.findItem(R.id.action_measure_screen_shot).setVisible(false);
        } else {
            menu.findItem(R.id.action_measure_verify).setVisible(false);
            menu.findItem(R.id.action_measure_screen_shot).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only communicate with external hardware while in the foreground.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        // The connection is made only when the first entry in the running-process list reports
        // foreground importance or higher.
        if ((procInfo != null) &&
                (procInfo.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
            connectDataSource();
        }

        // The tone checkbox appears only when aligning a site with tone alignment enabled.
        // Checking it starts the tone thread and unchecking it stops the thread.
        if ((antennaSiteId != null) && AppUtils.isToneAlignEnabled(this)) {
            toneCheckBox.setVisibility(View.VISIBLE);
            toneCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked) {
                        startTone();
                    } else {
                        stopTone();
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        Logger.d("onStop()");
        super.onStop();
    }

    /**
     * Treated like the back key: the screen closes.
     */
    @Override
    public void onDialogCancelled() {
        onBackPressed();
    }

    /**
     * Shows the new state through AlignerProcessor.showStatus and then redraws the data source
     * row.
     */
    @Override
    public void onStateChanged(final int newState) {
        AlignerProcessor.showStatus(this, newState);
        refreshDataSource();
    }

    /**
     * While busy, refreshDataSource shows the USB entry in place of the aligner connection.
     */
    @Override
    public void onBusyChanged(final boolean newState) {
        toolBusy = newState;
        refreshDataSource();
    }

    @Override
    public void onBinaryReceived(byte[] buffer) {
    }

    /**
     * A rangefinder line with a numeric distance ends the Bluetooth session and is taken as a
     * laser AGL height.
     */
    @Override
    public void onData(String message) {
        String distance = PltitFormatter.formatPltit(this, message);
        if ((distance != null) && AppUtils.isNumeric((distance))) {
            BluetoothLink.getInstance(QuickMeasureActivity.this).disconnect();
            updateAglText(distance, getString(R.string.src_laser).toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * Handles one tool line. "-" resets the displays. A line with fewer than 3 fields, a failed
     * checksum (checked only while the processor is enabled) or a wrong field count for its
     * version shows the invalid-data dialog, and the line is dropped. Each valid line becomes a
     * Measurement that is added to the sample list and drawn.
     */
    @Override
    public void onMessageReceived(String message) {
        if (message.equalsIgnoreCase("-")) {
            resetDisplays();
            return;
        }

        // Also watch for a change in device state, and update display if changed.
        int newDeviceState = AlignerProcessor.getInstance(this).getConnection().getState();
        // deviceState is cached by refreshDataSource, so a state change found on a data line
        // redraws the row even without an onStateChanged call.
        Logger.d("DS Name:%s State:%d NewState:%d", deviceName, deviceState, newDeviceState);
        if (deviceState != newDeviceState) {
            refreshDataSource();
        }

        // Splits on commas and trims spaces around them. Empty fields between commas are kept, but
        // trailing empty fields are dropped by String.split and reduce the count.
        List<String> fields = Arrays.asList(message.split("\\s*,\\s*"));

        if ((AlignerProcessor.getInstance(this).isEnabled() && !validateChecksum(message)) || (fields.size() < 3)) {
            showInvalidDialog();
            return;
        }
        dismissInvalidDialog();

        int version;
        try {
            // Field 1 is the format version; non-numeric text is logged and treated as version 1.
            version = Integer.parseInt(fields.get(1));
        } catch (NumberFormatException ex) {
            FirebaseCrashlytics.getInstance().log("SA Version " + ex.toString());
            version = 1;
        }

        // Version 1 must have exactly 17 fields, and version 2 or later at least 22, since fields
        // up to index 21 are read below.
        if (((version == 1) && (fields.size() != 17)) || ((version >= 2) && (fields.size() < 22))) {
            FirebaseCrashlytics.getInstance().log("SA CSV Field Count " + fields.size() + ".[" + message + "]");
            showInvalidDialog();
            return;
        }

        Measurement m = new Measurement();
        String aStr = fields.get(3);
        // Field 3 is azimuth; empty or "-" means no azimuth, which shows the placeholder below.
        if (!aStr.isEmpty() && !aStr.equalsIgnoreCase("-")){
            m.azimuth = AppUtils.parseDoubleOrNull(aStr);
            if (m.azimuth != null) {
                if (AppUtils.isSimulationModeEnabled(this)) {
                    m.azimuth += nextWobble();
                }
                // The mount offsets turn the tool's heading into the antenna's heading: left adds
                // 90°, right 270°, back 180°, and front adds nothing.
                if (AppUtils.isAltMountEnabled(this)) {
                    switch (altMountIndex) {
                        case 1:
                            m.azimuth += 90;
                            break;

                        case 2:
                            m.azimuth += 270;
                            break;

                        case 3:
                            m.azimuth += 180;
                            break;
                    }
                }

                // A single wrap each way. For example, 300° on the left mount becomes 390° and
                // then 30°.
                if (m.azimuth < 0) m.azimuth += 360;
                if (m.azimuth >= 360) m.azimuth -= 360;
            }
        } else {
            m.azimuth = null;
        }

        m.source = fields.get(4);

        // Manual mode uses the entered values, which are 0.0 until set, and ignores fields 5 and
        // 6.
        if (manualMode) {
            m.tilt = manualTilt;
            m.roll = manualRoll;
        } else {
            Double tVal = AppUtils.parseDoubleOrNull(fields.get(5));
            Double rVal = AppUtils.parseDoubleOrNull(fields.get(6));

            // Alt mount correction
            if (AppUtils.isAltMountEnabled(this)) {
                // On a side or back mount the tool's axes are swapped or reversed. Example, left
                // mount: a tool tilt of 2 and roll of -1 give antenna tilt -1 and roll -2. A
                // missing value stays null.
                switch (altMountIndex) {
                    case 1:
                        // Left
                        m.tilt = rVal;
                        m.roll = (tVal != null) ? -tVal : null;
                        break;

                    case 2:
                        // Right
                        m.tilt = (rVal != null) ? -rVal : null;
                        m.roll = tVal;
                        break;

                    case 3:
                        // Back
                        m.tilt = (tVal != null) ? -tVal : null;
                        m.roll = (rVal != null) ? -rVal : null;
                        break;

                    default:
                        // Front
                        m.tilt = tVal;
                        m.roll = rVal;
                        break;
                }
            } else {
                m.tilt = tVal;
                m.roll = rVal;
            }
        }

        // Fields 7 to 15 are read by position: latitude and units, longitude and units, altitude,
        // AGL, integrity, and battery at index 15. Index 14 is not read.
        m.latitude = AppUtils.parseDmsToDecimal(fields.get(7));
        m.latitudeUnits = fields.get(8);
        m.longitude = AppUtils.parseDmsToDecimal(fields.get(9));
        m.longitudeUnits = fields.get(10);
        m.altitude = AppUtils.parseDoubleOrNull(fields.get(11));
        m.agl = AppUtils.parseDoubleOrNull(fields.get(12));
        m.integrity = fields.get(13);
        m.battery = fields.get(15);

        // Fields 16 to 21 exist only in version 2 and later. Field 16 counts as a lock only for
        // "1", and version 1 gets neutral defaults.
        if (version >= 2) {
            m.locked = fields.get(16).equalsIgnoreCase("1");
            m.gpsDate = fields.get(17);
            m.gpsTime = fields.get(18);
            m.precision = AppUtils.parseDoubleOrNull(fields.get(19));
            m.quality = fields.get(20);
            m.status = fields.get(21);
        } else {
            m.locked = false;
            m.gpsDate = "";
            m.gpsTime = "";
            m.precision = 0.0;
            m.quality = "";
            m.status = "";
        }

        // Added before the display updates; it is dropped when the list already holds maxSamples.
        addMeasurement(m);

        // Integrity %
        if ((lastIntegrity == null) || !m.integrity.equals(lastIntegrity)) {
            // Integrity and battery are redrawn only when the text differs from the cached value.
            lastIntegrity = m.integrity;
            String iStr = m.integrity + '%';
            integrityText.setText(iStr);
        }

        // Battery
        if ((lastBattery == null) || !m.battery.equals(lastBattery)) {
            lastBattery = m.battery;
            batteryIcon.setImageDrawable(getBatteryIcon(lastBattery));
        }

        // Latitude
        if (m.latitude != null) {
            // The Double is unboxed for this comparison with the cached double, so equal values do
            // not redraw.
            if (m.latitude != lastLatitude) {
                lastLatitude = m.latitude;
                latView.setText(AppUtils.formatAngleWithUnit(this, m.latitude, m.latitudeUnits) + ", ");
            }
        } else {
            lastLatitude = 400.0;
            latView.setText(R.string.lat_placeholder);
        }

        // Longitude
        if (m.longitude != null) {
            if (m.longitude != lastLongitude) {
                lastLongitude = m.longitude;
                lonView.setText(AppUtils.formatAngleWithUnit(this, m.longitude, m.longitudeUnits));
            }
        } else {
            lastLongitude = 400.0;
            lonView.setText(R.string.lon_placeholder);
        }

        // Elevation
        if (m.altitude != null) {
            if (m.altitude != lastElevation) {
                lastElevation = m.altitude;
                Double convertedElevation = AppUtils.convertIfImperial(lastElevation, AppUtils.isDisplayUnitsEnabled(this));
                String elevationLabel = String.format(Locale.US, "%.1f", convertedElevation) + ' ' + AppUtils.getDistanceUnitLabel(this);
                elevView.setText(elevationLabel);
            }
        } else {
            lastElevation = 999999.9;
            elevView.setText("");
        }

        // Azimuth
        if (m.azimuth == null) {
            azimuthMeasuredText.setText(R.string.angle_placeholder);
            azimuthWidget.setValue(0.0);
            lastAzimuth = 999.9;
        } else {
            // The error readout and tone closeness are recomputed only when the azimuth changes
            // and a target exists.
            if (lastAzimuth != m.azimuth) {
                azimuthMeasuredText.setText(formatDegrees(m.azimuth));
                azimuthWidget.setValue(m.azimuth);

                if (targetAzimuth != null) {
                    Double error = AppUtils.angleDifference(m.azimuth, targetAzimuth);
                    if (error < 0) error = -error;
                    azimuthErrorText.setText(formatDegrees(error));

                    // The error is clamped at maxToneError, so closeness = (3 - error) / 3.
                    // Example: an error of 1.2° gives 0.6, and any error of 3° or more gives 0.
                    if (error > maxToneError) error = maxToneError;

                    Double tone = maxToneError;
                    tone -= error;
                    tone /= maxToneError;
                    setToneCloseness(tone);
                }
            }
            lastAzimuth = m.azimuth;
        }

        // Tilt
        if (!manualMode) {
            // Tilt and roll readouts are driven by the tool only outside manual mode. In manual
            // mode they show the dialog values.
            if (m.tilt == null) {
                tiltMeasuredText.setText(R.string.angle_placeholder);
                if (tiltIcon.getDrawable() != null)
                    tiltIcon.setImageDrawable(null);
                tiltDirection = 0;
                tiltMeasuredValue = 999.9;
            } else {
                if (tiltMeasuredValue != m.tilt) {
                    updateTiltDisplay(m.tilt);
                    if (targetTilt != null) {
                        Double error = AppUtils.angleDifference(m.tilt, targetTilt);
                        if (error < 0) error = -error;
                        tiltErrorText.setText(formatDegrees(error));
                    }
                }
                tiltMeasuredValue = m.tilt;
            }
        }

        // Roll
        if (!manualMode) {
            if (m.roll == null) {
                rollMeasuredText.setText(R.string.angle_placeholder);
                if (rollIconLeft.getDrawable() != null)
                    rollIconLeft.setImageDrawable(null);
                if (rollIconRight.getDrawable() != null)
                    rollIconRight.setImageDrawable(null);
                rollDirection = 0;
                rollMeasuredValue = 999.9;
            } else {
                if (rollMeasuredValue != m.roll) {
                    updateRollDisplay(m.roll);
                    if (targetRoll != null) {
                        Double error = AppUtils.angleDifference(m.roll, targetRoll);
                        if (error < 0) error = -error;
                        rollErrorText.setText(formatDegrees(error));
                    }
                }
                rollMeasuredValue = m.roll;
            }
        }

        // Show AGL estimate for measure activity
        if (m.agl == null) {
            // A missing tool AGL shows the placeholder, but only right after a reading that had a
            // value.
            if (lastAgl != null) {
                String distanceLabel = getResources().getString(R.string.agl_placeholder);
                aglText.setText(getResources().getString(R.string.agl_height) + distanceLabel);
            }
        } else {
            // A changed tool AGL is converted to the display unit and passed as a laser reading.
            // That also replaces aglValue, including a height entered by hand.
            if (lastAgl == null) lastAgl = 0.0;
            if (!lastAgl.equals(m.agl)) {
                Logger.d("AGL: tool:"+m.agl + " prev:" + lastAgl + " current:" + aglValue);
                lastAgl = m.agl;
                Double convertedAgl = AppUtils.convertIfImperial(lastAgl,  AppUtils.isDisplayUnitsEnabled(this));
                String aglValueText = String.format(Locale.US, "%.1f", convertedAgl);
                updateAglText(aglValueText, getString(R.string.src_laser));
            }
        }
        lastAgl = m.agl;
    }

    /**
     * Redraws the Bluetooth button only when the rangefinder is enabled and the state changed.
     * States 0 and 1 use the disabled icon and higher states the enabled icon; the text names the
     * state, and states 4 and 5 include the device name.
     */
    @Override
    public void onLinkStateChanged(int newState) {
        Logger.d("updateBTStatus(" + newState + ")");
        if (AppUtils.isBtRangefinderEnabled(this)) {
            if (btState != newState) {
                if (newState <= 1) {
                    if (btIconRes != R.drawable.ic_device_bluetooth_disabled) {
                        setBtIcon(R.drawable.ic_device_bluetooth_disabled);
                    }
                } else {
                    if (btIconRes != R.drawable.ic_device_bluetooth) {
                        setBtIcon(R.drawable.ic_device_bluetooth);
                    }
                }

                switch(newState) {
                    case 0:
                        btButton.setText(getResources().getString(R.string.bluetooth_not_supported));
                        break;
                    case 1:
                        btButton.setText(getResources().getString(R.string.bluetooth_disabled));
                        break;
                    case 2:
                    case 3:
                        btButton.setText(getResources().getString(R.string.bluetooth_select_device));
                        break;
                    case 4:
                        String pairingStr = String.format(getResources().getString(R.string.connecting_to), BluetoothLink.getInstance(this).getDeviceName());
                        btButton.setText(pairingStr);
                        break;
                    case 5:
                        String connected = String.format(getResources().getString(R.string.connected_to), BluetoothLink.getInstance(this).getDeviceName());
                        btButton.setText(connected);
                        break;
                    default:
                        break;
                }
                btState = newState;
            }
        }
    }
}
