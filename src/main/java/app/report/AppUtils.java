/*
 * Gathers stateless helpers for the report code: typed readers and writers for the default
 * SharedPreferences, date and file-name formatting, unit, frequency and angle conversion, image
 * downsampling and rotation, file and stream copying, and mapping of measurement names to chart
 * types. Several methods build on one another. formatPhotoLabel reads back the character layout
 * that buildTimestamp writes, toChartName produces names that toMeasurementType recognises, and
 * formatDeclination goes through subtractDeclination to angleDifference to wrap angles. The image
 * helpers share a two-pass pattern: they measure bounds first and then decode at a chosen sample
 * size. Many methods catch their own exceptions and return an empty string, 0.0, null or nothing,
 * so callers learn of failure only from those values or the logs.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;
import com.orhanobut.logger.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.JniBitmapHolder;
import com.garnetro.smartaligner.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Declared abstract and holding only static members, it is never instantiated. The only state its
 * methods share is the app's default SharedPreferences file, read and written through the keys
 * below.
 */
public abstract class AppUtils {

    /**
     * Used by convertIfImperial. feetToMeters and metersToFeet use FEET_TO_METERS instead,
     * multiplying and dividing by it, so 0.3048 m converts to exactly 1.0 ft there.
     */
    public static final Double METERS_TO_FEET = 3.2808;
    public static final Double FEET_TO_METERS = 0.3048;
    public static final Double YARDS_TO_METERS = 0.9144;

    /**
     * Chooses which way buildArrowPath points its triangle.
     */
    public enum Direction {
        NORTH, SOUTH, EAST, WEST
    }

    /**
     * The constant names double as the unit strings that convertToHz and convertFromHz look up
     * with valueOf, so spelling and case must match exactly.
     */
    public enum FrequencyUnit {
        GHz, MHz, kHz, Hz
    }

    public enum PowerUnit {
        dBm, dBc
    }

    public enum DeviceSeries {
        DSeries, ESeries, VnaMaster, Sonic
    }

    public enum AxisType {
        Freq, Dist, Time, None
    }

    public enum SParameter {
        S11, S21, S12, S22, None
    }
    
    /**
     * Unknown is the fallback toMeasurementType returns for any string it does not list.
     */
    public enum MeasurementType {
        Unknown, Smith, Real, Imaginary, RL, VSWR, CL, Phase, Rho, DTF_RL, DTF_SWR, Time,
        GroupDelay, TransMeasurement, TwoPortGain, TwoPortPhase, TwoPortRho, TwoPortDual,
        TwoPortCL, milliRho, TwoPortGroupDelay, DTF_mRho, PowerMonitor, IL_LOW, IL_HIGH,
        VVM, VVMTable, PimDtf, PimValue, PimVsTime, PimSwept, PimDTP, NoiseFloorTimeView,
        NoiseFloorSpectrumView, CLTwoPort, LogMag_S11, LogMag_S21, LogMag_S11_Dist, LogMag2_S11,
        SWR_S11, SWR_S11_dist, Phase_S11_Dist, RealImpedance_S11, ImaginaryImpedance_S11,
        Phase_S11, SmithChart_S11, RL_Neg, CL_Neg, DTF_RL_NEG, IL_Loss,
        Phase_S21,
        LogMag_S22, SWR_S22, Phase_S22, SmithChart_S22, LogMag_S22_Dist,
        LogMag_S12, Phase_S12,
        GroupDelay_S11, GroupDelay_S12, GroupDelay_S21, GroupDelay_S22,
        SmithChart_S12, SmithChart_S21, PimDtf_V3, ScalarTransmission
    }

    /**
     * The boolean from File.delete is dropped, so a missing file or a failed delete is silent to
     * the caller.
     */
    public static void deleteFile(final String filepath) {

        Log.d("Utils", "deleteFile("+filepath+")");
        File file = new File(filepath);
        file.delete();
    }

    /**
     * Converts a power level in dBm to watts: 30 dBm gives 10^0 = 1 W, and 0 dBm gives 10^-3 W.
     */
    public static double dbmToWatts(double dbm)
    {
        return Math.pow(10.0, (dbm - 30) / 10);
    }

    /**
     * Each isXxxEnabled reader looks up a key named by a string resource in the default
     * preferences. This one defaults to false when the setting was never saved.
     */
    public static boolean isToneAlignEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_tone_align), false);
    }

    /**
     * Unlike most toggles here, simulation mode defaults to true until the user turns it off.
     */
    public static boolean isSimulationModeEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_simulation_mode), true);
    }

    public static boolean isBtRangefinderEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_bt_rangefinder), false);
    }

    /**
     * Defaults to true when unset, like simulation mode.
     */
    public static boolean isUsbDataCableEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_usb_data_cable), true);
    }

    public static boolean isWirelessNetworkEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_wireless_network), false);
    }

    /**
     * Builds the locale string from the saved language setting. A null, empty or blank setting
     * falls back to the device default locale, while a setting of "fr" yields "fr".
     */
    public static String getAppLanguage(final Context context) {
        String language = AppUtils.getAppLanguageSetting(context);
        Locale locale = Locale.getDefault(); // default
        if (language != null) {
            if (!language.trim().isEmpty()) {
                locale = new Locale(language);
            }
        }

        return locale.toString();
    }

    /**
     * Stored under the same key getLogoName reads. apply() writes asynchronously, so the value is
     * visible in memory at once but may reach disk later.
     */
    public static void setLogoName(final Context context, final String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_key_logo_name), value);
        editor.apply();
    }

    /**
     * Scales dp by the display density and truncates toward zero, so 3 dp at density 1.5 gives 4
     * px, not 5.
     */
    public static int dpToPx(final Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns true when the path already exists, even if it exists as a regular file rather than a
     * directory. Otherwise it reports whether mkdirs created the directory along with any missing
     * parents.
     */
    public static boolean ensureDirectory(final File directory) {
        if(!directory.exists()) {
            return directory.mkdirs();
        }
        return true;
    }

    public static boolean isAltMountEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_alt_mount), false);
    }

    public static boolean isManualTiltRollEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_manual_tilt_roll), false);
    }

    /**
     * Produces <year>y<month>m<day>d-T<hour>h<minute>m<second>s with two-digit fields, a 24-hour
     * clock and US digits. formatPhotoLabel reads back exactly these character positions. Each
     * call builds fresh SimpleDateFormat objects, so no formatter is shared across threads.
     */
    public static String buildTimestamp(final Date timestamp) {
        return String.format("%s-T%sh%sm%ss",
                formatDateYmd(timestamp),
                new SimpleDateFormat("HH", Locale.US).format(timestamp),
                new SimpleDateFormat("mm", Locale.US).format(timestamp),
                new SimpleDateFormat("ss", Locale.US).format(timestamp)
        );
    }

    public static String formatIsoDate(final Date value) {
        return (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(value);
    }

    public static String formatTime(final Date value) {
        return (new SimpleDateFormat("HH:mm:ss", Locale.US)).format(value);
    }

    /**
     * Year, month and day are zero-padded from the Date in the default time zone, with only the y,
     * m and d letters between them.
     */
    public static String formatDateYmd(final Date value) {
        return String.format("%sy%sm%sd",
                new SimpleDateFormat("yyyy", Locale.US).format(value),
                new SimpleDateFormat("MM", Locale.US).format(value),
                new SimpleDateFormat("dd", Locale.US).format(value));
    }

    /**
     * Expects a string whose first ten characters follow yyyy-MM-dd and reorders them to
     * dd/MM/yyyy. Null or empty input gives an empty string. Input shorter than ten characters
     * throws inside the try, which is swallowed, so it also yields an empty string.
     */
    public static String formatDateDmy(final String value) {
        String returnValue = "";
        try {
            if((value == null) || value.isEmpty())
                return returnValue;
            returnValue = String.format("%s/%s/%s", value.substring(8,10), value.substring(5,7), value.substring(0,4));
        }
        catch(Exception ex) {
        }
        return returnValue;
    }

    /**
     * Same contract as formatDateDmy, but emits MM/dd/yyyy.
     */
    public static String formatDateMdy(final String value) {
        String returnValue = "";
        try {
            if((value == null) || value.isEmpty())
                return returnValue;
            returnValue = String.format("%s/%s/%s", value.substring(5,7), value.substring(8,10), value.substring(0,4));
        }
        catch(Exception ex) {
        }
        return returnValue;
    }

    /*
        AGL formatting
     */
    public static String formatAltitude(final String value, final String units, final String referenceText) {
        // An empty value or empty reference text suppresses the label entirely.
        if((value == null) || value.isEmpty()) {
            return "";
        }

        if(referenceText.isEmpty()) {
            return "";
        }

        try {
            String fmt = "%.1f";
            // A parse failure is caught below, logged to Crashlytics with all three arguments, and
            // turned into an empty string.
            Double dblValue = Double.parseDouble(value);
            // Metres get two decimals and any other unit gets one. Value "100", units "m" and
            // reference "ground" give "100.00 m (GROUND)"; units "ft" would give "100.0 ft
            // (GROUND)".
            if(units.equalsIgnoreCase("m")) {
                fmt = "%.2f";
            }
            String strVal = String.format(Locale.US, fmt, dblValue);
            strVal += " " + units + " (" + referenceText.toUpperCase(Locale.US) + ")";
            return strVal;
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("fmtAGL exception:[" + value + "," + units + "," + referenceText + "]" + ex.toString());
        }
        return "";
    }

    /**
     * Matching is exact and case-sensitive. Every name toChartName maps to is a case here, though
     * "SmithChart" becomes SmithChart_S11 and "TM" becomes TransMeasurement rather than same-named
     * constants. Any other string yields Unknown.
     */
    public static MeasurementType toMeasurementType(final String source) {
        MeasurementType ret = MeasurementType.Unknown;
        switch (source) {
            case "Smith":
                ret = MeasurementType.Smith;
                break;
            case "RL":
                ret = MeasurementType.RL;
                break;
            case "CL":
                ret = MeasurementType.CL;
                break;
            case "Phase":
                ret = MeasurementType.Phase;
                break;
            case "VSWR":
                ret = MeasurementType.VSWR;
                break;
            case "TM":
                ret = MeasurementType.TransMeasurement;
                break;
            case "SmithChart":
                ret = MeasurementType.SmithChart_S11;
                break;
            case "DTF_SWR":
                ret = MeasurementType.DTF_SWR;
                break;
            case "DTF_RL":
                ret = MeasurementType.DTF_RL;
                break;
            case "NOISE_FLOOR_TIME_VIEW":
                ret = MeasurementType.NoiseFloorTimeView;
                break;
            case "SweptPIM":
                ret = MeasurementType.PimSwept;
                break;
            case "PIM_DTP":
                ret = MeasurementType.PimDTP;
                break;
            case "ScalarTransmission":
                ret = MeasurementType.ScalarTransmission;
                break;
            case "TwoPortCL":
                ret = MeasurementType.TwoPortCL;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The display-units preference set to true means metric and selects the metre label; its
     * default of false selects feet.
     */
    public static String getDistanceUnitLabel(final Activity activity) {
        return ((!AppUtils.isDisplayUnitsEnabled(activity)) ? activity.getString(R.string.units_ft) : activity.getString(R.string.units_m));
    }

    /**
     * For content URIs the provider's DISPLAY_NAME column is asked first. If that is absent, or
     * the URI is not a content URI, the last path segment is used, so a path ending in
     * /exports/report.pdf yields report.pdf.
     */
    public static String getDisplayName(Context mContext, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(nameIndex);
                }
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Writes JPEG at quality 90. I/O errors are printed and swallowed, so the caller cannot tell
     * whether the file was written.
     */
    public static void saveJpeg(final Bitmap bitmap, final File file) {
        try {
            OutputStream fileoutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileoutputStream);

            fileoutputStream.flush();
            fileoutputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the parts as prefix_<timestamp>.suffix using buildTimestamp. The suffix must not carry
     * its own leading dot or the name gets two.
     */
    public static String buildFileName(final String prefix, final Date timestamp, final String suffix) {
        return String.format("%s_%s.%s", prefix, buildTimestamp(timestamp), suffix);
    }

    /**
     * Same layout as buildFileName with a fixed csv suffix, keyed by the sn argument.
     */
    public static String buildCsvFileName(final String sn, final Date timestamp) {
        return String.format("%s_%s.csv", sn, buildTimestamp(timestamp));
    }

    /**
     * The quality argument of 90 has no effect for PNG, which is lossless. Errors are printed and
     * swallowed as in saveJpeg.
     */
    public static void savePng(final Bitmap bitmap, final String filePath) {
        try {
            File file = new File(filePath);
            OutputStream fileoutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileoutputStream);

            fileoutputStream.flush();
            fileoutputStream.close();

            Logger.d("Image saved. [%s]", filePath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks an image in place. It reads only the bounds, chooses a power-of-two sample size,
     * decodes at that size, and overwrites the same path with JPEG at quality 60, whatever the
     * original format was.
     */
    public static void downSampleImageAndSave(final String imageFileName, final int maxWidth, final int maxHeight) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFileName, bmOptions);

        // When the image is landscape its longer side is compared against maxHeight, otherwise
        // against maxWidth. A 4000x3000 image with maxWidth 800 and maxHeight 600 gives a ratio of
        // 4000/600 = 6.67, so inSampleSize becomes 4 and the decoded bitmap is 1000x750.
        boolean isLandscape = bmOptions.outWidth > bmOptions.outHeight;

        double dblWidth = bmOptions.outWidth;
        double maxSide = maxHeight;

        if(!isLandscape) {
            dblWidth = bmOptions.outHeight;
            maxSide = maxWidth;
        }

        double ratio = dblWidth / maxSide;
        Logger.d("downSampleImageAndSave(%d, %d) max:(%d, %d) %.2f", bmOptions.outWidth, bmOptions.outHeight, maxHeight, maxWidth, ratio);

        // A step is chosen only when the ratio exceeds it. At a ratio of 1 or below, inSampleSize
        // keeps its default of 0, which the decoder treats as 1, so small images are decoded at
        // full size and still re-encoded.
        if(ratio > 64)
            bmOptions.inSampleSize = 64;
        else if(ratio > 32)
            bmOptions.inSampleSize = 32;
        else if(ratio > 16)
            bmOptions.inSampleSize = 16;
        else if(ratio > 8)
            bmOptions.inSampleSize = 8;
        else if(ratio > 4)
            bmOptions.inSampleSize = 4;
        else if(ratio > 2)
            bmOptions.inSampleSize = 2;
        else if(ratio > 1)
            bmOptions.inSampleSize = 1;

        // Must be cleared before the second decode, otherwise decodeFile would again fill in only
        // the bounds and return null.
        bmOptions.inJustDecodeBounds = false;

        Bitmap imageBitMap = BitmapFactory.decodeFile(imageFileName, bmOptions);
        // A file that cannot be decoded is left untouched.
        if(imageBitMap == null)
            return;

        // Compressing into memory first means the original file is opened for writing only after
        // the new bytes exist.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        imageBitMap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);

        File f = new File(imageFileName);

        try {
            f.createNewFile();
            FileOutputStream fo;
            fo = new FileOutputStream(f);

            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            Logger.e("downSampleImageAndSave() Error:%s", e.getMessage());
        }
    }

    /**
     * Unlike downSampleImageAndSave, this writes to a separate destination at full PNG quality,
     * and the larger of the two axis ratios decides the sample size.
     */
    public static void downSampleImageToPng(final String imageFileName, final String destinationFileName,  final int maxWidth, final int maxHeight) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFileName, bmOptions);

        double ratioX = (double)bmOptions.outWidth / (double)maxWidth;
        double ratioY = (double)bmOptions.outHeight / (double)maxHeight;

        double ratio = ratioX;
        if(ratioY > ratioX)
            ratio = ratioY;

        // A ratio must exceed a step to use it. A 4000x3000 source with 1000x1000 bounds gives
        // ratioX 4 and ratioY 3; ratio 4 selects 2, so the decode is 2000x1500, still larger than
        // the bounds.
        if(ratio > 64)
            bmOptions.inSampleSize = 64;
        else if(ratio > 32)
            bmOptions.inSampleSize = 32;
        else if(ratio > 16)
            bmOptions.inSampleSize = 16;
        else if(ratio > 8)
            bmOptions.inSampleSize = 8;
        else if(ratio > 4)
            bmOptions.inSampleSize = 4;
        else if(ratio > 2)
            bmOptions.inSampleSize = 2;
        else
            bmOptions.inSampleSize = 1;

        // Switches from measuring bounds to decoding pixels for the second pass.
        bmOptions.inJustDecodeBounds = false;

        Bitmap imageBitMap = BitmapFactory.decodeFile(imageFileName, bmOptions);
        if(imageBitMap == null)
            return;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        imageBitMap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        File f = new File(destinationFileName);

        try {
            f.createNewFile();
            FileOutputStream fo;
            fo = new FileOutputStream(f);

            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unboxing a null argument throws inside the try; this is logged and yields 0.0 rather than
     * null.
     */
    public static Double feetToMeters(Double feet)
    {
        Double result = 0.0;
        try {
            result = feet * FEET_TO_METERS;
        }
        catch(Exception ex) {
            Log.e("Utils", "conversion error:" + ex.toString());
        }
        return result;
    }

    /**
     * Divides by the feet-to-metres factor, so 0.3048 m gives 1.0. A null argument is caught the
     * same way and returns 0.0.
     */
    public static Double metersToFeet(Double meters) {
        Double result = 0.0;
        try {
            result = meters / FEET_TO_METERS;
        }
        catch(Exception ex) {
            Log.e("Utils", "conversion error:" + ex.toString());
        }
        return result;
    }

    /**
     * Yields SA v<versionName>, <locale>. If the package lookup fails, the version reads <unknown>
     * while the locale part is still filled in.
     */
    public static String getAppVersionInfo(Context context) {
        String versionName = "<unknown>";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(Exception ex) {
        }

        String localeString = getAppLanguage(context);
        return String.format("SA v%s, %s", versionName, localeString);
    }

    /**
     * Writes whole degrees followed by decimal minutes padded to ten characters with seven
     * decimals, then the hemisphere letter, each part ending in a comma. 12.5 with 'N' and 'S'
     * gives 1230.0000000,N, and -1.25 gives 115.0000000,S,. Exactly zero short-circuits to 0000.0
     * with no hemisphere or commas.
     */
    public static String formatLatLon(final Double decimalValue, char cardinalPositive, char cardinalNegative) {
        if(decimalValue == 0.0f)
            return "0000.0";

        Double locn = decimalValue;
        char hemisphere = cardinalPositive;

        if(locn < 0.0f) {
            hemisphere = cardinalNegative;
            locn = Math.abs(locn);
        }

        try {
            Integer dd = locn.intValue();
            Double remainder = locn - dd.intValue();
            Double mmm = 60 * remainder;
            return String.format(Locale.US, "%d%010.7f,%c,", dd, mmm, hemisphere);
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("cnvLocnDBL_DMSdS: " + decimalValue.toString() + ", " + ex.getMessage());
        }
        return "-";
    }

    /**
     * Pi radians give 180.0; a null argument throws on unboxing.
     */
    public static Double toDegrees(Double rads) {
        return rads * 180.0 / Math.PI;
    }

    public static double toRadians(Double degs) {
        return degs * Math.PI / 180.0;
    }

    /**
     * Values are taken as metres. When isMetric is false the value is scaled by 3.2808 to feet, so
     * 10 becomes 32.808. Null passes through unchanged either way.
     */
    public static Double convertIfImperial(Double num, boolean isMetric) {
        if(!isMetric && (num != null)) {
            num *= AppUtils.METERS_TO_FEET;
        }
        return num;
    }

    /**
     * Always six decimals with a point, whatever the device locale, so 45.1234567 becomes
     * 45.123457.
     */
    public static String formatDecimalDegrees(final Double decimalValue) {
        try {
            return String.format(Locale.US, "%.6f", decimalValue);
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("cnvLocnDBL_DdD: " + decimalValue.toString() + ", " + ex.getMessage());
        }
        return "-";
    }

    /**
     * One decimal with a point regardless of locale; there is no try, so formatting errors
     * propagate to the caller.
     */
    public static String formatDecimalDegreesOneDecimal(final Double decimalValue) {
        return String.format(Locale.US, "%.1f", decimalValue);
    }

    /**
     * Defaults to false, which selects decimal degrees in the angle formatters below.
     */
    public static boolean isDmsFormat(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_use_dms_format), false);
    }

    /**
     * 12.75 gives 12°45'0.000". Minutes are whole numbers and seconds keep three decimals, and
     * neither degrees nor minutes are zero-padded, unlike the 00°00' zero form.
     */
    public static String formatDms(final Double decimalValue) {
        // Zero is special-cased. Negative input keeps its sign only on the degrees part (as "-0"
        // below one degree); the minutes and seconds are taken from the magnitude.
        if(decimalValue == 0.0f)
            return "00" + '\u00B0' + "00'0.000\"";

        try {
            // intValue truncates toward zero, so -0.5 yields dd 0 and the minus sign has to be
            // restored separately in the return.
            Integer dd = decimalValue.intValue();
            Double remainder = Math.abs(decimalValue - dd);
            Double mm = remainder * 60;
            Integer m = mm.intValue();
            remainder = mm - m;
            Double s = remainder * 60;

            return (decimalValue < 0 && dd == 0 ? "-" : "") + dd.toString() + '\u00B0' + m.toString() + "'" + String.format(Locale.US, "%.3f", s) + "\"";
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("cnvLocnDBL_DMSdS: " + decimalValue.toString() + ", " + ex.getMessage());
        }
        return "-";
    }

    /**
     * A value that does not parse becomes 0.0, which formatDms renders in its special zero form
     * and formatDecimalDegrees renders as 0.000000.
     */
    public static String formatAngleString(final Context context, final String value, final String units) {
        Double locationDoubleVal;
        try {
            locationDoubleVal = Double.parseDouble(value);
        }
        catch(Exception ex) {
            locationDoubleVal = 0.0;
        }
        String formattedStringValue;
        if(isDmsFormat(context))
            formattedStringValue = formatDms(locationDoubleVal) + " " + units;
        else
            formattedStringValue = formatDecimalDegrees(locationDoubleVal) + '\u00B0' + " " + units;
        return formattedStringValue;
    }

    /**
     * Null or empty input gives null. Anything else goes through US-format parsing, where an
     * unparseable string gives 0.0 rather than null and "1,234.5" gives 1234.5.
     */
    public static Double parseDoubleOrNull(final String value) {
        return (value == null || value.isEmpty() ? null : parseLocaleDouble(value));
    }

    /**
     * Applies the same formatting choice as formatAngleString to an already parsed value; the
     * units text follows after a space in both styles.
     */
    public static String formatAngleWithUnit(final Activity activity, final Double value, final String units) {
        String formattedStringValue;
        if(isDmsFormat(activity))
            formattedStringValue = formatDms(value) + " " + units;
        else
            formattedStringValue = formatDecimalDegrees(value) + '\u00B0' + " " + units;
        return formattedStringValue;
    }

    /**
     * Distance-domain types map to Dist: the DTF variants, the PIM distance types and the _Dist
     * sweeps. The two time views map to Time. Every other type, including Unknown, maps to Freq.
     */
    public static AxisType getAxisTypeFor(final MeasurementType type) {
        AxisType axisType = AxisType.Freq;
        switch(type) {
            case DTF_RL:
            case DTF_SWR:
            case DTF_RL_NEG:
            case DTF_mRho:
            case PimDtf:
            case PimDtf_V3:
            case PimDTP:
            case SWR_S11_dist:
            case Phase_S11_Dist:
            case LogMag_S11_Dist:
            case LogMag_S22_Dist:
                axisType = AxisType.Dist;
                break;
            case PimVsTime:
            case NoiseFloorTimeView:
                axisType = AxisType.Time;
                break;
            default:
                axisType = AxisType.Freq;
                break;
        }

        return axisType;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a half that is not exact in binary
     * rounds by its true value. 2.675 is stored just below that and rounds to 2.67 at two places.
     * Negative places are rejected with IllegalArgumentException.
     */
    public static double roundToPlaces(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Looks up a chart title ignoring case. A name not listed, such as "S21", comes back
     * unchanged.
     */
    public static String toChartTitle(final String source) {
        if(source.equalsIgnoreCase("RL"))
            return "Return Loss";
        if(source.equalsIgnoreCase("CL"))
            return "Cable Loss";
        if(source.equalsIgnoreCase("Phase"))
            return "1-Port Phase";
        if(source.equalsIgnoreCase("SWR"))
            return "VSWR";
        if(source.equalsIgnoreCase("VSWR"))
            return "VSWR";
        if(source.equalsIgnoreCase("DTF"))
            return "DTF-RL";
        if(source.equalsIgnoreCase("DTFRETURNLOSS"))
            return "DTF-RL";
        if(source.equalsIgnoreCase("DTFSWR"))
            return "DTF-VSWR";
        if(source.equalsIgnoreCase("SMITH"))
            return "Smith";
        if(source.equalsIgnoreCase("SMITHCHART"))
            return "Smith";
        if(source.equalsIgnoreCase("SMITHCHARTIMPEDANCE"))
            return "SmithChart";
        if(source.equalsIgnoreCase("SCALARCABLELOSS"))
            return "TwoPortCL";
        if(source.equalsIgnoreCase("TRANSMISSION"))
            return "ScalarTransmission";
        if(source.equalsIgnoreCase("TM"))
            return "Transmission Measurement Data";

        return source;
    }

    /**
     * Normalises external measurement names to the short chart names toMeasurementType
     * understands. Matching ignores case, and unlisted names pass through as given.
     */
    public static String toChartName(final String source) {
        if(source.equalsIgnoreCase("CABLELOSS"))
            return "CL";
        if(source.equalsIgnoreCase("DTF"))
            return "DTF_RL";
        if(source.equalsIgnoreCase("DTFRETURNLOSS"))
            return "DTF_RL";
        if(source.equalsIgnoreCase("DTFSWR"))
            return "DTF_SWR";
        if(source.equalsIgnoreCase("DTP"))
            return "PIM_DTP";
        if(source.equalsIgnoreCase("PHASE"))
            return "Phase";
        if(source.equalsIgnoreCase("RETURNLOSS"))
            return "RL";
        if(source.equalsIgnoreCase("SCALARCABLELOSS"))
            return "TwoPortCL";
        if(source.equalsIgnoreCase("SMITH"))
            return "Smith";
        if(source.equalsIgnoreCase("SMITHCHART"))
            return "Smith";
        if(source.equalsIgnoreCase("SMITHCHARTIMPEDANCE"))
            return "SmithChart";
        if(source.equalsIgnoreCase("SWEPT_PIM"))
            return "SweptPIM";
        if(source.equalsIgnoreCase("SWR"))
            return "VSWR";

        if(source.equalsIgnoreCase("TRANSMISSION"))
            return "ScalarTransmission";

        return source;
    }

    /**
     * The unit string must be an exact FrequencyUnit constant name, or valueOf throws
     * IllegalArgumentException. "MHz" with 2.5 gives 2.5e6, and "Hz" falls through to the default
     * and returns the value unchanged.
     */
    public static double convertToHz(final String fromUnits, double value) {
        double hzValue;
        switch(FrequencyUnit.valueOf(fromUnits)) {
            case GHz:
                hzValue = value *= 1e9;
                break;
            case MHz:
                hzValue = value * 1.0e6;
                break;
            case kHz:
                hzValue = value * 1.0e3;
                break;
            default:
                hzValue = value;
                break;
        }

        return hzValue;
    }

    // converts a value in the given units to MHz
    public static double convertFromHz(final String units, double value) {
        // "kHz" with 1500 gives 1.5 and "GHz" with 2.4 gives 2400.0. Unknown unit names throw from
        // valueOf before the switch runs.
        double convertedValue;
        switch(FrequencyUnit.valueOf(units)) {
            case GHz:
                convertedValue = value * 1000.0;
                break;
            case MHz:
                convertedValue = value * 1.0;
                break;
            case kHz:
                convertedValue = value / 1000.0;
                break;
            case Hz:
                convertedValue = value / 1.0e6;
                break;
            default:
                convertedValue = value;
                break;
        }

        return convertedValue;
    }

    /**
     * Returns the text after the last dot, so "archive.tar.gz" gives "gz"; a string with no dot
     * gives an empty string.
     */
    public static String getSuffixAfterDot(String value) {
        if(value.contains("."))
            value = value.substring(value.lastIndexOf('.') + 1);
        else
            value = "";
        return value;
    }

    /**
     * Strips the directory part and then only the last extension, so "/data/photo.final.jpg" gives
     * "photo.final".
     */
    public static String getBaseName(String value) {
        if(value.contains("/"))
            value = value.substring(value.lastIndexOf('/') + 1);
        if(value.contains("."))
            value = value.substring(0, value.lastIndexOf('.'));
        return value;
    }

    /**
     * Cuts from the last dot onward without dropping directories first, so "/data/report.csv"
     * gives "/data/report".
     */
    public static String removeExtension(String value) {
        if(value.contains("."))
            value = value.substring(0, value.lastIndexOf('.'));
        return value;
    }

    /**
     * Returns everything after the last slash; a value with no slash is returned as is.
     */
    public static String getFileName(String value)
    {
        if(value.contains("/"))
            value = value.substring(value.lastIndexOf('/') + 1);
        return value;
    }

    /**
     * NumberFormat.parse reads the longest valid US-format prefix, so "12abc" gives 12.0. Only a
     * string with no parsable prefix throws; that is logged and yields 0.0.
     */
    private static Double parseLocaleDouble(final String number) {
        double value = 0.0f;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        try {
            value = format.parse(number).doubleValue();
        } catch (ParseException e) {
            String msg = "parseLocDbl: [" + number + "] " + e.getMessage();
            FirebaseCrashlytics.getInstance().log(msg);
        }
        return value;
    }

    /**
     * Returns null when the path does not resolve to an existing file. Otherwise it decodes with
     * an integer sample size derived from 1024x1024 bounds.
     */
    public static Bitmap loadThumbnail(final Context context, final String filepath) {
        Bitmap bitmap = null;
        String canonicalPath = resolveFilePath(context, new File(filepath));
        if(canonicalPath != null) {
            bitmap = decodeSampledBitmap(canonicalPath, 1024, 1024);
        }
        return bitmap;
    }

    // looks in the given folder first, then in the root directory
    public static String findPhotoFile(final Context context, final String folderName, final String fileName) {
        // Each failed lookup is logged by resolveFilePath, so a photo found only in the fallback
        // location still leaves one not-located log line. The result is a canonical path, or null
        // when neither location has the file.
        FileSurveyRepository repository = FileSurveyRepository.getInstance(context);
        String photoPath = repository.getImagesDir(context, folderName) + "/" + fileName;
        String canonicalPath = resolveFilePath(context, new File(photoPath));
        if(canonicalPath == null) {
            String fallbackPath = repository.getPhotosDir(context).getAbsolutePath() + "/" + fileName;
            canonicalPath = resolveFilePath(context, new File(fallbackPath));
            if(canonicalPath == null) {
                Logger.d("photo:%s NOT located.", fileName);
                return null;
            }
        }
        return canonicalPath;
    }

    /**
     * Returns a canonical path only for a file that exists. A missing file or a getCanonicalPath
     * failure gives null, and both cases are logged.
     */
    public static String resolveFilePath(final Context context, final File fileObj) {
        String canonicalPath = null;
        if (fileObj.exists()) {
            try {
                canonicalPath = fileObj.getCanonicalPath();
            } catch (Exception e) {
                Logger.d("file:%s Error getting canonical path:%s", fileObj.getPath(), e.getMessage());
            }
        }
        if(canonicalPath == null) {
            Logger.d("file NOT located. file:%s path:%s", fileObj.getName(), fileObj.getPath());
        }
        return canonicalPath;
    }

    /**
     * Gives a one-line device description of the form mfg:<manufacturer> mdl:<model>
     * droid:<release>.
     */
    public static String getDeviceInfo() {
        return String.format("mfg:%s mdl:%s droid:%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Returns an empty string when unset, which getAppLanguage treats as "use the device locale".
     */
    public static String getAppLanguageSetting(final Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(context.getString(R.string.pref_key_app_language), "");
    }

    // crc32 hash
    public static String computeCrc32Hash(final String modelNumber, final String serialNumber, final String armLength,
                                          final String tubeOffset, final String antennaHeight, final String drorAgl,
                                          final String kitOrientation, final String sensorOrientation, final String groundAgl) {
        // The nine fields are concatenated with no separator, and a null field contributes the
        // text "null".
        CRC32 crc = new CRC32();
        String toHash = "" + modelNumber + serialNumber + armLength + tubeOffset + antennaHeight +
                                drorAgl + kitOrientation + sensorOrientation + groundAgl;
        // Bytes come from the platform default charset, so the hash depends on that encoding for
        // non-ASCII input.
        byte[] buffer = toHash.getBytes();
        crc.update(buffer);
        long value = crc.getValue();
        // The CRC prints as lowercase hex without leading zeros, so a value of 0x0a1b2c3d prints
        // as a1b2c3d. If the concatenation has no bytes, no hash is formed and that string is
        // returned as is.
        return (buffer.length > 0) ? String.format(Locale.US, "%x", value) : toHash;
    }

    /**
     * Copies in 1 KB chunks and replaces any existing output file. Failures are logged under the
     * Utils tag and swallowed, so callers get no signal that the copy failed.
     */
    public static void copyFile(final String inputPath, final String outputPath) {
        Log.d("Utils", "copyFile(" + inputPath + " -> " + outputPath + ")");

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

        } catch (FileNotFoundException fnfe1) {
            Log.e("Utils", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("Utils", e.getMessage());
        }
    }

    /**
     * Opens a path relative to the app's external files directory, and any failure yields null.
     * The caller owns the returned stream and must close it.
     */
    public static InputStream openExternalFile(final Context context, final String filePath) {
        String absolutePath = "?";
        File file;

        FileInputStream retVal = null;
        try {
            absolutePath = context.getExternalFilesDir(null) + "/" + filePath;
            file = new File(absolutePath);
            retVal = new FileInputStream(file);
        }
        catch(Exception ignored) {
        }
        return retVal;
    }

    /**
     * Copies until the end of the stream and then closes inputStream on success, so the caller
     * must not reuse it. Errors are logged and swallowed.
     */
    public static void copyStreamToFile(final InputStream inputStream, final String outputPath) {
        try {
            OutputStream output = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            inputStream.close();

            // write the output file
            output.flush();
            output.close();
            output = null;
        } catch (FileNotFoundException fnfe1) {
            Log.e("Utils", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("Utils", e.getMessage());
        }
    }

    /**
     * Reads the literal key that setSmartAlignerBleAddress writes, and returns null when nothing
     * was saved.
     */
    public static String getLastBleAddress(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_smartaligner_ble_addr", null);
    }

    public static void setSmartAlignerBleAddress(final Context context, final String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_smartaligner_ble_addr", value);
        editor.apply();
    }

    /**
     * Stored under its own literal key, separate from the aligner address.
     */
    public static void setRangefinderBtAddress(final Context context, final String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_rangefinder_bt_addr", value);
        editor.apply();
    }

    /**
     * Reads characters one at a time and splits on '*'. Each line ends with the '*' plus the next
     * two characters, and CR and LF are dropped, so "AB*12\r\nCD*34" yields ["AB*12", "CD*34"].
     * Text after the last terminator is discarded. Any exception, including an interrupted sleep,
     * makes the whole result null.
     */
    public static List readResponseLines(final InputStream responseInputStream) {

        List<String> responseLines = new ArrayList<>();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(responseInputStream));
            int c;
            StringBuilder responseLine = new StringBuilder();
            while ((c = rd.read()) != -1) {

                if (c == '*') {
                    responseLine.append((char) c);
                    responseLine.append((char) rd.read());
                    responseLine.append((char) rd.read());
                    responseLines.add(responseLine.toString());
                    responseLine.setLength(0);

                    // Blocks the calling thread 5 ms for each completed line, so a response of n
                    // lines takes at least n × 5 ms.
                    Thread.sleep(5);
                } else if (c != 13 && c != 10) {
                    responseLine.append((char) c);
                }
            }
            rd.close();
        }
        catch(Exception ex) {
            responseLines = null;
        }
        return responseLines;
    }

    /**
     * The character offsets match buildTimestamp output: year at 0-3, month at 5-6, day at 8-9,
     * then hour, minute and second at 13-14, 16-17 and 19-20, giving <year>/<month>/<day> @
     * <hh>:<mm>:<ss>. Null gives an empty label. A shorter string throws, is logged to Crashlytics
     * with its stack trace, and also gives an empty label.
     */
    public static String formatPhotoLabel(final String photoDate) {
        String label = "";
        try {
            if(photoDate != null) {
                label = photoDate.substring(0, 4) + "/" +
                        photoDate.substring(5, 7) + "/" +
                        photoDate.substring(8, 10) + " @ " +
                        photoDate.substring(13, 15) + ":" +
                        photoDate.substring(16, 18) + ":" +
                        photoDate.substring(19, 21);
            }
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().log("genFmtPhotoLabel exception: [" + photoDate + "]" + ex.toString());
            FirebaseCrashlytics.getInstance().log(android.util.Log.getStackTraceString(ex));
        }
        return label;
    }

    public static double add(double a, double b) {
        return a + b;
    }

    public static double subtract(double a, double b) {
        return a - b;
    }

    /**
     * Builds a closed triangle with p1 as one base corner. The base runs sideLength along x for
     * NORTH and SOUTH, or along y for EAST and WEST, and the apex sits sideLength beyond the base
     * midpoint. With p1 at (0,0) and sideLength 10, NORTH gives (10,0) and apex (5,-10), because
     * canvas y grows downward. sideLength / 2 is integer division, so odd lengths put the apex
     * half a pixel off centre.
     */
    public static Path buildArrowPath(Point p1, int sideLength, Direction direction) {
        Point p2;
        Point p3;

        if(direction == Direction.NORTH) { // up
            p2 = new Point(p1.x + sideLength, p1.y);
            p3 = new Point(p1.x + sideLength / 2, p1.y - sideLength);
        }
        else if(direction == Direction.SOUTH) { // down
            p2 = new Point(p1.x + sideLength, p1.y);
            p3 = new Point(p1.x + sideLength / 2, p1.y + sideLength);
        }
        else if(direction == Direction.EAST) { // left
            p2 = new Point(p1.x, p1.y + sideLength);
            p3 = new Point(p1.x - sideLength, p1.y + sideLength / 2);
        }
        else { // right
            p2 = new Point(p1.x, p1.y + sideLength);
            p3 = new Point(p1.x + sideLength, p1.y + sideLength / 2);
        }

        Path marker = new Path();
        marker.moveTo(p1.x, p1.y);
        marker.lineTo(p2.x, p2.y);
        marker.lineTo(p3.x, p3.y);
        marker.close();

        return marker;
    }

    /**
     * T or TG map to true north and G or GG to grid north, ignoring case. Null, empty or any other
     * code gives the unknown string.
     */
    public static String getNorthReferenceName(final Activity activity, final String northReference) {

        String directionValue;
        if((northReference == null) || northReference.isEmpty())
            return activity.getResources().getString(R.string.unkown);

        if(northReference.equalsIgnoreCase("T") || northReference.equalsIgnoreCase("TG"))
            directionValue = activity.getResources().getString(R.string.az_true_north);
        else if(northReference.equalsIgnoreCase("G") || northReference.equalsIgnoreCase("GG"))
            directionValue = activity.getResources().getString(R.string.az_grid_north);
        else
            directionValue = activity.getResources().getString(R.string.unkown);

        return directionValue;
    }

    // this function returns the provided azimuth value minus the declination angle
    public static Double subtractDeclination(final Double azValue, final String declinationStrValue) {

        // A null declination returns 0.0 rather than the azimuth. An empty or non-numeric
        // declination is treated as zero and returns the azimuth wrapped by angleDifference. With
        // azimuth 10 and declination "350", 10 - 350 = -340 wraps to 20.
        Double declinationValue = 0.0;
        if(declinationStrValue == null)
            return declinationValue;
        if(!declinationStrValue.isEmpty() && AppUtils.isNumeric(declinationStrValue))
            declinationValue = Double.valueOf(declinationStrValue);

        if(declinationValue != null) {
            return AppUtils.angleDifference(azValue, declinationValue);
        }

        return declinationValue;
    }

    /**
     * Subtracts a2 from a1 and wraps the result into the range above -180 up to 180: 350 - 10 =
     * 340 becomes -20, -180 becomes 180, and 180 stays 180. Only one wrap is applied, so the
     * result lands in that range only while both inputs lie within 0 to 360.
     */
    public static Double angleDifference(final Double a1, final Double a2) {
        Double value = a1 - a2;
        if(value >= 0) {
            if(value > 180)
                value = -(360 - value);
        }
        else {
            if(value <= -180)
                value = 360 + value;
        }
        return value;
    }

    /**
     * Reads a value field at ix and its direction field at ix + 1, so ix + 1 must be a valid
     * index. A south or west direction, compared case-insensitively with the localized strings,
     * negates the angle. An empty value gives null.
     */
    public static Double angleAtIndex(final Context context, final SiteRecord site, final int ix) {

        Double angle = parseDoubleOrNull(site.fields.get(ix).value);
        String direction = site.fields.get(ix + 1).value;
        if((angle != null) && (direction != null) &&
                (direction.equalsIgnoreCase(context.getResources().getString(R.string.direction_south)) ||
                        direction.equalsIgnoreCase(context.getResources().getString(R.string.direction_west)))) {
            angle *= -1.0;
        }
        return angle;
    }

    /**
     * Double.parseDouble accepts more than plain digits: surrounding whitespace, exponents such as
     * "1e3", "NaN", "Infinity" and a trailing d or f all count as numeric. Null returns false.
     */
    public static boolean isNumeric(String strNum) {
        try {
            Double.parseDouble(strNum);
            return true;
        }
        catch(Exception ex) {
        }
        return false;
    }

    /**
     * Splits two characters before the decimal point: the leading part becomes whole degrees, held
     * in hours, and the rest becomes minutes. "4807.038" gives 48 + 7.038 / 60 = 48.1173. Empty
     * input gives 0.0. A string with no dot or too few leading digits throws inside the try, is
     * logged, and also gives 0.0.
     */
    public static Double parseDmsToDecimal(final String dms) {
        double value = 0.0f;
        if(!dms.isEmpty()) {
            try {
                int ix = dms.indexOf('.') - 2;
                Integer hours = Integer.parseInt(dms.substring(0, ix));
                value = Double.parseDouble(dms.substring(ix, dms.length()));
                double mins = value / 60.0f;
                value = hours + mins;
            } catch (Exception e) {
                String msg = "cnvLocnDMdM_DBL: [" + dms + "] " + e.getMessage();
                FirebaseCrashlytics.getInstance().log(msg);
            }
        }
        return value;
    }

    /**
     * Replaces the extension with _olay.png, so "/p/img.jpg" gives "/p/img_olay.png". The name
     * must contain a dot, or substring throws.
     */
    public static String getOverlayPath(final String photoFile) {
        int ix = photoFile.lastIndexOf(".");
        return photoFile.substring(0, ix) + "_olay.png";
    }

    /**
     * Resolves the theme's colorAccent attribute, following references, and returns the raw data
     * word, which holds the colour when the attribute resolves to a colour value.
     */
    public static int getAccentColor(final Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Among the report toggles, approved-by, prepared-by, backup, preview, display units and extra
     * photos default to false, while autoscale, watermark and the import-help prompt default to
     * true.
     */
    public static boolean isAnritsuApprovedByEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_anritsu_approved_by), false);
    }

    public static boolean isAnritsuPreparedByEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_anritsu_prepared_by), false);
    }

    /**
     * Free text; empty when unset.
     */
    public static String getAnritsuPreparedFor(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_anritsu_prepared_for), "");
    }

    public static boolean isAnritsuAutoscaleEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_anritsu_autoscale), true);
    }

    public static boolean isAnritsuWatermarkEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_anritsu_watermark), true);
    }

    public static boolean shouldShowImportHelp(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_anritsu_show_import_help), true);
    }

    public static boolean isReportBackupEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_report_backup), false);
    }

    public static boolean isReportPreviewEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_report_preview), false);
    }

    public static String getLogoName(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_logo_name), "");
    }

    /**
     * Returns an empty string when no export format has been saved.
     */
    public static String getExportFormat(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_export_format), "");
    }

    /**
     * True selects metric units, as getDistanceUnitLabel shows.
     */
    public static boolean isDisplayUnitsEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_display_units), false);
    }

    public static boolean isMorePhotosEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_more_photos), false);
    }

    /**
     * A null declination gives an empty label. Otherwise the azimuth minus the declination is
     * wrapped by subtractDeclination and shown unsigned to one decimal with a degree sign, so
     * value 10 with "15" gives 5.0°, the same as value 10 with "5".
     */
    public static String formatDeclination(final Double value, final String originalDeclination) {
        String label = "";
        if(originalDeclination != null) {
            Double altered = AppUtils.subtractDeclination(value, originalDeclination);
            label = String.format(Locale.US, "%.1f", Math.abs(altered)) + '\u00B0';
        }
        return label;
    }

    public static void toggleKeyboard(final Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //force to always display, even with hardware keyboards
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public static void hideKeyboard(final Activity activity) {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The US locale keeps a point as the decimal separator. The pattern must hold a conversion
     * that matches one Double, such as "%.2f".
     */
    public static String formatWithPattern(final String pattern, final Double value) {
        return String.format(Locale.US, pattern, value);
    }

    /**
     * Switches the process default locale and the resources configuration to the saved language
     * only when one is set, the device language is a two-letter code, and the two differ. It
     * returns whichever language is then in effect and reads the literal key pref_app_language.
     */
    public static String applyAppLanguage(final SharedPreferences sharedPrefs, final Resources resources) {
        String devDefaultLang = Locale.getDefault().getLanguage();
        String configuredLang = sharedPrefs.getString("pref_app_language", "");
        if(!configuredLang.isEmpty() && (devDefaultLang.length() == 2) &&
                devDefaultLang.matches("[a-zA-Z][a-zA-Z]") && (!devDefaultLang.equalsIgnoreCase(configuredLang))) {

            Locale locale = new Locale(configuredLang);
            Locale.setDefault(locale);
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());

            devDefaultLang = configuredLang;
        }
        return devDefaultLang;
    }

    /**
     * True unless the package manager throws NameNotFoundException for the name.
     */
    public static Boolean isPackageInstalled(Context context, final String packageName) {
        Boolean retval = true;

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            retval = false;
        }
        return retval;
    }

    public static Boolean isNullOrEmpty(final String str) {
        return ((str == null) || (str.isEmpty()));
    }

    /**
     * Compares the text after the last dot, ignoring case, against five image extensions. A path
     * with no dot is compared as a whole, so it matches only if it is itself a bare extension such
     * as "png".
     */
    public static Boolean isImageFile(final String filepath) {
        return (getExtension(filepath).equalsIgnoreCase("png") ||
                getExtension(filepath).equalsIgnoreCase("jpg") ||
                getExtension(filepath).equalsIgnoreCase("jpeg") ||
                getExtension(filepath).equalsIgnoreCase("gif") ||
                getExtension(filepath).equalsIgnoreCase("bmp"));
    }

    /**
     * split drops trailing empty strings, so "name." yields "name", and a path with no dot yields
     * itself; getExtension below is identical.
     */
    public static String getFileExtension(final String filepath) {
        String[] chunks = filepath.split("\\.");
        return chunks[chunks.length - 1];
    }

    public static String getExtension(final String filepath) {
        String[] chunks = filepath.split("\\.");
        return chunks[chunks.length - 1];
    }

    /**
     * Decodes the whole image at full size and turns it only for 90, 180 or 270; any other angle
     * leaves it as is. It then overwrites the same path as JPEG at quality 95, whatever the
     * original format. The decoded bitmap is recycled right after being handed to the holder, so
     * only the holder's getBitmap result is used afterwards.
     */
    public static void rotateImageFile(final String imageFilePath, final int degrees) {
        Bitmap image = BitmapFactory.decodeFile(imageFilePath);
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(image);
        image.recycle();
        switch(degrees) {
            case 90:
                jniBitmapHolder.rotate90();
                break;
            case 180:
                jniBitmapHolder.rotate180();
                break;
            case 270:
                jniBitmapHolder.rotate270();
                break;
            default:
                break;
        }
        Bitmap rotatedBitmap = jniBitmapHolder.getBitmap();
        try {
            FileOutputStream fos = new FileOutputStream(imageFilePath);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Utils rotateImage() " + e.getMessage());
        }
    }

    /**
     * The sample size is the integer quotient of the larger side ratio: a 3000x2000 file with
     * 1024x1024 bounds gives max(2, 1) = 2 and decodes at 1500x1000. An image smaller than the
     * bounds gives 0, which is treated as 1. The decoder rounds non-power-of-two sizes down, so 3
     * acts as 2. newWidth and newHeight must be non-zero, or the division throws.
     */
    public static Bitmap decodeSampledBitmap(final String filepath, final int newWidth, final int newHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;

        final int destinationRatio = Math.max(width / newWidth, height / newHeight);

        // Decode bitmap with inSampleSize set
        options.inSampleSize = destinationRatio;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filepath, options);
    }

    /**
     * Returns the BCP 47 tag of the first configured locale, such as en-US;
     * Configuration.getLocales needs API level 24.
     */
    public static String getLanguageTag(final Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

}
