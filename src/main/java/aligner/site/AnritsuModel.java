/*
 * Holds the header fields and chart Y-axis limits read from an Anritsu file, on top of the
 * inherited Station data. loadTraces walks the inherited traces and maps each trace's measurement
 * name through AppUtils to a measurement type, recording the type and its axis type. It then
 * passes the trace's stop and start values to storeValues, which routes them into the mag or dist
 * field pair for that type's group. parseTimeStamp turns the raw timestamp into display date and
 * time strings. Lombok @Data supplies accessors for the fields not written here.
 */
package aligner.site;

import app.report.AppUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is the model object class that contains all the data and attributes related to an Anritsu file.
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AnritsuModel extends Station {
    private String BSPVersion;
    private String Description;
    private String SerialNumber;
    private String FileType;
    private Boolean GPSState;
    private String model;
    private String OptionsInstalled;
    private String PackageInfo;
    private String timeStamp;
    private String date;
    private String time;
    private String FileCreationInfo;
    private String DisallowUpload;

    /**
     * Axis defaults that stay in force until storeValues replaces a pair. The pairs are not
     * ordered low to high: for RL, bottom is 60 and top is 0.
     */
    private double distClBottom = 30;
    private double distClTop = 0d;
    private double distPimBottom = -150d;
    private double distPimTop = -50d;
    private double distRlBottom = 60d;
    private double distRlTop = 0d;
    private double distSwrBottom = 1d;
    private double distSwrTop = 65.53d;
    private double magClBottom = 29.99d;
    private double magClTop = 0.01d;
    private double magImagzBottom = 0d;
    private double magImagzTop = 50d;
    private double magImagBottom = -1d;
    private double magImagTop = 1d;
    private double magPhaseBottom = -225d;
    private double magPhaseTop = 225d;
    private double magPimBottom = -150d;
    private double magPimTop = -50d;
    private double magRealzBottom = 0d;
    private double magRealzTop = 100d;
    private double magRhoTop = 1000d;
    private double magRhoBottom = 1d;
    private double magRealBottom = -1d;
    private double magRealTop = 1d;
    private double magRlBottom = 60d;
    private double magRlTop = 0;
    private double magSwrBottom = 1d;
    private double magSwrTop = 65.53d;
    private double groupDelayTop = 1300d;
    private double groupDelayBottom = -1300d;
    /**
     * Hold the last trace's stop and start values after loadTraces. They are also where
     * storeValues puts limits for types it does not route to a named pair.
     */
    private double Top;
    private double Bottom;
    String userCalDate;
    double PimFreqIm3;
    double MaxMeasurePeak;
    double SweptPimPeak;
    String freqOption;
    double freqF1Temp;
    double freqF2Temp;
    double sweepFreqF1;
    double sweepFreqStartF1;
    double sweepFreqStopF1;
    double sweepFreqF2;
    double sweepFreqStartF2;
    double sweepFreqStopF2;
    /**
     * Start points default to 0 and stop points to Integer.MAX_VALUE until something sets them.
     */
    int sweepFixedF1TraceStartPt = 0;
    int sweepFixedF1TraceStopPt = Integer.MAX_VALUE;
    int sweepFixedF2TraceStartPt = 0;
    int sweepFixedF2DisplayPts;
    int sweepFixedF2TraceStopPt = Integer.MAX_VALUE;
    double sweepImdOrder;
    double outputPwr;
    double dtpResolution;
    double dtpPropVelocity;
    int MiniMePimVersion;
    private AppUtils.MeasurementType measurementMode = AppUtils.MeasurementType.Unknown;

    /* Stores the time stamp and derives the date and time strings from it */
    public void setTimeStamp(String timeStamp) {
        // Treats the stamp as non-4-port, so seconds are kept and the hour is two-digit.
        parseTimeStamp(timeStamp, false);
    }

    public void parseTimeStamp(String timeStamp, boolean is4Port) {
        // Stored before parsing, so the raw stamp is kept even when parsing fails. On a failed
        // parse the exception is swallowed and date and time keep their earlier values.
        this.timeStamp = timeStamp;
        final String pattern;
        final String pattern2;
        if (is4Port) {
            // 4-port stamps carry an extra day-of-week number ("uu") and drop seconds from the
            // time, so hour 14, minute 5 prints "2:05 PM".
            pattern = "yyyy-MM-dd-uu-HH-mm-ss";
            pattern2 = "h:mm aa";
        } else {
            pattern = "yyyy-MM-dd-HH-mm-ss";
            // Here hour 14, minute 5, second 9 prints "02:05:09 PM".
            pattern2 = "hh:mm:ss aa";
        }
        // A new formatter is built on each call, so no formatter state is shared between calls. It
        // is lenient by default, so out-of-range fields roll over instead of failing.
        DateFormat df = new SimpleDateFormat(pattern, Locale.US);
        try {
            Date res = df.parse(timeStamp);
            if (res != null) {
                // Uses "yyyy" (calendar year), not "YYYY" (week year), so dates in the last days
                // of December or first days of January print their own year.
                date = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US)
                        .format(res);
                time = new SimpleDateFormat(pattern2, Locale.US)
                        .format(res);
            }
        } catch (Exception ignored) {
        }

    }

    public void loadTraces() {
        // Each trace overwrites measurementMode, Top and Bottom, so after the loop they reflect
        // the last trace only, while measurementTypes and axisTypes gain one entry per trace,
        // duplicates included.
        for (Trace trace : traces) {
            // The measurement string is first turned into a chart name, and that name is then
            // converted to the type.
            measurementMode = AppUtils.toMeasurementType(
                    AppUtils.toChartName(trace.getMeasurement()));
            measurementTypes.add(measurementMode);
            axisTypes.add(AppUtils.getAxisTypeFor(measurementMode));
            // A trace's stop value is the top of the axis and its start value is the bottom.
            Top = trace.getStopValue();
            Bottom = trace.getStartValue();
            /* Set the top and bottom Y axis values into respective mag and dist
             * values for later retrieval */
            storeValues(Top, Bottom, measurementMode);
        }
    }

    /**
     * Types in one case group share one top/bottom pair. For example, VSWR with top 3 and bottom 1
     * sets magSwrTop to 3 and magSwrBottom to 1 and leaves Top and Bottom as they were.
     */
    public void storeValues(double top, double bottom, AppUtils.MeasurementType type) {
        switch (type) {
            case RL_Neg:
            case IL_Loss:
            case DTF_RL_NEG:
            case LogMag_S11:
            case LogMag_S11_Dist:
            case LogMag_S21:
            case LogMag_S12:
            case LogMag_S22:
            case LogMag_S22_Dist:
            case RL:
                magRlTop = top;
                magRlBottom = bottom;
                break;
            case LogMag2_S11:
            case CL:
                magClTop = top;
                magClBottom = bottom;
                break;
            case SWR_S11:
            case SWR_S22:
            case VSWR:
                magSwrTop = top;
                magSwrBottom = bottom;
                break;
            case PimValue:
            case PimVsTime:
            case PimSwept:
            case NoiseFloorSpectrumView:
                magPimTop = top;
                magPimBottom = bottom;
                break;
            case DTF_RL:
                distRlTop = top;
                distRlBottom = bottom;
                break;
            case SWR_S11_dist:
            case DTF_SWR:
                distSwrTop = top;
                distSwrBottom = bottom;
                break;
            case PimDtf:
            case PimDtf_V3:
                distPimTop = top;
                distPimBottom = bottom;
                break;
            case RealImpedance_S11:
                magRealzTop = top;
                magRealzBottom = bottom;
                break;
            case ImaginaryImpedance_S11:
                magImagzTop = top;
                magImagzBottom = bottom;
                break;
            case Rho:
            case DTF_mRho:
                magRhoTop = top;
                magRhoBottom = bottom;
                break;
            default:
                // From loadTraces this writes the values just assigned. Called directly, it is the
                // only place these two fields change.
                this.Top = top;
                this.Bottom = bottom;
        }

    }

    public boolean isNotSmith() {
        // Only the first trace is checked, with a case-insensitive match on "smith", so an empty
        // trace list makes get(0) fail.
        return !traces.get(0).getMeasurement().toLowerCase().contains("smith");
    }

    @Override
    public String getModel() {
        try {
            // Cuts at the first slash, so "ABC/12" gives "ABC". A slash at index 0 returns the
            // whole string, and a null model lands in the catch and gives "--".
            int index = model.indexOf("/");
            if (index > 0) {
                return model.substring(0, index);
            }
            return model;
        } catch (Exception ignored) {
            return "--";
        }
    }

    @Override
    public AppUtils.MeasurementType getMeasurementMode() {
        // Returns the last loaded trace's type, or Unknown if loadTraces has not run.
        return measurementMode;
    }
}
