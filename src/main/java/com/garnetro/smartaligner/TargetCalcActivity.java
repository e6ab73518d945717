/*
 * Computes the pointing solution from an origin to a target point: great-circle central angle,
 * compass azimuth, tilt and distance, shown in metric or imperial units according to the display
 * setting. The origin comes from comma-separated messages of the AlignerProcessor, which arrive
 * once requestLocation attaches this activity as its listener, or from EditLocnActivity results.
 * The target comes from EditLocnActivity or from clipboard text in the brace format that
 * buildSummary writes for copy and SMS. Every change to an input calls clearResults, so a shown
 * result always matches the current coordinates, and hasResult decides whether leaving asks to
 * save. Saving returns azimuth and tilt as formatted strings through setResult.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.utils.AlignerProcessor;

import app.report.AppUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TargetCalcActivity extends Activity implements AlignerProcessor.AlignerListener {
    // Target Calculation fields
    private Double originLat;
    private Double originLong;
    private Double originElev;
    private Double targetLat;
    private Double targetLong;
    private Double targetElev;
    /**
     * Outputs of calculate: azimuth in degrees from 0 to 360, tilt in degrees with positive
     * meaning up, and distance in km or miles to match the display setting. clearResults resets
     * all three to null.
     */
    private Double targetAzimuth;
    private Double targetTilt;
    private Double targetDistance;

    private TextView originLatView;
    private TextView originLongView;
    private TextView originElevView;
    private TextView originElevUnitsView;
    private TextView targetLatView;
    private TextView targetLongView;
    private TextView targetElevView;
    private TextView targetElevUnitsView;

    private TextView azimuthView;
    private TextView tiltView;
    private TextView tiltDirView;
    private TextView distanceView;
    private TextView distanceUnitsView;

    /**
     * True only after calculate finishes without an exception. Any input change clears it through
     * clearResults, and handleBack uses it to decide whether to ask before leaving.
     */
    private boolean hasResult;
    /**
     * Read once from the ANTENNA_SITE_ID launch extra and placed in the SMS body.
     */
    private String siteId;

    private ClipboardManager clipboardManager;

    private File logFile;

    /**
     * Opens a messaging app prefilled through an ACTION_VIEW intent on an sms: URI, with the text
     * in the sms_body extra. The text is the start string, the site id, the end string and the
     * origin summary, so its brace part can be pasted into parseClipboardText.
     */
    private void sendSms() {
        String message = getResources().getString(R.string.text_body_start) + siteId;
        message += getResources().getString(R.string.text_body_end);

        message += buildSummary();
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", message);
            // If no app handles the intent, startActivity throws and the catch shows a toast
            // instead.
            startActivity(sendIntent);
        } catch (Exception exc) {
            Toast.makeText(this, R.string.unable_to_send_sms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a target location from text shaped like buildSummary output. For example, "note
     * {45.5,-75.25,120.0,m}" gives lat 45.5 shown as N, long -75.25 shown as 75.25 W, and
     * elevation 120 in metres. Each of the first three fields is applied on its own, so an empty or
     * non-numeric field sets the error flag while the others still update.
     */
    private void parseClipboardText(String fullText) {
        boolean hasError = false;

        String text = fullText;
        if (text != null) {
            // Coordinates are expected between the last pair of curly braces
            int start = text.lastIndexOf('{') + 1;
            int end = text.lastIndexOf('}');
            if (start >= 0 && end > start) {
                text = text.substring(start, end);
                // Commas split the fields, and the whitespace around them is dropped; exactly four
                // fields (lat, long, elevation, unit) are required, and any other count is an
                // error.
                String[] values = text.split("\\s*,\\s*");
                List<String> field_list = Arrays.asList(values);
                if (field_list.size() == 4) {
                    String newText = "";
                    Double value;
                    String str = field_list.get(0);
                    newText += "[" + str + "]";
                    if (!AppUtils.isNumeric(str)) {
                        hasError = true;
                    } else {
                        value = AppUtils.parseDoubleOrNull(str);
                        targetLat = value;
                        showSignedValue(targetLatView, value, getResources().getString(R.string.direction_north), getResources().getString(R.string.direction_south));
                    }
                    str = field_list.get(1);
                    newText += ",[" + str + "]";
                    if (!AppUtils.isNumeric(str)) {
                        hasError = true;
                    } else {
                        value = AppUtils.parseDoubleOrNull(str);
                        targetLong = value;
                        showSignedValue(targetLongView, value, getResources().getString(R.string.direction_east), getResources().getString(R.string.direction_west));
                    }
                    str = field_list.get(2);
                    newText += ",[" + str + "]";
                    if (!AppUtils.isNumeric(str)) {
                        hasError = true;
                    } else {
                        value = AppUtils.parseDoubleOrNull(str);
                        // The fourth field names the elevation unit. Any value whose unit is not
                        // the metric unit string is divided by AppUtils.METERS_TO_FEET before
                        // convertIfImperial adapts it to the current display units.
                        String elevUnits = field_list.get(3);
                        if (!elevUnits.equalsIgnoreCase(getResources().getString(R.string.units_m))) {
                            value /= AppUtils.METERS_TO_FEET;
                        }
                        value = AppUtils.convertIfImperial(value, AppUtils.isDisplayUnitsEnabled(this));
                        targetElev = value;
                        targetElevView.setText(AppUtils.formatDecimalDegreesOneDecimal(value));
                        targetElevUnitsView.setVisibility(View.VISIBLE);
                    }
                } else {
                    hasError = true;
                }
            } else {
                hasError = true;
            }
        } else {
            hasError = true;
        }

        // The toast appends the text last examined: the full clipboard text, or only the part
        // between the braces once they were found.
        if (hasError) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.fmt_error) + text, Toast.LENGTH_SHORT).show();
        }
        // Runs on success and on failure, so any earlier result is discarded whenever a paste is
        // attempted.
        clearResults();
    }

    /**
     * Yes stores azimuth and tilt through returnResult before finishing; No finishes without
     * calling returnResult.
     */
    private void confirmExit() {
        new AlertDialog.Builder(TargetCalcActivity.this)
                .setMessage(R.string.save_changes)
                .setPositiveButton(R.string.op_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        returnResult();
                        finish();
                    }
                })
                .setNegativeButton(R.string.op_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    /**
     * Shows a signed degree value as its magnitude plus a hemisphere label; zero counts as
     * positive. For example, -75.25 with the east/west labels becomes the formatted 75.25 followed
     * by the west text. The value must not be null, because the comparison unboxes it.
     */
    private void showSignedValue(TextView view, Double value, String positiveText, String negativeText) {
        if (value < 0) {
            value = -value;

            positiveText = negativeText;
        }
        view.setText(AppUtils.formatDecimalDegrees(value) + " " + positiveText);
    }

    /**
     * Splits tilt into a direction arrow and a magnitude: 2.5 shows an up arrow and 2.5, -1.2
     * shows a down arrow and 1.2, and zero shows no arrow. A null tilt leaves the arrow as it was
     * and passes null to formatValue.
     */
    private void showTilt(Double tilt) {
        if (tilt != null) {
            if (tilt == 0) {
                tiltDirView.setText("");
            } else if (tilt > 0) {
                tiltDirView.setText("\u25B2");  // ▲ up arrow
            } else {
                tiltDirView.setText("\u25BC");  // ▼ down arrow
                tilt = -tilt;
            }
        }
        tiltView.setText(AppUtils.formatDecimalDegreesOneDecimal(tilt));
    }

    /**
     * Writes the origin as "{lat,long,elev,unit}", the layout parseClipboardText reads back.
     * Latitude and longitude stay in signed decimal degrees, the elevation is copied from its
     * label as shown, and the unit follows the display setting.
     */
    private String buildSummary() {
        String clipboardText = "{" + AppUtils.formatDecimalDegrees(originLat) + ",";
        clipboardText += AppUtils.formatDecimalDegrees(originLong) + ",";
        clipboardText += originElevView.getText().toString() + ",";
        String units = AppUtils.isDisplayUnitsEnabled(this) ? getResources().getString(R.string.units_m) : getResources().getString(R.string.units_ft);
        clipboardText += units;
        clipboardText += "}";

        return clipboardText;
    }

    /**
     * Leaves at once when no result exists; otherwise confirmExit lets the user choose whether to
     * return it.
     */
    private void handleBack() {
        if (hasResult) {
            confirmExit();
        } else {
            finish();
        }
    }

    /**
     * Drops any computed result and blanks its views. It runs after every change to origin or
     * target, so a result is never shown or returned for coordinates it was not computed from.
     */
    private void clearResults() {
        targetAzimuth = null;
        targetTilt = null;
        targetDistance = null;

        azimuthView.setText("");
        tiltView.setText("");
        tiltDirView.setText("");
        distanceView.setText("");
        distanceUnitsView.setVisibility(View.GONE);

        hasResult = false;
    }

    // view, field & data methods

    private void initViews() {
        // Must run after setContentView, since findViewById searches the inflated layout.
        originLatView = (TextView) findViewById(R.id.tv_origin_lat);
        originLongView = (TextView) findViewById(R.id.tv_origin_long);
        originElevView = (TextView) findViewById(R.id.tv_origin_elev);
        originElevUnitsView = (TextView) findViewById(R.id.tv_origin_elev_units);
        targetLatView = (TextView) findViewById(R.id.tv_target_lat);
        targetLongView = (TextView) findViewById(R.id.tv_target_long);
        targetElevView = (TextView) findViewById(R.id.tv_target_elev);
        targetElevUnitsView = (TextView) findViewById(R.id.tv_target_elev_units);

        azimuthView = (TextView) findViewById(R.id.tv_calc_az);
        tiltView = (TextView) findViewById(R.id.tv_calc_tilt);
        tiltDirView = (TextView) findViewById(R.id.tv_calc_tilt_dir);
        distanceView = (TextView) findViewById(R.id.tv_calc_dist);
        distanceUnitsView = (TextView) findViewById(R.id.tv_calc_dist_units);

        // Unit labels follow the metric/imperial display setting
        if (AppUtils.isDisplayUnitsEnabled(this)) {
            originElevUnitsView.setText(getResources().getString(R.string.units_m));
            targetElevUnitsView.setText(getResources().getString(R.string.units_m));
            distanceUnitsView.setText(getResources().getString(R.string.units_km));
        } else {
            originElevUnitsView.setText(getResources().getString(R.string.units_ft));
            targetElevUnitsView.setText(getResources().getString(R.string.units_ft));
            distanceUnitsView.setText(getResources().getString(R.string.units_mi));
        }

        Button button = (Button) findViewById(R.id.btn_locn_get);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                requestLocation();
            }
        });

        button = (Button) findViewById(R.id.btn_locn_copy);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                copyToClipboard();
            }
        });

        button = (Button) findViewById(R.id.btn_locn_text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendSms();
            }
        });

        button = (Button) findViewById(R.id.btn_locn_paste);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pasteFromClipboard();
            }
        });

        button = (Button) findViewById(R.id.btn_target_calc);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                calculate();
            }
        });

        // Tapping a location block opens EditLocnActivity with the current values as string
        // extras. A null value is left out, so the editor starts empty for that field. Request
        // code 3001 marks the origin and 3002 the target in onActivityResult.
        LinearLayout layout = (LinearLayout) findViewById(R.id.lay_origin);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity activity = TargetCalcActivity.this;
                Intent intent = new Intent(activity, EditLocnActivity.class);
                intent.putExtra("LOCN_TITLE", getString(R.string.locn_origin_coord));
                if (originLat != null)
                    intent.putExtra("LOCN_LAT", originLat.toString());
                if (originLong != null)
                    intent.putExtra("LOCN_LONG", originLong.toString());
                if (originElev != null)
                    intent.putExtra("LOCN_ELEV", originElev.toString());
                activity.startActivityForResult(intent, 3001);
            }
        });

        layout = (LinearLayout) findViewById(R.id.lay_target);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity activity = TargetCalcActivity.this;
                Intent intent = new Intent(activity, EditLocnActivity.class);
                intent.putExtra("LOCN_TITLE", getString(R.string.locn_target_coord));
                if (targetLat != null)
                    intent.putExtra("LOCN_LAT", targetLat.toString());
                if (targetLong != null)
                    intent.putExtra("LOCN_LONG", targetLong.toString());
                if (targetElev != null)
                    intent.putExtra("LOCN_ELEV", targetElev.toString());
                activity.startActivityForResult(intent, 3002);
            }
        });
    }

    /**
     * Solves the spherical triangle from origin to target. The central angle D comes from the
     * spherical law of cosines, D1 is the cosine of the initial bearing, and acos turns it into 0
     * to 180 degrees from north. Example: origin 0,0 and target 0,1 give D of one degree, D1 = 0
     * and azimuth 90. Target 0,-1 also gives 90, which is mirrored below to 270.
     */
    private void calculate() {
        String msg = originLatView.getText().toString() + "," + AppUtils.formatDecimalDegrees(originLat) + ",";
        msg += originLongView.getText().toString() + "," + AppUtils.formatDecimalDegrees(originLong) + ",";
        msg += originElevView.getText().toString() + "," + AppUtils.formatDecimalDegreesOneDecimal(originElev) + ",";
        msg += targetLatView.getText().toString() + "," + AppUtils.formatDecimalDegrees(targetLat) + ",";
        msg += targetLongView.getText().toString() + "," + AppUtils.formatDecimalDegrees(targetLong) + ",";
        msg += targetElevView.getText().toString() + "," + AppUtils.formatDecimalDegreesOneDecimal(targetElev) + ",";
        try {
            Double rad_olat = AppUtils.toRadians(originLat);
            Double rad_olon = AppUtils.toRadians(originLong);
            Double rad_tlat = AppUtils.toRadians(targetLat);
            Double rad_tlon = AppUtils.toRadians(targetLong);

            // Central angle between origin and target (radians)
            Double D = Math.acos(Math.sin(rad_olat) * Math.sin(rad_tlat) + Math.cos(rad_olat) * Math.cos(rad_tlat) * Math.cos(rad_tlon - rad_olon));
            msg += String.format(Locale.US, "%.7f,", D);

            Double angleDeg = AppUtils.toDegrees(D);
            msg += String.format(Locale.US, "%.7f,", angleDeg);

            Double D1;
            D1 = (Math.sin(rad_tlat) - Math.sin(rad_olat) * Math.cos(D)) / (Math.sin(D) * Math.cos(rad_olat));
            // Rounding can push the quotient slightly past ±1, where Math.acos would return NaN,
            // so it is clamped to [-1, 1] first.
            if (D1 > 1) D1 = 1.0;

            if (D1 < -1) D1 = -1.0;

            msg += String.format(Locale.US, "%.7f,", D1);

            targetAzimuth = AppUtils.toDegrees(Math.acos(D1));

            String units;

            // Distance is the arc in degrees times a per-degree length in the display unit, so one
            // degree gives 111.12 km or 69.04677 mi. The height difference is divided by the
            // distance in metres (×1000) or feet (×5280), and distance/12742 or distance/7918 is
            // subtracted, so the slope drops as distance grows. With equal elevations at 111.12 km
            // the atan argument is about -0.00872, giving a tilt of about -0.50 degrees.
            if (AppUtils.isDisplayUnitsEnabled(this)) {
                targetDistance = angleDeg * 111.12;
                targetTilt = Math.atan((targetElev - originElev) / (targetDistance * 1000.0) - targetDistance / 12742.0);
                units = " " + getResources().getString(R.string.units_km);
            } else {
                targetDistance = angleDeg * 69.04677;
                targetTilt = Math.atan((targetElev - originElev) / (targetDistance * 5280.0) - targetDistance / 7918.0);
                units = " " + getResources().getString(R.string.units_mi);
            }
            targetTilt = AppUtils.toDegrees(targetTilt);

            // acos only covers the eastern half of the compass. When the target lies at a smaller
            // longitude, the bearing is mirrored into the western half, so 90 becomes 270.
            if (targetLong < originLong) {
                targetAzimuth = 360.0 - targetAzimuth;
            }

            azimuthView.setText(AppUtils.formatDecimalDegreesOneDecimal(targetAzimuth) + "\u00B0");
            showTilt(targetTilt);
            distanceView.setText(AppUtils.formatDecimalDegreesOneDecimal(targetDistance));
            distanceUnitsView.setVisibility(View.VISIBLE);

            msg += AppUtils.formatDecimalDegreesOneDecimal(targetAzimuth) + ",";
            msg += AppUtils.formatDecimalDegreesOneDecimal(targetTilt) + ",";
            msg += AppUtils.formatDecimalDegreesOneDecimal(targetDistance) + ",";

            // Reached only when no step threw. A null input, such as an unset elevation unboxed in
            // the tilt formula, throws instead; the catch only logs the message to Crashlytics and
            // leaves the views and hasResult unchanged.
            hasResult = true;
        } catch (Exception exc) {
            FirebaseCrashlytics.getInstance().log("onCalc:" + exc.getMessage());
        }
    }

    /**
     * Puts the origin summary on the clipboard as plain text, in the form pasteFromClipboard reads
     * back as a target.
     */
    private void copyToClipboard() {
        String summary = buildSummary();

        ClipData clipData = ClipData.newPlainText("text", summary);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Registers this activity as the processor's listener, and the location then arrives through
     * onMessageReceived. The other calls that attach with a null listener detach it.
     */
    private void requestLocation() {
        AlignerProcessor.getInstance(this).attach(this, this);
    }

    /**
     * Only the first clip item is read. Nothing happens when the clipboard is empty or holds no
     * text.
     */
    private void pasteFromClipboard() {
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null && item.getText() != null) {
                String text = item.getText().toString();
                parseClipboardText(text);
            }
        }
    }

    /**
     * Returns azimuth and tilt as formatted strings; distance is not included.
     */
    private void returnResult() {
        Intent data = new Intent(this, getClass());
        data.putExtra("ANTENNA_DETAILS_TARGET_AZIMUTH", AppUtils.formatDecimalDegreesOneDecimal(targetAzimuth));
        data.putExtra("ANTENNA_DETAILS_TARGET_TILT", AppUtils.formatDecimalDegreesOneDecimal(targetTilt));
        setResult(Activity.RESULT_OK, data);
    }

    // AlignerListener interface implementation
    @Override
    public void onStateChanged(int state) {
        // Display of the connection state is left to AlignerProcessor.showStatus.
        AlignerProcessor.showStatus(this, state);
    }

    @Override
    public void onBinaryReceived(byte[] data) {
    }

    /**
     * Parses a comma-separated device message for the origin, and a message of "-" is ignored.
     * Field 7 is latitude as degrees-minutes-seconds text with its hemisphere in field 8, field 9
     * is longitude with its hemisphere in field 10, and field 11 is the elevation. A south or west
     * hemisphere flips the sign, so the stored values keep the north/east-positive convention.
     */
    @Override
    public void onMessageReceived(String message) {
        if (message.equalsIgnoreCase("-")) {
            return;
        }
        boolean hasError = false;

        String values[] = message.split("\\s*,\\s*");
        List<String> field_list = Arrays.asList(values);
        // A status or partial message without the elevation field carries no fix and is ignored.
        if (field_list.size() < 12) {
            return;
        }
        Double value;
        String str = field_list.get(7);
        if (str == null || str.isEmpty()) {
            hasError = true;
        } else {
            value = AppUtils.parseDmsToDecimal(str);
            str = field_list.get(8);
            if (str.equalsIgnoreCase(getResources().getString(R.string.direction_south))) {
                value = -value;
            }
            originLat = value;
            showSignedValue(originLatView, value, getResources().getString(R.string.direction_north), getResources().getString(R.string.direction_south));
        }
        str = field_list.get(9);
        if (str == null || str.isEmpty()) {
            hasError = true;
        } else {
            value = AppUtils.parseDmsToDecimal(str);
            str = field_list.get(10);
            if (str.equalsIgnoreCase(getResources().getString(R.string.direction_west))) {
                value = -value;
            }
            originLong = value;
            showSignedValue(originLongView, value, getResources().getString(R.string.direction_east), getResources().getString(R.string.direction_west));
        }
        str = field_list.get(11);
        if (str == null || str.isEmpty()) {
            hasError = true;
        } else {
            // The elevation is converted to display units by convertIfImperial and rounded to one
            // decimal place before it is stored and shown.
            Double elevation = AppUtils.parseDoubleOrNull(str);
            elevation = AppUtils.convertIfImperial(elevation, AppUtils.isDisplayUnitsEnabled(this));
            elevation = AppUtils.roundToPlaces(elevation, 1);
            originElev = elevation;
            originElevView.setText(AppUtils.formatDecimalDegreesOneDecimal(elevation));
            originElevUnitsView.setVisibility(View.VISIBLE);
        }
        // The listener is detached only when all three fields were present. One complete fix ends
        // the request, while incomplete messages leave it listening.
        if (!hasError) {
            AlignerProcessor.getInstance(this).attach(this, null);
        }
        // Discards any result computed from the previous origin.
        clearResults();
    }

    /**
     * Cancelling the processor's dialog detaches this listener and closes the soft keyboard.
     */
    @Override
    public void onDialogCancelled() {
        AlignerProcessor.getInstance(this).attach(this, null);
        AppUtils.hideKeyboard(this);
    }

    @Override
    public void onBusyChanged(boolean isBusy) {
    }

    //  Activity Results processing
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor leaves every value as it was. The
        // request codes match those set in initViews. A missing extra clears its value and label,
        // and changed records whether any value arrived or was cleared.
        boolean changed = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == 3001) {
                String newLat = data.getStringExtra("LOCN_LAT");
                String newLong = data.getStringExtra("LOCN_LONG");
                String newElev = data.getStringExtra("LOCN_ELEV");

                if (newLat != null) {
                    Double value = AppUtils.parseDoubleOrNull(newLat);
                    originLat = value;
                    showSignedValue(originLatView, value, getResources().getString(R.string.direction_north), getResources().getString(R.string.direction_south));
                    changed = true;
                } else {
                    originLat = null;
                    originLatView.setText("");
                    changed = true;
                }
                if (newLong != null) {
                    Double value = AppUtils.parseDoubleOrNull(newLong);
                    originLong = value;
                    showSignedValue(originLongView, value, getResources().getString(R.string.direction_east), getResources().getString(R.string.direction_west));
                    changed = true;
                } else {
                    originLong = null;
                    originLongView.setText("");
                    changed = true;
                }
                if (newElev != null) {
                    Double value = AppUtils.parseDoubleOrNull(newElev);
                    originElev = value;
                    originElevView.setText(AppUtils.formatDecimalDegreesOneDecimal(value));
                    originElevUnitsView.setVisibility(View.VISIBLE);
                    changed = true;
                } else {
                    originElev = null;
                    originElevView.setText("");
                    originElevUnitsView.setVisibility(View.GONE);
                    changed = true;
                }
            } else if (requestCode == 3002) {
                String newLat = data.getStringExtra("LOCN_LAT");
                String newLong = data.getStringExtra("LOCN_LONG");
                String newElev = data.getStringExtra("LOCN_ELEV");

                if (newLat != null) {
                    Double value = AppUtils.parseDoubleOrNull(newLat);
                    targetLat = value;
                    showSignedValue(targetLatView, value, getResources().getString(R.string.direction_north), getResources().getString(R.string.direction_south));
                    changed = true;
                } else {
                    targetLat = null;
                    targetLatView.setText("");
                    changed = true;
                }
                if (newLong != null) {
                    Double value = AppUtils.parseDoubleOrNull(newLong);
                    targetLong = value;
                    showSignedValue(targetLongView, value, getResources().getString(R.string.direction_east), getResources().getString(R.string.direction_west));
                    changed = true;
                } else {
                    targetLong = null;
                    targetLongView.setText("");
                    changed = true;
                }
                if (newElev != null) {
                    Double value = AppUtils.parseDoubleOrNull(newElev);
                    targetElev = value;
                    targetElevView.setText(AppUtils.formatDecimalDegreesOneDecimal(value));
                    targetElevUnitsView.setVisibility(View.VISIBLE);
                    changed = true;
                } else {
                    targetElev = null;
                    targetElevView.setText("");
                    targetElevUnitsView.setVisibility(View.GONE);
                    changed = true;
                }
            } else if (requestCode == 9993 && resultCode == RESULT_OK) {
                String address = data.getExtras().getString("device_address");
                AlignerProcessor.getInstance(this).setDeviceAddress(address);
                AlignerProcessor.getInstance(this).attach(this, this);
            }

            if (changed) {
                clearResults();
            }
        }
    }

    // Activity Callbacks
    @Override
    public void onBackPressed() {
        handleBack();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, and the clipboard manager must be fetched
        // before any copy or paste button can be pressed. hasResult starts false, so an immediate
        // back leaves without a prompt.
        setContentView(R.layout.activity_target_details);

        hasResult = false;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        siteId = intent.getStringExtra("ANTENNA_SITE_ID");

        String filePath = getExternalFilesDir(null) + "/target_calc_log.txt";
        logFile = new File(filePath);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.antenna_details_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.hideKeyboard(this);

        // Every menu path first detaches the processor listener so no more messages arrive while
        // leaving. Cancel and home go through handleBack and may prompt, while save returns a
        // computed result at once without asking, and leaves without one when there is none.
        switch (item.getItemId()) {
            case R.id.action_cancel_antenna:
                AlignerProcessor.getInstance(this).attach(this, null);
                handleBack();
                return true;

            // Home goes through onBackPressed, which calls handleBack.
            case android.R.id.home:
                AlignerProcessor.getInstance(this).attach(this, null);
                onBackPressed();
                return true;

            case R.id.action_save_antenna:
                AlignerProcessor.getInstance(this).attach(this, null);
                if (hasResult) {
                    returnResult();
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching on pause stops device messages from reaching this activity while it is not in
        // the foreground, so requestLocation must be pressed again after returning.
        AlignerProcessor.getInstance(this).attach(this, null);
    }
}
