/*
 * Reads a line-based instrument text file into an AnritsuModel, building traces, markers and limit
 * lines as it goes. read() wraps the stream in a BufferedReader and switches a ParseState whenever
 * a line is exactly a section tag such as <APP_SETUP>. It passes every other line to the parser
 * for the current section: header lines fill identity fields on the model, setup lines fill sweep
 * settings and trace attributes, and config and enhanced-resolution lines build markers and limits
 * on the main trace. Data lines fill float arrays that finishTrace hands to the trace and model.
 * The trace fields, currentTrace, traceCode and pointCount are shared by all helpers, and read
 * resets them at its start.
 */
package app.navigation;

import android.util.Log;

import aligner.site.AnritsuModel;
import aligner.site.LimitLine;
import aligner.site.Marker;
import aligner.site.MeasurePoint;
import aligner.site.Trace;

import app.report.AppUtils;
import app.report.AppUtils.AxisType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PimFileParser {
    /**
     * Sections of the file; read starts in ST_IDLE and is never set to ST_ENUM_MAX, and both fall
     * to the switch's default branch, so lines seen in them are ignored.
     */
    public enum ParseState {
        ST_IDLE,
        ST_ANRITSU,
        ST_APP_SETUP,
        ST_APP_CONFIG,
        ST_APP_DATA,
        ST_ENH_RES,
        ST_TM_DATA,
        ST_ENUM_MAX;
    }

    /**
     * Code character taken from the last "# BEGIN TRACE" line; selectTrace stores it and initTrace
     * reads it to decide which trace to build.
     */
    private char traceCode;
    /**
     * Created fresh by each read; all markers and limit lines attach here, and it is the trace
     * used for any code other than B or C.
     */
    private Trace mainTrace;
    /**
     * Stays null until initTrace builds it for trace code B or b.
     */
    private Trace pimTrace;
    /**
     * Stays null until initTrace builds it for trace code C or c.
     */
    private Trace noiseTrace;
    /**
     * Trace that receives setup and point lines; read sets it to null after "# DATA DONE", so the
     * next trace must be selected or built again.
     */
    private Trace currentTrace;
    /**
     * Next free slot in the point arrays; parsePointLine advances it, and finishTrace and the "#
     * DATA DONE" branch reset it to 0.
     */
    private int pointCount;

    public PimFileParser() {

    }

    /**
     * Builds the trace for the stored code and makes it current; read and parseSetupLine call this
     * only when currentTrace is null. Codes other than B/C reuse mainTrace and create nothing.
     */
    private void initTrace() {
        switch (traceCode) {
            case 'B':
            case 'b':
                // main pim trace
                currentTrace = pimTrace = new Trace();
                break;
            case 'C':
            case 'c':
                // noise trace
                currentTrace = noiseTrace = new Trace();
                break;
            default:
                currentTrace = mainTrace;
                break;
        }
    }

    /**
     * Moves the parsed x and y arrays into the trace, attaches the trace to the model, applies
     * titles and records the data start and stop on the model.
     */
    private void finishTrace(AnritsuModel model, Trace trace, float[] ypoints,
                             float[] x) {
        if (trace == pimTrace) {
            // Swept PIM data is cut to the model's display point count when that count is positive
            // and less than the points parsed; e.g. 1000 points parsed with 501 display points
            // keeps the first 501 of each array and sets the trace count to 501.
            if (trace.getDataFormat() == AppUtils.MeasurementType.PimSwept) {
                // adjust to display points
                int ct = model.getSweepFixedF2DisplayPts();
                if (ct > 0 && ct < pointCount) {
                    ypoints = Arrays.copyOf(ypoints, ct);
                    x = Arrays.copyOf(x, ct);
                    trace.setPointCount(ct);
                }
            }
        }

        // Nothing is loaded or attached when either array is empty; pointCount is still reset
        // below.
        if (ypoints.length > 0 && x.length > 0) {
            // The header parser stores APP_NAME in lower case, so a "TM" file also matches here
            // and its trace format is overridden.
            if (model.getAppName().equalsIgnoreCase("tm")) {
                trace.setDataFormat(AppUtils.MeasurementType.TransMeasurement);
            }
            // backfill the name from the model
            String name = model.getSelectedMeasurement();
            // The measurement name is filled from the model only when the trace has none; a name
            // set from MEASUREMENT_TYPE is kept.
            if (trace.getMeasurement() == null) {
                trace.setMeasurement(name);
            } else if (trace.getMeasurement() == null) {
                trace.setMeasurement(name);
            }

            // The domain is read before loading because it decides which argument slot of
            // loadRangeFromArrays receives the y values.
            AxisType axis = trace.getDomain();
            // Auto scaling is turned on only for traces that already have active markers.
            trace.setAutoScale(trace.hasActiveMarkers());
            // Only the first finished trace is added to the model's list; for any later trace,
            // setParent is called on the list's last trace with the new trace as the argument.
            if (model.getTraces().size() == 0) {
                model.addTrace(trace);
            } else {
                ArrayList<Trace> list = model.getTraces();
                Trace lastTrace = list.get(list.size() - 1);
                lastTrace.setParent(trace);
            }

            applyTitles(model, trace);

            // count is the full array length, which is the trace's point count at "# BEGIN TRACE"
            // or the display count after truncation.
            int count = x.length;
            // fix the point pairs
            float[] x2 = null;
            // fill the model with data
            switch (axis) {
                // Distance and frequency traces record their first and last loaded point as the
                // model's data start and stop; time traces leave them unchanged.
                case Dist:
                    trace.loadRangeFromArrays(model, x, x2, null, null, ypoints, 0, count);
                    ArrayList<MeasurePoint> list = trace.getPoints();
                    model.setDataStart(list.get(0).getDistance());
                    model.setDataStop(list.get(list.size() - 1).getDistance());
                    break;
                case Time:
                    trace.loadRangeFromArrays(model, x, x2, ypoints, null, null, 0, count);
                    break;
                default:
                    trace.loadRangeFromArrays(model, x, x2, null, ypoints, null, 0, count);
                    list = trace.getPoints();
                    model.setDataStart(list.get(0).getFrequency());
                    model.setDataStop(list.get(list.size() - 1).getFrequency());
                    break;
            }
        }
        pointCount = 0;
    }

    /**
     * Maps a measurement name to a chart title, ignoring case; any name not listed gets "PIM vs.
     * Time".
     */
    private static String titleFor(String type) {
        String name = "PIM vs. Time";
        if (type.equalsIgnoreCase("PIM_DTP")) {
            name = "Distance to PIM";
        } else if (type.equalsIgnoreCase("SweptPIM")) {
            name = "Swept PIM";
        } else if (type.equalsIgnoreCase("Noise_Floor_Time_View")) {
            name = "Noise Floor - Time View";
        } else if (type.equalsIgnoreCase("TM")) {
            name = "Transmission Measurement Data";
        }
        return name;
    }

    /**
     * Handles KEY=VALUE lines from the <ANRITSU> section. Because split drops trailing empty
     * strings, "KEY=" gives one part and is ignored, and a value that itself contains '=' keeps
     * only the text before that second '='.
     */
    private void parseHeaderLine(AnritsuModel model, int lineNum, String line) {
        if (line.contains("=")) {
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("APP_NAME")) {
                    // APP_NAME is stored in lower case; "tm" also turns PIM on so applyTitles
                    // picks titles from the measurement name.
                    String s = parts[1].toLowerCase();
                    model.setAppName(s);
                    if (s.equals("tm")) {
                        model.setPimEnabled(true);
                    }
                } else if (parts[0].equalsIgnoreCase("APP_VER")) {
                    model.setAppVersion(parts[1].toLowerCase());
                } else if (parts[0].equalsIgnoreCase("BASE_VER")) {
                    model.setBaseVersion(parts[1].toLowerCase());
                } else if (parts[0].equalsIgnoreCase("DATE")) {
                    model.parseTimeStamp(parts[1], true);
                } else if (parts[0].equalsIgnoreCase("DESCR")) {
                    // Only the text after the last '/' is kept; with no '/', lastIndexOf returns
                    // -1 and the whole value is kept, e.g. "x/y/SweptPIM" gives "SweptPIM".
                    String text = parts[1];
                    int pos = text.lastIndexOf('/');
                    String name = text.substring(pos + 1);
                    Log.d("AnritsuPIM", String.format("type:[%s]", name));
                    model.setDescription(name);
                    // The raw name is stored as the description, then converted to a chart name,
                    // which also drives the measurement mode.
                    name = AppUtils.toChartName(name);
                    model.setInternalName(name);
                    model.setMeasurementMode(AppUtils.toMeasurementType(name));
                } else if (parts[0].equalsIgnoreCase("MODEL")) {
                    model.setModel(parts[1]);
                } else if (parts[0].equalsIgnoreCase("SN")) {
                    model.setSerialNumber(parts[1]);
                }
            }
        }
    }

    /**
     * Reads one "P_...=x, y" line into the next free slot of the arrays. Only keys starting with
     * "P_" are handled, and malformed lines are skipped without advancing pointCount.
     */
    private void parsePointLine(Trace trace, float[] ypoints, float[] x,
                                int lineNum, String line) {
        if (line.contains("=")) {
            String[] parts = line.split("=");
            if (parts[0].startsWith("P_")) {
                // set the local point array
                line = parts[1];
                // Each decimal number, together with a following comma and spaces, becomes the
                // number plus ':'; e.g. "1.5, -2.25" becomes "1.5:-2.25:", which splits into
                // ["1.5", "-2.25"]. Numbers without a decimal point do not match, so "3, 4" yields
                // one part and the line is skipped.
                line = line.replaceAll("(\\-?\\d+\\.\\d+)(\\s*,\\s*)?(\\s)?",
                        "$1:");
                parts = line.split(":");
                if (parts.length >= 2) {
                    try {
                        float xval = Float.parseFloat(parts[0]);
                        float y = 0.0f;
                        // values are scaled by 1e6 unless the axis is distance or time
                        AxisType axis = trace.getDomain();
                        if (axis == AxisType.Dist || axis == AxisType.Time) {
                            y = Float.parseFloat(parts[1]);
                        } else {
                            // Values outside distance and time domains are multiplied by 1e6, e.g.
                            // 0.0019 is stored as 1900.
                            y = Float.parseFloat(parts[1]) * 1e6f;
                        }

                        // A line past the end of the arrays, or arriving while the arrays are
                        // null, throws inside the try and is dropped by the catch.
                        int ndx = pointCount;
                        x[ndx] = xval;
                        ypoints[ndx] = y;
                        pointCount++;
                    } catch (Exception ex) {
                        ; // malformed point lines are skipped
                    }
                }
            }
        }
    }

    /**
     * Handles KEY=VALUE lines from <APP_SETUP>, writing sweep, distance and calibration settings
     * to the model and scale, range and point count to the trace. Values are parsed as doubles and
     * cast to int where an integer is needed, so "3.0" works for those keys.
     */
    private void parseSetupLine(AnritsuModel model, Trace trace, int lineNum, String line) {
        if (line.contains("=")) {
            // After "# DATA DONE" has cleared currentTrace, the first setup line builds a trace
            // for the last trace code; initTrace also sets currentTrace, so later lines receive it
            // from read.
            if (trace == null) {
                initTrace();
                trace = currentTrace;
            }

            double dvalue = 0.0;
            String[] parts = line.split("=");

            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("DTP_DIST_START")) {
                    model.setStartDistance(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_DIST_STOP")) {
                    model.setStopDistance(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_DIST_UNITS")) {
                    model.setDistanceUnits((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_RESOLUTION")) {
                    model.setDtpResolution(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_PROP_VEL")) {
                    model.setDtpPropVelocity(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQUENCY_OPTION")) {
                    model.setFreqOption(parts[1]);
                } else if (parts[0].equalsIgnoreCase("FREQ_F1_TEMPORARY")) {
                    model.setFreqF1Temp(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQ_F2_TEMPORARY")) {
                    model.setFreqF2Temp(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQ_IM3")) {
                    model.setPimFreqIm3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FULL_CALIBRATION")) {
                    // A value of 1 gives "On" and any other value gives "OFF", but the model is
                    // marked calibrated in both cases.
                    if ((int) Double.parseDouble(parts[1]) == 1) {
                        model.setCalibrationStatus("On");
                    } else {
                        model.setCalibrationStatus("OFF");
                    }
                    model.setCalibrated(true);
                } else if (parts[0].equalsIgnoreCase("MAX_MEASURE_PEAK")) {
                    model.setMaxMeasurePeak(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("MEASUREMENT_TYPE")) {
                    int value = (int) Double.parseDouble(parts[1]);
                    // VERSION must appear before this key, because applyMeasurementType reads the
                    // model's version to choose between the two DTP formats.
                    applyMeasurementType(model, currentTrace, value);
                } else if (parts[0].equalsIgnoreCase("OUTPUT_POWER")) {
                    model.setOutputPwr(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("PIMVSTIME_DISPLAY_POINTS")) {
                    // The display point count applies only when the trace's domain is already
                    // Time; otherwise the line has no effect.
                    if (trace.getDomain() == AxisType.Time) {
                        trace.setPointCount((int) Double.parseDouble(parts[1]));
                    }
                } else if (parts[0].equalsIgnoreCase("REL_REFERENCE_LEVEL")) {
                    model.setTop(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("REL_SCALE")) {
                    // The bottom is derived from the current top and ten scale divisions, e.g. top
                    // -20 and scale 10 give bottom -120, so REL_REFERENCE_LEVEL must come first.
                    double d = Double.parseDouble(parts[1]);
                    dvalue = model.getTop();
                    model.setBottom(dvalue - d * 10.0);
                } else if (parts[0].equalsIgnoreCase("RF_OUTPUT")) {
                    if ((int) Double.parseDouble(parts[1]) == 1) {
                        model.setPimEnabled(true);
                    } else {
                        model.setPimEnabled(false);
                    }
                } else if (parts[0].equalsIgnoreCase("START_FREQ")) {
                    model.setStartFrequency(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("STOP_FREQ")) {
                    model.setStopFrequency(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1")) {
                    model.setSweepFreqF1(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1_START")) {
                    model.setSweepFreqStartF1(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1_STOP")) {
                    model.setSweepFreqStopF1(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2")) {
                    model.setSweepFreqF2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2_START")) {
                    model.setSweepFreqStartF2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2_STOP")) {
                    model.setSweepFreqStopF2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F1_TRACE_START_PT")) {
                    model.setSweepFixedF1TraceStartPt((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F1_TRACE_STOP_PT")) {
                    model.setSweepFixedF1TraceStopPt((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_DISPLAY_PTS")) {
                    model.setSweepFixedF2DisplayPts((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_TRACE_START_PT")) {
                    model.setSweepFixedF2TraceStartPt((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_TRACE_STOP_PT")) {
                    model.setSweepFixedF2TraceStopPt((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_IMD_ORDER_VALUE")) {
                    model.setSweepImdOrder(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEPT_PIM_PEAK")) {
                    model.setSweptPimPeak(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("TM_CAL_STATE")) {
                    // 1 means FlexCal, values above 1 mean Standard and 0 or below mean OFF; the
                    // model is marked calibrated in every case.
                    int ndx = (int) Double.parseDouble(parts[1]);
                    if (ndx == 1) {
                        model.setCalibrationStatus("On, FlexCal");
                    } else if (ndx > 1) {
                        model.setCalibrationStatus("On, Standard");
                    } else {
                        model.setCalibrationStatus("OFF");
                    }
                    model.setCalibrated(true);
                } else if (parts[0].equalsIgnoreCase("TRACE_TOP")) {
                    trace.setStopValue(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("TRACE_BOTTOM")) {
                    trace.setStartValue(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("UNITS")) {
                    // Unit code 12 selects dBc; any other code selects dBm, and the label follows
                    // the scale.
                    int cunits = (int) Double.parseDouble(parts[1]);
                    if (cunits == 12) {
                        trace.setScale(AppUtils.PowerUnit.dBc);
                        trace.setXLabel("dBc");
                    } else {
                        trace.setScale(AppUtils.PowerUnit.dBm);
                        trace.setXLabel("dBm");
                    }
                } else if (parts[0].equalsIgnoreCase("UI_DATA_POINTS")) {
                    // This count later sizes the point arrays when read reaches "# BEGIN TRACE" in
                    // the data section.
                    trace.setPointCount((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("USER_CAL_DUE_DATE")) {
                    model.setUserCalDate(parts[1]);
                } else if (parts[0].equalsIgnoreCase("VERSION")) {
                    // Parsed with Integer.parseInt, so a value such as "3.0" throws
                    // NumberFormatException, which propagates out of read.
                    model.setMiniMePimVersion(Integer.parseInt(parts[1]));
                }
            }
        } else if (line.toUpperCase().startsWith("# BEGIN TRACE")) {
            // BEGIN TRACE CHAR
            char cval = line.charAt(14);
            selectTrace(cval);
        }
    }

    /**
     * Applies one enhanced-resolution line to the marker made by the latest FLAGS line. Trailing
     * digits are removed from the key, and the parts after the second '_' are joined with no
     * separator, e.g. "ENHANCED_RESOLUTION_FLAGS1" gives "FLAGS".
     */
    private void parseEnhancedLine(AnritsuModel model, Marker marker, int lineNum, String line) {
        if (line.contains("=")) {
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                String key = parts[0];
                key = key.replaceAll("\\d*$", "");
                String[] keyparts = key.split("_");
                String type = keyparts[1];
                String cmd = "";
                for (int i = 2; i < keyparts.length; ++i) {
                    cmd += keyparts[i];
                }

                // A FLAGS line also resets the base marker index to 0.
                if (cmd.equalsIgnoreCase("FLAGS")) {
                    marker.setFlags((int) Double.parseDouble(parts[1]));
                    marker.setBaseMarkerIndex(0);
                } else if (cmd.matches("POINT")) {
                    marker.setIndex((int) Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("MAG")) {
                    marker.setFallbackValue(Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("DIST")) {
                    double d = Double.parseDouble(parts[1]);
                    marker.setDistanceValue(d);
                    // Label is the letter 65 plus the marker number, a colon and the distance with
                    // two decimals plus the main trace's x unit, e.g. marker 1 at 12.345 gives "B:
                    // 12.35" followed by the unit.
                    line = String.format("%c: %.2f%s", 65 + marker.getMarkerNumber(), d,
                            mainTrace.getXUnit());
                    marker.setLabel(line);
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * Applies LIMIT_ lines from <APP_CONFIG> to the limit created by the latest LIMIT_FLAG line.
     */
    private void parseLimitLine(AnritsuModel model, LimitLine limit, int lineNum, String line) {
        if (line.contains("=")) {
            // LIMIT_FLAG=int_bitfield
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("LIMIT_FLAG")) {
                    int bits = (int) Double.parseDouble(parts[1]);
                    // The whole bitfield is stored as the line width, and bit 0x04 decides
                    // visibility, e.g. 5 is visible and 3 is hidden.
                    limit.setLineWidth(bits);
                    limit.setVisible((bits & 0x04) != 0);
                    limit.setMode(LimitLine.LineMode.PointBased);
                } else if (parts[0].equalsIgnoreCase("LIMIT_POINT0")) {
                    // separate values in table by a space
                    String[] xy = parts[1].split(" ");
                    // Both values are divided by 1000; the y value also sets the limit position
                    // and text, e.g. -120000 gives position -120.0 and "Limit: -120.00", formatted
                    // with the device's default locale.
                    double x = Double.parseDouble(xy[0]) / 1e3;
                    double y = Double.parseDouble(xy[1]) / 1e3;
                    MeasurePoint pt = new MeasurePoint();
                    pt.setFrequency(x);
                    pt.setRawValue(y);
                    limit.setPosition(y);
                    String text = String.format(Locale.getDefault(), "Limit: %.2f", y);
                    limit.setText(text);

                    limit.addEntry(pt);
                } else if (parts[0].equalsIgnoreCase("LIMIT_POINT1")) {
                    // separate values in table by a space
                    String[] xy = parts[1].split(" ");
                    // Scaled by 1000 like LIMIT_POINT0, but only adds a table entry; position and
                    // text stay as LIMIT_POINT0 set them.
                    double x = Double.parseDouble(xy[0]);
                    double y = Double.parseDouble(xy[1]);
                    MeasurePoint pt = new MeasurePoint();
                    pt.setFrequency(x / 1e3);
                    pt.setRawValue(y / 1e3);
                    limit.addEntry(pt);
                }
            }
        }
    }

    /**
     * Applies one MKR_ line to the marker made by the latest FREQN line. Trailing digits are
     * removed from the key and the parts after the second '_' are rejoined with '_', so
     * "MKR_PIM_REF_TO1" gives "REF_TO" and "MKR_PIM_FREQM1" gives "FREQM".
     */
    private void parseMarkerLine(AnritsuModel model, Marker marker, int lineNum, String line) {
        if (line.contains("=")) {
            // 01234567890123
            // MKR_PIM_FREQM1
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                String key = parts[0];
                key = key.replaceAll("\\d*$", "");
                String[] keyparts = key.split("_");
                String type = keyparts[1];
                String cmd = "";
                for (int i = 2; i < keyparts.length; ++i) {
                    cmd += (i > 2 ? "_" : "") + keyparts[i];
                }

                if (cmd.matches("FREQM")) {
                    // The frequency value is divided by 1000 and stored as the marker's distance
                    // value.
                    marker.setDistanceValue(Double.parseDouble(parts[1]) / 1e3);
                } else if (cmd.matches("POINT")) {
                    double value = Double.parseDouble(parts[1]);
                    // The index is set to -1 whatever the value, although a non-numeric value
                    // still throws from parseDouble.
                    marker.setIndex(-1);
                } else if (cmd.equalsIgnoreCase("MAGNT")) {
                    marker.setFallbackValue(Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("FLAGS")) {
                    marker.setFlags((int) Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("TRACE")) {
                    // a trace value of 2 is stored as 1
                    int ndx = (int) Double.parseDouble(parts[1]);
                    if (ndx == 2) {
                        ndx = 1;
                    }
                    marker.setTraceGeneration(ndx);
                } else if (cmd.equalsIgnoreCase("REF_TO")) {
                    // Parsed with Integer.parseInt, so a decimal value throws and ends read.
                    marker.setBaseMarkerIndex(Integer.parseInt(parts[1]));
                }
            }
        }
    }

    /**
     * Points currentTrace at the trace field for the code; for B or C this may be null when that
     * trace has not been built yet, which read checks for.
     */
    private void selectTrace(char code) {
        traceCode = code;
        switch (traceCode) {
            case 'C':
            case 'c':
                currentTrace = noiseTrace;
                break;
            case 'B':
            case 'b':
                currentTrace = pimTrace;
                break;
            default:
                currentTrace = mainTrace;
                break;
        }
    }

    private void setHighPrecision(AnritsuModel model) {
        model.setPrecision("High");
    }

    /**
     * Sets measurement name and data format from MEASUREMENT_TYPE: 0 is PIM vs time, 1 is DTP, 2
     * is swept PIM, 8 is noise floor spectrum view, and any other value is Unknown. Codes 8 and
     * unknown leave the name unset, so finishTrace fills it from the model.
     */
    private void applyMeasurementType(AnritsuModel model, Trace trace, int ndx) {
        switch (ndx) {
            case 0:
                trace.setMeasurement("PIMvsTime");
                trace.setDataFormat(AppUtils.MeasurementType.PimVsTime);
                break;
            case 1:
                // PIM DTF
                trace.setMeasurement("PIM_DTP");
                // Files with version below 3, including a file with no VERSION line read before
                // this key, get the older DTP format.
                if (model.getMiniMePimVersion() < 3) {
                    trace.setDataFormat(AppUtils.MeasurementType.PimDtf);
                } else {
                    trace.setDataFormat(AppUtils.MeasurementType.PimDtf_V3);
                }
                break;
            case 2:
                // Swept PIM
                trace.setMeasurement("SweptPIM");
                trace.setDataFormat(AppUtils.MeasurementType.PimSwept);
                break;
            case 8:
                trace.setDataFormat(AppUtils.MeasurementType.NoiseFloorSpectrumView);
                break;
            default:
                trace.setDataFormat(AppUtils.MeasurementType.Unknown);
                break;
        }
    }

    /**
     * With PIM enabled, an empty title is filled from the measurement name and an existing title
     * is kept; with PIM off the title is always replaced. An empty label becomes the base name of
     * the model's file path.
     */
    private void applyTitles(AnritsuModel model, Trace trace) {
        if (model.isPimEnabled()) {
            if (AppUtils.isNullOrEmpty(trace.getTitle())) {
                String title = titleFor(trace.getMeasurement());
                trace.setTitle(title);
            }
        } else {
            trace.setTitle("Noise Floor - Time View");
        }

        if (AppUtils.isNullOrEmpty(trace.getLabel())) {
            String name = model.getFilePath();
            name = AppUtils.getBaseName(name);
            trace.setLabel(name);
        }
    }

    /**
     * Create a new Marker object from the data line
     */
    public Marker createMarker(String line) {
        // Everything before the first digit of the key is removed and the rest is parsed as the
        // index, so "MKR_PIM_FREQN1" gives marker number 2. A key with no digits gives "" and
        // throws NumberFormatException; a line without '=' or value returns null.
        if (line.contains("=")) {
            // 01234567890123
            // MKR_PIM_FREQM1
            // ENHANCED_RESOLUTION_FLAGS1
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                String key = parts[0];
                key = key.replaceAll("^\\D*", "");
                int ndx = Integer.parseInt(key);

                Marker marker = new Marker();
                marker.setMarkerNumber(ndx + 1);
                return marker;
            }
        }
        return null;
    }

    /**
     * Read in my file stream
     */
    public void read(InputStream stream, AnritsuModel model) throws Exception {
        // Parsing is a state machine: state changes only on exact tag lines, and every other line
        // goes to the handler for the current state.
        ParseState state = ParseState.ST_IDLE;
        float[] ypoints = null, x = null;
        int lineNum = 1;
        String line;
        Marker marker = null;
        LimitLine limit = null;

        BufferedReader reader;
        // If the reader cannot be built, read returns without touching the model.
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
        } catch (Exception ex) {
            return;
        }

        // Per-read state is reset here. The main trace starts with zero points, so it gets point
        // arrays only if a setup line gives it a count before "# BEGIN TRACE".
        pointCount = 0;
        mainTrace = new Trace();
        setHighPrecision(model);

        mainTrace.setPointCount(0);
        pimTrace = noiseTrace = null;
        currentTrace = mainTrace;
        marker = null;

        try {
            while ((line = reader.readLine()) != null) {
                ++lineNum;
                // Lines are trimmed first, so tags and keys may be indented; blank lines are
                // skipped and do not change state.
                line = line.trim();

                if (AppUtils.isNullOrEmpty(line)) {
                    ;
                } else if ((line.equalsIgnoreCase("<ANRITSU>"))) {
                    state = ParseState.ST_ANRITSU;
                } else if (line.equalsIgnoreCase("<APP_SETUP>")) {
                    state = ParseState.ST_APP_SETUP;
                } else if (line.equalsIgnoreCase("<APP_CONFIG>")) {
                    state = ParseState.ST_APP_CONFIG;
                } else if (line.equalsIgnoreCase("<APP_DATA>")) {
                    state = ParseState.ST_APP_DATA;
                } else if (line.equalsIgnoreCase("<ENHANCED_RESOLUTION_DATA>")) {
                    state = ParseState.ST_ENH_RES;
                    // The marker is cleared on entering this section, so enhanced lines before the
                    // first FLAGS line are not applied to a config marker.
                    marker = null;
                } else if (line.equalsIgnoreCase("<TM_DATA>")) {
                    state = ParseState.ST_TM_DATA;
                } else {
                    switch (state) {
                        case ST_ANRITSU:
                            // setup the modelData header field metadata
                            parseHeaderLine(model, lineNum, line);
                            break;

                        case ST_APP_SETUP:
                            // setup the modelData data points and general data
                            parseSetupLine(model, currentTrace, lineNum, line);
                            break;

                        case ST_APP_CONFIG: {
                            // markers and limit lines
                            String upper = line.toUpperCase();
                            // A new marker starts only at a FREQN key, and later MKR lines update
                            // the most recent one. Lines before the first FREQN are dropped
                            // because marker is still null, and every marker goes on the main
                            // trace whatever trace is current.
                            if (upper.startsWith("MKR_PIM_") || upper.startsWith("MKR_SPA_")) {
                                if (upper.startsWith("MKR_PIM_FREQN") ||
                                        upper.startsWith("MKR_SPA_FREQN")) {
                                    marker = createMarker(line);
                                    if (mainTrace != null) {
                                        mainTrace.addMarker(marker);
                                    }
                                }
                                if (marker != null) {
                                    parseMarkerLine(model, marker, lineNum, line);
                                }
                            } else if (upper.startsWith("LIMIT_")) {
                                // Limits follow the same pattern: LIMIT_FLAG starts a new limit on
                                // the main trace, and later LIMIT_ lines update it.
                                if (upper.startsWith("LIMIT_FLAG")) {
                                    limit = new LimitLine();
                                    if (mainTrace != null) {
                                        mainTrace.addLimit(limit);
                                    }
                                }

                                if (limit != null) {
                                    parseLimitLine(model, limit, lineNum, line);
                                }
                            }
                            break;
                        }

                        case ST_APP_DATA:
                            // A trace is finished only when it has allocated arrays; afterwards
                            // currentTrace is null, so the next trace must be selected or built.
                            if (line.toUpperCase().startsWith("# DATA DONE")) {
                                // finish with the current trace (piml vs time, etc)
                                if (currentTrace != null && ypoints != null && ypoints.length > 0) {
                                    finishTrace(model, currentTrace, ypoints, x);
                                    currentTrace = null;
                                    pointCount = 0;
                                    ypoints = x = null;
                                }
                            } else if (line.toUpperCase().startsWith("# BEGIN TRACE")) {
                                // BEGIN TRACE CHAR
                                char cval = line.charAt(14);
                                selectTrace(cval);

                                // The selected B or C trace has not been built yet, so one is
                                // created and given the main trace's point count, measurement and
                                // format.
                                if (currentTrace == null) {
                                    initTrace();
                                    currentTrace.setPointCount(mainTrace.getPointCount());
                                    currentTrace.setMeasurement(mainTrace.getMeasurement());
                                    currentTrace.setDataFormat(mainTrace.getDataFormat());
                                }

                                if (currentTrace != null) {
                                    // Only upper-case 'C' switches the trace to the distance
                                    // domain with DTF format; lower-case 'c' selects the noise
                                    // trace without these settings.
                                    switch (cval) {
                                        // noise floor
                                        case 'C':
                                            currentTrace.selected = true;
                                            currentTrace.setDomain(AxisType.Dist);
                                            currentTrace.setDataFormat(AppUtils.MeasurementType.PimDtf);
                                            currentTrace.setXLabel("dB");
                                            break;

                                    }
                                    // UI data points?
                                    int npoints = currentTrace.getPointCount();
                                    if (npoints > 0) {
                                        ypoints = new float[npoints];
                                        x = new float[npoints];
                                    }
                                }
                            } else {
                                // inject the point data: P_XXXXX = xpos, ypos
                                if (currentTrace != null) {
                                    parsePointLine(currentTrace, ypoints, x, lineNum, line);
                                }
                            }
                            break;

                        case ST_ENH_RES: {
                            String upper = line.toUpperCase();
                            if (upper.startsWith("ENHANCED_RESOLUTION_FLAGS")) {
                                // Index 25 is the first character after
                                // "ENHANCED_RESOLUTION_FLAGS", so only one digit is read, e.g.
                                // "FLAGS12" gives 1; this replaces the number createMarker set.
                                int nid = upper.charAt(25) - '0';
                                marker = createMarker(line);
                                marker.setMarkerNumber(nid);
                                marker.setVisible(true);
                                if (mainTrace != null) {
                                    mainTrace.addSecondaryMarker(marker);
                                }
                            }
                            if (marker != null) {
                                parseEnhancedLine(model, marker, lineNum, line);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
            // After the last line the model loads its traces, then the main trace fixes up its
            // markers.
            reader.close();
            model.loadTraces();
            mainTrace.fixupMarkers();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                ;
            }
        }
    }

}
