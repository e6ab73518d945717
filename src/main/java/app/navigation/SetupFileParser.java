/*
 * Reads an instrument setup file from a stream line by line and copies its settings into an
 * AnritsuModel and into one Trace held by the parser. Section tag lines such as <ANRITSU> or
 * <APP_DATA> switch a ParseState, and each later line goes to the apply method for that section.
 * Marker and limit lines build objects that are added to the trace as they start. "P_" data lines
 * are collected as strings and passed to the trace only at end of input, after which the device is
 * asked to load its traces.
 */
package app.navigation;

import android.util.Log;

import aligner.site.AnritsuModel;
import aligner.site.LimitLine;
import aligner.site.Marker;
import aligner.site.MeasurePoint;
import aligner.site.Trace;

import app.report.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * parse resets trace and lineCount at the start of each call, so one instance can be reused for
 * several files in turn, but two parses running at once on the same instance would share both
 * fields.
 */
public class SetupFileParser {
    /**
     * parse starts in ST_IDLE and changes state only on the four recognised tag lines, so
     * ST_ENUM_MAX is never entered; lines seen in ST_IDLE are dropped.
     */
    public enum ParseState {
        ST_IDLE, ST_ANRITSU, ST_APP_SETUP, ST_APP_CONFIG, ST_APP_DATA, ST_ENUM_MAX
    }

    /**
     * The trace being filled by the current parse; applyAnritsuLine writes to this field directly
     * rather than taking it as a parameter.
     */
    private Trace trace;
    /**
     * Only reset here, to zero by parse and by flushPoints.
     */
    private int lineCount;

    /**
     * Does nothing but reset lineCount when no points were collected, so a file with no P_ lines
     * never adds its trace to the device. Otherwise the trace is registered with the device before
     * fillDerivedFields and before the points are loaded, and markers are fixed up last, after the
     * points exist. The measurement set earlier from FILE_MODE is replaced here by the device's
     * selected measurement.
     */
    private void flushPoints(AnritsuModel device, Trace trace, ArrayList<String> points)
    {
        if (points.size() > 0)
        {
            trace.setMeasurement(device.getSelectedMeasurement());
            trace.setAutoScale(trace.hasActiveMarkers());
            device.addTrace(trace);
            fillDerivedFields(device, trace);
            // we have detected all of the points
            trace.loadFromStrings(device, points);
            trace.fixupMarkers();
        }
        lineCount = 0;
    }
    /**
     * Keys match case-insensitively, unknown keys are ignored, and a line whose value is empty (as
     * "APP_NAME=") splits to one part and is skipped. Name and version values are lower-cased,
     * while model and serial number are kept as written.
     */
    private void applyAnritsuLine(AnritsuModel device, int lineNumber, String line)
    {
        if (line.contains("="))
        {
            // split drops trailing empty strings, and a value that itself holds "=" is cut at it:
            // "A=b=c" gives parts[1] equal to "b".
            String parts[] = line.split("=");
            if (parts.length >= 2)
            {
                if (parts[0].equalsIgnoreCase("APP_NAME"))
                {
                    device.setAppName(parts[1].toLowerCase());
                }
                else if (parts[0].equalsIgnoreCase("APP_VER"))
                {
                    device.setAppVersion(parts[1].toLowerCase());
                }
                else if (parts[0].equalsIgnoreCase("BASE_VER"))
                {
                    device.setBaseVersion(parts[1].toLowerCase());
                }
                else if (parts[0].equalsIgnoreCase("DATE"))
                {
                    device.parseTimeStamp(parts[1], true);
                }
                else if (parts[0].equalsIgnoreCase("DESCR"))
                {
                    // Keeps only the text after the last slash, so "x/y/Name" gives "Name"; with
                    // no slash lastIndexOf returns -1 and the whole value is kept.
                    String plotName = parts[1].substring(parts[1].lastIndexOf('/') + 1);
                    device.setDescription(plotName);
                    Log.d("AnritsuVNA", String.format("type:[%s]", plotName));
                    String internalName = AppUtils.toChartName(plotName);
                    device.setInternalName(internalName);
                    device.setMeasurementMode(AppUtils.toMeasurementType(internalName));
                }
                else if (parts[0].equalsIgnoreCase("FILE_MODE"))
                {
                    device.setFileMode(parts[1]);
                    // Hyphens are removed before the mode is used for the trace, so "A-B" becomes
                    // "AB", while the device keeps the raw value.
                    String mode = parts[1].replace("-", "");
                    trace.setMeasurement(mode);
                    trace.setName(AppUtils.toChartTitle(mode));
                    trace.setDataFormat(AppUtils.toMeasurementType(AppUtils.toChartName(mode)));
                    trace.setDomain(AppUtils.getAxisTypeFor(trace.getDataFormat()));
                }
                else if (parts[0].equalsIgnoreCase("MODEL"))
                {
                    device.setModel(parts[1]);
                }
                else if (parts[0].equalsIgnoreCase("SN"))
                {
                    device.setSerialNumber(parts[1]);
                }
            }
        }
    }

    /**
     * Called only for lines already known to start with "P_", so points keep file order and each
     * such line with an "=" adds exactly one entry.
     */
    private void collectPoint(Trace trace, ArrayList<String> points, int lineNumber, String line)
    {
        if (line.contains("="))
        {
            String parts[] = line.split("=");
            // A "P_x=" line with an empty value adds an empty point, which parsePoints fills with
            // placeholders.
            if (parts[0].startsWith("P_"))
            {
                points.add(parts.length >= 2 ? parts[1].trim() : "");
            }
        }
    }
    /**
     * Numeric values go through Double.parseDouble, so a non-numeric value throws
     * NumberFormatException out of parse. Integer settings are read as doubles and cast, so "3.7"
     * becomes 3.
     */
    private void applySetupLine(AnritsuModel device, Trace trace, int lineNumber, String line)
    {
        if (line.contains("="))
        {
            String parts[] = line.split("=");
            if (parts.length >= 2)
            {
                if (parts[0].equalsIgnoreCase("CABLE_LOSS"))
                {
                    device.setCableLoss(Double.parseDouble(parts[1]));
                    device.setCableLossUnit("dB/m");
                }
                else if (parts[0].equalsIgnoreCase("CAL_MODE"))
                {
                    // Any value other than 1 gives the standard text, for example "1.0" casts to 1
                    // and selects FlexCal.
                    int calMode = (int) Double.parseDouble(parts[1]);
                    // Set whether CAL_STATUS comes before or after; the status is shown only
                    // once CAL_STATUS marks the device calibrated.
                    String status = "On, Standard";
                    if (calMode == 1) {
                        status = "On, FlexCal";
                    }
                    device.setCalibrationStatus(status);
                }
                else if (parts[0].equalsIgnoreCase("CAL_STATUS"))
                {
                    int status = (int) Double.parseDouble(parts[1]);
                    if (status > 0)
                    {
                        device.setCalibrated(true);
                        // keeps the mode text of an earlier CAL_MODE
                        if (device.getCalibrationStatus() == null)
                        {
                            device.setCalibrationStatus("On");
                        }
                    }
                }
                else if (parts[0].equalsIgnoreCase("DIST_START"))
                {
                    // Divides the file value by 1000, so DIST_START=2500 stores 2.5; DIST_STOP and
                    // PROP_VEL are scaled the same way.
                    device.setStartDistance(Double.parseDouble(parts[1])/1000.0);
                }
                else if (parts[0].equalsIgnoreCase("DIST_STOP"))
                {
                    device.setStopDistance(Double.parseDouble(parts[1])/1000.0);
                }
                else if (parts[0].equalsIgnoreCase("DIST_UNITS"))
                {
                    device.setDistanceUnits((int) Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("FREQ_START"))
                {
                    device.setStartFrequency(Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("FREQ_STOP"))
                {
                    device.setStopFrequency(Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("PROP_VEL"))
                {
                    device.setPropagationVelocity(Double.parseDouble(parts[1]) / 1000.0);
                }
                else if (parts[0].equalsIgnoreCase("RL_DIST_TOP"))
                {
                    trace.setStopValue(Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("RL_DIST_BOTTOM"))
                {
                    trace.setStartValue(Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("RESOLUTION"))
                {
                    // RESOLUTION is stored as the trace index and SMOOTHING_PERCENT as its
                    // channel; nothing else in this parser reads either back.
                    trace.setIndex((int) Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("SMOOTHING_PERCENT"))
                {
                    trace.setChannel((int) Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("UI_DATA_POINTS"))
                {
                    trace.setPointCount((int) Double.parseDouble(parts[1]));
                }
                else if (parts[0].equalsIgnoreCase("AMPL_UNITS"))
                {
                    // Only a value of 0 changes the trace; any other unit code leaves scale and
                    // label as they were.
                    int ampUnits = (int) Double.parseDouble(parts[1]);
                    if (ampUnits == 0)
                    {
                        trace.setScale(AppUtils.PowerUnit.dBm);
                        trace.setXLabel("dB");
                    }
                }
            }
        }
    }

    /**
     * Works on the limit created by the most recent LIMIT_FLAG line, so LIMIT_TYPE and point lines
     * that come before any LIMIT_FLAG never reach here.
     */
    private void applyLimitLine(AnritsuModel device, LimitLine limit, int lineNumber, String line)
    {
        if (line.contains("="))
        {
            String parts[] = line.split("=");
            if (parts.length >= 2)
            {
                if (parts[0].equalsIgnoreCase("LIMIT_FLAG"))
                {
                    // Bit 0x0004 sets visibility, so 5 (binary 101) is visible and 3 is not; the
                    // whole flag value is also stored as the line width.
                    int lineFlags = (int) Double.parseDouble(parts[1]);
                    limit.setLineWidth(lineFlags);
                    limit.setMode(LimitLine.LineMode.PointBased);
                    limit.setVisible((lineFlags & 0x0004) != 0);
                }
                else if (parts[0].equalsIgnoreCase("LIMIT_TYPE"))
                {
                    int priority = (int) Double.parseDouble(parts[1]);
                    limit.setPriority(priority);
                }
                else if (parts[0].equalsIgnoreCase("LIMIT_POINT0"))
                {
                    // The value holds two numbers split on a single space and each is divided by
                    // 1000: "1000 -15000" gives x 1.0 and y -15.0 and the text "Limit: -15.00",
                    // with the decimal mark of the default locale. Two spaces in a row give an
                    // empty token and parseDouble throws; a single number throws
                    // ArrayIndexOutOfBoundsException.
                    String points[] = parts[1].split(" ");
                    double x = Double.parseDouble(points[0])/1000.0;
                    double y = Double.parseDouble(points[1])/1000.0;
                    MeasurePoint point = new MeasurePoint();
                    point.setFrequency(x);
                    point.setRawValue(y);
                    limit.setPosition(y);
                    limit.setText(String.format(Locale.getDefault(), "Limit: %.2f", y));
                    limit.addEntry(point);
                }
                else if (parts[0].equalsIgnoreCase("LIMIT_POINT1"))
                {
                    // Same format and scaling as LIMIT_POINT0, but only adds a point, leaving
                    // position and text from the first point.
                    String points[] = parts[1].split(" ");
                    double x = Double.parseDouble(points[0]);
                    double y = Double.parseDouble(points[1]);
                    MeasurePoint point = new MeasurePoint();
                    point.setFrequency(x/1000.0);
                    point.setRawValue(y/1000.0);
                    limit.addEntry(point);
                }
            }
        }
    }

    /**
     * Keys carry the marker number as a suffix, so trailing digits are stripped before matching
     * and every numbered marker shares one set of keys.
     */
    private void applyMarkerLine(AnritsuModel device, Marker marker, int lineNumber, String line)
    {
        if (line.contains("="))
        {
            String parts[] = line.split("=");
            if (parts.length >= 2)
            {
                // "MKR_REF_FREQM3" becomes "MKR_REF_FREQM"; digits earlier in the key are kept.
                String key = parts[0].replaceAll("\\d*$", "");
                if (key.equalsIgnoreCase("MKR_REF_FREQM"))
                {
                    marker.setDistanceValue(Double.parseDouble(parts[1])/1000.0);
                }
                else if (key.equalsIgnoreCase("MKR_REF_POINT"))
                {
                    marker.setIndex((int) Double.parseDouble(parts[1]));
                }
                else if (key.equalsIgnoreCase("MKR_REF_MAGNT"))
                {
                    marker.setFallbackValue(Double.parseDouble(parts[1]));
                }
                else if (key.equalsIgnoreCase("MKR_REF_FLAGS"))
                {
                    // Bit 0x00010000 sets visibility and bit 0x00020000 selects Delta over Ref, so
                    // 0x00030000 is a visible delta marker and 0x00010000 a visible reference
                    // marker.
                    int flags = (int) Double.parseDouble(parts[1]);
                    marker.setFlags(flags);
                    int visible = (flags & 0x00010000);
                    marker.setVisible(visible != 0);
                    int markerType = (flags & 0x00020000);
                    marker.setMarkerType(markerType == 0x00020000 ? Marker.MarkerType.Delta : Marker.MarkerType.Ref);
                }
                else if (key.equalsIgnoreCase("MKR_VNA_TRACE"))
                {
                    marker.setTraceGeneration((int) Double.parseDouble(parts[1]));
                }
                else if (key.equalsIgnoreCase("MKR_VNA_REF_TO"))
                {
                    // Unlike the other values this uses Integer.parseInt, so the value must be a
                    // plain integer; "2.0" throws NumberFormatException.
                    marker.setBaseMarkerIndex(Integer.parseInt(parts[1]));
                }
            }
        }
    }

    /**
     * Called by parse before any line is read.
     */
    private void applyDefaults(AnritsuModel device)
    {
        device.setPrecision("High");
    }

    /**
     * Fills name and label only when they are null or empty, so values set from FILE_MODE or
     * elsewhere are kept.
     */
    private void fillDerivedFields(AnritsuModel device, Trace trace) {
        if (AppUtils.isNullOrEmpty(trace.getName()))
        {
            trace.setName(AppUtils.toChartTitle(trace.getMeasurement()));
        }

        if (AppUtils.isNullOrEmpty(trace.getLabel()))
        {
            // use the file name as the label for this trace
            trace.setLabel(AppUtils.getBaseName(device.getFilePath()));
        }
    }

    /**
     * Returns null when the line has no "=" or nothing after it. The number is taken from the key,
     * so the key must hold digits after its leading non-digits, or parseInt throws.
     */
    public Marker parseMarker(String line)
    {
        if (line.contains("="))
        {
            String parts[] = line.split("=");
            if (parts.length >= 2)
            {
                // Removes leading non-digits: "MKR_REF_FREQM3" leaves "3", and the marker number
                // becomes 4, one higher than the file's number.
                String num = parts[0].replaceAll("^\\D*", "");
                int markerNum = Integer.parseInt(num);
                Marker marker = new Marker();
                marker.setMarkerNumber(markerNum + 1);
                return marker;
            }
        }
        return null;
    }

    /**
     * The device is changed as lines are read, so on an exception it holds whatever was applied up
     * to that line.
     */
    public void parse(InputStream stream, AnritsuModel device) throws Exception
    {
        // If the reader cannot be built, parse returns without touching the device or the parser's
        // fields.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
        } catch (Exception error) {
            return;
        }
        ParseState state = ParseState.ST_IDLE;
        lineCount = 0;
        int lineNumber = 1;
        ArrayList<String> tracePoints = new ArrayList<>();
        trace = new Trace();

        // Runs before reading, so a file with no sections still leaves the device with this
        // precision.
        applyDefaults(device);

        Marker marker = null;
        LimitLine limit = null;

        try {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Counted before blank lines are skipped, so it follows physical lines; the value
                // is passed to the apply methods but none of them uses it.
                lineNumber++;
                line = line.trim();
                if (AppUtils.isNullOrEmpty(line))
                {
                    continue;
                }
                else if (line.equalsIgnoreCase("<ANRITSU>"))
                {
                    state = ParseState.ST_ANRITSU;
                    continue;
                }
                else if (line.equalsIgnoreCase("<APP_SETUP>"))
                {
                    state = ParseState.ST_APP_SETUP;
                    continue;
                }
                else if (line.equalsIgnoreCase("<APP_CONFIG>"))
                {
                    state = ParseState.ST_APP_CONFIG;
                    continue;
                }
                else if (line.equalsIgnoreCase("<APP_DATA>"))
                {
                    state = ParseState.ST_APP_DATA;
                    continue;
                }

                // Closing tags and other unrecognised lines reach the current handler; they hold
                // no "=" and are ignored there.
                switch (state)
                {
                    case ST_ANRITSU:
                        applyAnritsuLine(device, lineNumber, line);
                        break;
                    case ST_APP_DATA:
                        // store the points here
                        if (line.startsWith("P_"))
                        {
                            // The "P_" test is case-sensitive, unlike the tag and key matching
                            // elsewhere, so a "p_" line is skipped.
                            collectPoint(trace, tracePoints, lineNumber, line);
                        }
                        break;
                    case ST_APP_CONFIG:
                    {
                        String upperLine = line.toUpperCase();

                        // Checked before the general MKR_ branch, which would otherwise accept
                        // these lines too.
                        if (upperLine.startsWith("MKR_CHAN_"))
                        {
                            // channel markers are skipped
                        }
                        else if (upperLine.startsWith("MKR_"))
                        {
                            if (upperLine.startsWith("MKR_REF_FREQM"))
                            {
                                // start a new marker
                                marker = parseMarker(line);
                                trace.addMarker(marker);
                            }

                            if (marker != null)
                            {
                                applyMarkerLine(device, marker, lineNumber, line);
                            }
                        }
                        else if (upperLine.startsWith("LIMIT_"))
                        {
                            if (upperLine.startsWith("LIMIT_FLAG"))
                            {
                                // Each LIMIT_FLAG line starts a new limit line that receives the
                                // LIMIT_ lines after it.
                                limit = new LimitLine();
                                trace.addLimit(limit);
                            }

                            if (limit != null)
                            {
                                applyLimitLine(device, limit, lineNumber, line);
                            }
                        }
                        break;
                    }
                    case ST_APP_SETUP:
                        applySetupLine(device, trace, lineNumber, line);
                        break;
                }
            }
            // this is the end of the file, add the existing trace we were collecting
            if (trace != null && tracePoints.size() > 0)
            {
                // we have detected all of the points
                flushPoints(device, trace, tracePoints);
                // Clearing the field after the flush leaves the parser holding no trace once
                // parsing ends.
                trace = null;
            }
            // The device loads its traces even when no points were found and no trace was added.
            reader.close();
            // device has loaded its traces, finish loading
            device.loadTraces();

        } catch (Exception error) {
            // Any exception during reading goes to the caller, which drops the partly filled
            // device; loadTraces is skipped.
            throw error;
        } finally {
            // Runs on both normal and failed reads; any error from closing here is ignored so it
            // cannot hide an exception being rethrown.
            try {
                reader.close();
            } catch(Exception error) { }
        }
    }
}
