/*
 * Turns a comma-separated $PLTIT sentence into a one-decimal distance string for display.
 * formatPltit splits the text, checks the header and the HV or HT type tag, and hands the field
 * list to the matching decoder. Each decoder checks the field count and that the needed fields are
 * numeric, takes the absolute value, converts units to match AppUtils.isDisplayUnitsEnabled, and
 * returns "" when the sentence doesn't fit.
 */
package app.report;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class PltitFormatter {
    public static String formatPltit(Activity activity, String source) {
        // Whitespace around each comma is dropped, so "$PLTIT, HT ,5" gives three clean fields;
        // the source needs at least two fields or fields.get(1) throws.
        String[] parts = source.split("\\s*,\\s*");
        List<String> fields = Arrays.asList(parts);

        String headerTag=fields.get(0);
        String typeTag=fields.get(1);

        String s="";
        // Tags match in any case; any other header or type returns "".
        if(headerTag!=null && headerTag.equalsIgnoreCase("$PLTIT") && typeTag!=null &&
                (typeTag.equalsIgnoreCase("HV") || typeTag.equalsIgnoreCase("HT"))) {
            if (typeTag.equalsIgnoreCase("HV")) s = decodePltit_HV(activity, fields);
            else s = decodePltit_HT(activity, fields);
        }
        return s;
    }

    //Decode a $PLTIT,HT sentence: header, type, value, unit
    private static String decodePltit_HT(Activity activity, List<String> pltitV) {
        String s="";
        if (pltitV.size()==4 && AppUtils.isNumeric(pltitV.get(2))) {
            Double heightD=AppUtils.parseDoubleOrNull(pltitV.get(2));
            if (heightD != null) {
                pltitV.get(3).substring(0, 1);
                // A negative height is shown as its magnitude, e.g. -3.25 becomes "3.3".
                if (heightD < 0) heightD = -heightD;
                    // With display units off the value is shown as received; with them on it goes
                    // through AppUtils.feetToMeters.
                    if(!AppUtils.isDisplayUnitsEnabled(activity)) {
                        s = String.format(Locale.US, "%.1f", heightD);
                    } else {
                            s = String.format(Locale.US, "%.1f", AppUtils.feetToMeters(heightD));
                        }
                    }
                }
        return s;
    }

    //Decode a $PLTIT,HV sentence: the offset is the distance (field 8) times the sine of the angle (field 6)
    private static String decodePltit_HV(Activity activity, List<String> pltitV) {
        String s="";
        // Exactly ten fields are required, so field 9 (the unit) is the last one.
        if (pltitV.size()==10 && AppUtils.isNumeric(pltitV.get(6)) &&  AppUtils.isNumeric(pltitV.get(8))) {
            Double slopeD=AppUtils.parseDoubleOrNull(pltitV.get(6));
            Double distanceD=AppUtils.parseDoubleOrNull(pltitV.get(8));
            if (distanceD != null) {
                // Only the first letter of the unit field is compared, in any case.
                String unit = pltitV.get(9).substring(0, 1);
                double distance=distanceD * Math.sin(AppUtils.toRadians(slopeD));
                // E.g. distance 20.0 with a sine of -0.25 gives -5.0, shown as 5.0.
                if (distance<0) distance=-distance; // just the deflection, abs value only
                // Display units on means the result is in meters, so feet are converted; off means
                // feet, so meters are converted; any other unit letter passes through unchanged.
                if(AppUtils.isDisplayUnitsEnabled(activity)) {
                    if(unit.equalsIgnoreCase("F")) distance= AppUtils.feetToMeters(distance);
                } else {
                    if(unit.equalsIgnoreCase("M")) distance= AppUtils.metersToFeet(distance);
                }
                // Locale.US keeps the decimal separator a period whatever the phone's locale.
                s = String.format(Locale.US, "%.1f", distance);
            }
        }
        return s;
    }
}
