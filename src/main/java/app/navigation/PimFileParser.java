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

    private char traceCode;
    private Trace mainTrace;
    private Trace pimTrace;
    private Trace noiseTrace;
    private Trace currentTrace;
    private int pointCount;

    public PimFileParser() {

    }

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
                break;
        }
    }

    private void finishTrace(AnritsuModel model, Trace trace, float[] ypoints,
                             float[] x) {
        if (trace == pimTrace) {
            if (trace.A() == AppUtils.MeasurementType.PimSwept) {
                // adjust to display points
                int ct = model.m2();
                if (ct > 0 && ct < pointCount) {
                    ypoints = Arrays.copyOf(ypoints, ct);
                    x = Arrays.copyOf(x, ct);
                    trace.g0(ct);
                }
            }
        }

        if (ypoints.length > 0 && x.length > 0) {
            if (model.c().equalsIgnoreCase("tm")) {
                trace.d0(AppUtils.MeasurementType.TransMeasurement);
            }
            // backfill the name from the model
            String name = model.u0();
            if (trace.N() == null) {
                trace.q0(name);
            } else if (trace.N() == null) {
                trace.q0(name);
            }

            AxisType axis = trace.t();
            trace.k0(trace.v0());
            if (model.F0().size() == 0) {
                model.V(trace);
            } else {
                ArrayList<Trace> list = model.F0();
                Trace tmp = list.get(list.size() - 1);
                tmp.e0(trace);
            }

            applyTitles(model, trace);

            int count = x.length;
            // fix the point pairs
            float[] x2 = null;
            // fill the model with data
            switch (axis) {
                case Dist:
                    trace.k(model, x, x2, null, null, ypoints, 0, count);
                    ArrayList<MeasurePoint> list = trace.F();
                    model.g1(list.get(0).k());
                    model.h1(list.get(list.size() - 1).k());
                    break;
                case Time:
                    trace.k(model, x, x2, ypoints, null, null, 0, count);
                    break;
                default:
                    trace.k(model, x, x2, null, ypoints, null, 0, count);
                    list = trace.F();
                    model.g1(list.get(0).l());
                    model.h1(list.get(list.size() - 1).l());
                    break;
            }
        }
        pointCount = 0;
    }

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

    private void parseHeaderLine(AnritsuModel model, int lineNum, String line) {
        if (line.contains("=")) {
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("APP_NAME")) {
                    String s = parts[1].toLowerCase();
                    model.M(s);
                    if (s.equals("tm")) {
                        model.d1(true);
                    }
                } else if (parts[0].equalsIgnoreCase("APP_VER")) {
                    model.N(parts[1].toLowerCase());
                } else if (parts[0].equalsIgnoreCase("BASE_VER")) {
                    model.O(parts[1].toLowerCase());
                } else if (parts[0].equalsIgnoreCase("DATE")) {
                    model.k3(parts[1], true);
                } else if (parts[0].equalsIgnoreCase("DESCR")) {
                    String text = parts[1];
                    int pos = text.lastIndexOf('/');
                    String name = text.substring(pos + 1);
                    Log.d("AnritsuPIM", String.format("type:[%s]", name));
                    model.i1(name);
                    name = AppUtils.toInternalChartName(name);
                    model.Y0(name);
                    model.O2(AppUtils.toMeasurementType(name));
                } else if (parts[0].equalsIgnoreCase("MODEL")) {
                    model.Q2(parts[1]);
                } else if (parts[0].equalsIgnoreCase("SN")) {
                    model.V2(parts[1]);
                }
            }
        }
    }

    private void parsePointLine(Trace trace, float[] ypoints, float[] x,
                                int lineNum, String line) {
        if (line.contains("=")) {
            String[] parts = line.split("=");
            if (parts[0].startsWith("P_")) {
                // set the local point array
                line = parts[1];
                line = line.replaceAll("(\\-?\\d+\\.\\d+)(\\s*,\\s*)?(\\s)?",
                        "$1:");
                parts = line.split(":");
                if (parts.length == 3) {
                    try {
                        float xval = Float.parseFloat(parts[0]);
                        float y = 0.0f;
                        // values are scaled by 1e6 unless the axis is distance or time
                        AxisType axis = trace.t();
                        if (axis == AxisType.Dist || axis == AxisType.Time) {
                            y = Float.parseFloat(parts[1]);
                        } else {
                            y = Float.parseFloat(parts[1]) * 1e6f;
                        }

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

    private void parseSetupLine(AnritsuModel model, Trace trace, int lineNum, String line) {
        if (line.contains("=")) {
            if (trace == null) {
                initTrace();
            }

            double dvalue = 0.0;
            String[] parts = line.split("=");

            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("DTP_DIST_START")) {
                    model.U0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_DIST_STOP")) {
                    model.V0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_DIST_UNITS")) {
                    model.T0((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_RESOLUTION")) {
                    model.G2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("DTP_PROP_VEL")) {
                    model.F2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQUENCY_OPTION")) {
                    model.L2(parts[1]);
                } else if (parts[0].equalsIgnoreCase("FREQ_F1_TEMPORARY")) {
                    model.J2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQ_F2_TEMPORARY")) {
                    model.K2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FREQ_IM3")) {
                    model.U2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("FULL_CALIBRATION")) {
                    if ((int) Double.parseDouble(parts[1]) == 1) {
                        model.b1("On");
                    } else {
                        model.b1("OFF");
                    }
                    model.a1(true);
                } else if (parts[0].equalsIgnoreCase("MAX_MEASURE_PEAK")) {
                    model.N2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("MEASUREMENT_TYPE")) {
                    int value = (int) Double.parseDouble(parts[1]);
                    applyMeasurementType(model, currentTrace, value);
                } else if (parts[0].equalsIgnoreCase("OUTPUT_POWER")) {
                    model.S2(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("PIMVSTIME_DISPLAY_POINTS")) {
                    if (trace.t() == AxisType.Time) {
                        trace.g0((int) Double.parseDouble(parts[1]));
                    }
                } else if (parts[0].equalsIgnoreCase("REL_REFERENCE_LEVEL")) {
                    model.l3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("REL_SCALE")) {
                    double d = Double.parseDouble(parts[1]);
                    dvalue = model.z2();
                    model.C2(dvalue - d * 10.0);
                } else if (parts[0].equalsIgnoreCase("RF_OUTPUT")) {
                    if ((int) Double.parseDouble(parts[1]) == 1) {
                        model.d1(true);
                    } else {
                        model.d1(false);
                    }
                } else if (parts[0].equalsIgnoreCase("START_FREQ")) {
                    model.W0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("STOP_FREQ")) {
                    model.X0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1")) {
                    model.b3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1_START")) {
                    model.d3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F1_STOP")) {
                    model.f3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2")) {
                    model.c3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2_START")) {
                    model.e3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FREQ_F2_STOP")) {
                    model.g3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F1_TRACE_START_PT")) {
                    model.W2((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F1_TRACE_STOP_PT")) {
                    model.X2((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_DISPLAY_PTS")) {
                    model.Y2((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_TRACE_START_PT")) {
                    model.Z2((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_FIXED_F2_TRACE_STOP_PT")) {
                    model.a3((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEEP_IMD_ORDER_VALUE")) {
                    model.h3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("SWEPT_PIM_PEAK")) {
                    model.i3(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("TM_CAL_STATE")) {
                    int ndx = (int) Double.parseDouble(parts[1]);
                    if (ndx == 1) {
                        model.b1("On, FlexCal");
                    } else if (ndx > 1) {
                        model.b1("On, Standard");
                    } else {
                        model.b1("OFF");
                    }
                    model.a1(true);
                } else if (parts[0].equalsIgnoreCase("TRACE_TOP")) {
                    trace.s0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("TRACE_BOTTOM")) {
                    trace.r0(Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("UNITS")) {
                    int cunits = (int) Double.parseDouble(parts[1]);
                    if (cunits == 12) {
                        trace.i0(AppUtils.PowerUnit.dBc);
                        trace.t0("dBc");
                    } else {
                        trace.i0(AppUtils.PowerUnit.dBm);
                        trace.t0("dBm");
                    }
                } else if (parts[0].equalsIgnoreCase("UI_DATA_POINTS")) {
                    trace.g0((int) Double.parseDouble(parts[1]));
                } else if (parts[0].equalsIgnoreCase("USER_CAL_DUE_DATE")) {
                    model.n3(parts[1]);
                } else if (parts[0].equalsIgnoreCase("VERSION")) {
                    model.P2(Integer.parseInt(parts[1]));
                }
            }
        } else if (line.toUpperCase().startsWith("# BEGIN TRACE")) {
            // BEGIN TRACE CHAR
            char cval = line.charAt(14);
            selectTrace(cval);
        }
    }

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

                if (cmd.equalsIgnoreCase("FLAGS")) {
                    marker.w((int) Double.parseDouble(parts[1]));
                    marker.D(0);
                } else if (cmd.matches("POINT")) {
                    marker.C((int) Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("MAG")) {
                    marker.z(Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("DIST")) {
                    double d = Double.parseDouble(parts[1]);
                    marker.x(d);
                    line = String.format("%c: %.2f%s", 65 + marker.j(), d,
                            mainTrace.O());
                    marker.y(line);
                    marker.H(true);
                }
            }
        }
    }

    private void parseLimitLine(AnritsuModel model, LimitLine limit, int lineNum, String line) {
        if (line.contains("=")) {
            // LIMIT_FLAG=int_bitfield
            String[] parts = line.split("=");
            if (parts.length >= 2) {
                if (parts[0].equalsIgnoreCase("LIMIT_FLAG")) {
                    int bits = (int) Double.parseDouble(parts[1]);
                    limit.q(bits);
                    limit.y((bits & 0x04) != 0);
                    limit.u(LimitLine.LineMode.PointBased);
                } else if (parts[0].equalsIgnoreCase("LIMIT_POINT0")) {
                    // separate values in table by a space
                    String[] xy = parts[1].split(" ");
                    double x = Double.parseDouble(xy[0]) / 1e3;
                    double y = Double.parseDouble(xy[1]) / 1e3;
                    MeasurePoint pt = new MeasurePoint();
                    pt.u(x);
                    pt.w(y);
                    limit.x(y);
                    String text = String.format(Locale.getDefault(), "Limit: %.2f", y);
                    limit.s(text);

                    limit.a(pt);
                } else if (parts[0].equalsIgnoreCase("LIMIT_POINT1")) {
                    // separate values in table by a space
                    String[] xy = parts[1].split(" ");
                    double x = Double.parseDouble(xy[0]);
                    double y = Double.parseDouble(xy[1]);
                    MeasurePoint pt = new MeasurePoint();
                    pt.u(x / 1e3);
                    pt.w(y / 1e3);
                    limit.a(pt);
                }
            }
        }
    }

    private void parseMarkerLine(AnritsuModel model, Marker mm, int lineNum, String line) {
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
                    cmd += keyparts[i];
                }

                if (cmd.matches("FREQM")) {
                    mm.x(Double.parseDouble(parts[1]) / 1e3);
                } else if (cmd.matches("POINT")) {
                    double value = Double.parseDouble(parts[1]);
                    mm.C(-1);
                } else if (cmd.equalsIgnoreCase("MAGNT")) {
                    mm.z(Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("FLAGS")) {
                    mm.w((int) Double.parseDouble(parts[1]));
                } else if (cmd.equalsIgnoreCase("TRACE")) {
                    // a trace value of 2 is stored as 1
                    int ndx = (int) Double.parseDouble(parts[1]);
                    if (ndx == 2) {
                        ndx = 1;
                    }
                    mm.F(ndx);
                } else if (cmd.equalsIgnoreCase("REF_TO")) {
                    mm.D(Integer.parseInt(parts[1]));
                }
            }
        }
    }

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

    private void setHighPriority(AnritsuModel model) {
        model.c1("High");
    }

    private void applyMeasurementType(AnritsuModel model, Trace trace, int ndx) {
        switch (ndx) {
            case 0:
                trace.q0("PIMvsTime");
                trace.d0(AppUtils.MeasurementType.PimVsTime);
                break;
            case 1:
                // PIM DTF
                trace.q0("PIM_DTP");
                if (model.e2() < 3) {
                    trace.d0(AppUtils.MeasurementType.PimDtf);
                } else {
                    trace.d0(AppUtils.MeasurementType.PimDtf_V3);
                }
                break;
            case 2:
                // Swept PIM
                trace.q0("SweptPIM");
                trace.d0(AppUtils.MeasurementType.PimSwept);
                break;
            case 8:
                trace.d0(AppUtils.MeasurementType.NoiseFloorSpectrumView);
                break;
            default:
                trace.d0(AppUtils.MeasurementType.Unknown);
                break;
        }
    }

    private void applyTitles(AnritsuModel model, Trace trace) {
        if (model.K0()) {
            if (AppUtils.isNullOrEmpty(trace.M())) {
                String title = titleFor(trace.N());
                trace.p0(title);
            }
        } else {
            trace.p0("Noise Floor - Time View");
        }

        if (AppUtils.isNullOrEmpty(trace.K())) {
            String name = model.l();
            name = AppUtils.getBaseName(name);
            trace.n0(name);
        }
    }

    /**
     * Create a new Marker object from the data line
     */
    public Marker createMarker(String line) {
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
                marker.A(ndx + 1);
                return marker;
            }
        }
        return null;
    }

    /**
     * Read in my file stream
     */
    public void read(InputStream stream, AnritsuModel model) {
        ParseState state = ParseState.ST_IDLE;
        float[] ypoints = null, x = null;
        int lineNum = 1;
        String line;
        Marker marker = null;
        LimitLine limit = null;

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
        } catch (Exception ex) {
            return;
        }

        pointCount = 0;
        mainTrace = new Trace();
        setHighPriority(model);

        mainTrace.g0(0);
        pimTrace = noiseTrace = null;
        currentTrace = mainTrace;
        marker = null;

        try {
            while ((line = reader.readLine()) != null) {
                ++lineNum;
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
                            if (upper.startsWith("MKR_PIM_") || upper.startsWith("MKR_SPA_")) {
                                if (upper.startsWith("MKR_PIM_FREQN") ||
                                        upper.startsWith("MKR_SPA_FREQN")) {
                                    marker = createMarker(line);
                                    if (mainTrace != null) {
                                        mainTrace.d(marker);
                                    }
                                }
                                if (marker != null) {
                                    parseMarkerLine(model, marker, lineNum, line);
                                }
                            } else if (upper.startsWith("LIMIT_")) {
                                if (upper.startsWith("LIMIT_FLAG")) {
                                    limit = new LimitLine();
                                    if (mainTrace != null) {
                                        mainTrace.c(limit);
                                    }
                                }

                                if (limit != null) {
                                    parseLimitLine(model, limit, lineNum, line);
                                }
                            }
                            break;
                        }

                        case ST_APP_DATA:
                            if (line.toUpperCase().startsWith("# DATA DONE")) {
                                // finish with the current trace (piml vs time, etc)
                                if (currentTrace != null && ypoints.length > 0) {
                                    finishTrace(model, currentTrace, ypoints, x);
                                    currentTrace = null;
                                    pointCount = 0;
                                    ypoints = x = null;
                                }
                            } else if (line.toUpperCase().startsWith("# BEGIN TRACE")) {
                                // BEGIN TRACE CHAR
                                char cval = line.charAt(14);
                                selectTrace(cval);

                                if (currentTrace == null) {
                                    initTrace();
                                    currentTrace.g0(mainTrace.E());
                                    currentTrace.q0(mainTrace.N());
                                    currentTrace.d0(mainTrace.A());
                                }

                                if (currentTrace != null) {
                                    switch (cval) {
                                        // noise floor
                                        case 'C':
                                            currentTrace.selected = true;
                                            currentTrace.b0(AxisType.Dist);
                                            currentTrace.d0(AppUtils.MeasurementType.PimDtf);
                                            currentTrace.t0("dB");
                                            break;

                                    }
                                    // UI data points?
                                    int npoints = currentTrace.E();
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
                                int nid = upper.charAt(25) - '0';
                                marker = createMarker(line);
                                marker.A(nid);
                                marker.H(true);
                                if (mainTrace != null) {
                                    mainTrace.e(marker);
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
            reader.close();
            model.l1();
            mainTrace.j();
        } catch (Exception ex) {
            ;
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                ;
            }
        }
    }

}
