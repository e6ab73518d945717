package aligner.site;

import app.report.AppUtils;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The instrument side of a measurement file: its traces, where the file lives, the header values
 * of the instrument application and the sweep settings (frequency and distance ranges, cable loss,
 * propagation velocity, calibration, RF output) shared by every trace.
 */
@Getter
@Setter
public class Station {
    protected ArrayList<Trace> traces = new ArrayList<>();
    protected List<AppUtils.MeasurementType> measurementTypes = new ArrayList<>();
    protected List<AppUtils.AxisType> axisTypes = new ArrayList<>();

    private String filePath;
    private String fileName;
    private double primaryValue;
    private double secondaryValue;
    private String appName;
    private String appVersion;
    private String baseVersion;
    private String fileMode;
    private String precision;
    /** Internal chart name of the selected measurement, e.g. "RL", "PIM_DTP", "TM". */
    private String internalName;
    private double cableLoss;
    private String cableLossUnit;
    private boolean calibrated;
    private String calibrationStatus;
    private double startDistance;
    private double stopDistance;
    /** 1 = feet, otherwise metres. */
    private int distanceUnits;
    /** MHz. */
    private double startFrequency;
    private double stopFrequency;
    private double propagationVelocity;
    /** RF output on. */
    private boolean pimEnabled;
    /** x of the first and last loaded point. */
    private double dataStart;
    private double dataStop;
    private Integer smoothingFactor;
    private String standard;
    private double frequencyHz;

    public String getModel() {
        return null;
    }

    public AppUtils.MeasurementType getMeasurementMode() {
        return null;
    }

    public void addTrace(Trace trace) {
        traces.add(trace);
    }

    public ArrayList<Trace> getTraces() {
        return traces;
    }

    public int getTraceCount() {
        return traces.size();
    }

    public String getSelectedMeasurement() {
        return internalName;
    }

    public String getDistanceUnit() {
        return distanceUnits == 1 ? "ft" : "m";
    }
}
