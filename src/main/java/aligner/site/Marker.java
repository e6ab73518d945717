package aligner.site;

import app.report.AppUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * A marker on a trace. It is placed on a point by {@link Trace#fixupMarkers()}; until
 * then, or when no point fits, its x is {@code distanceValue} and its y {@code fallbackValue}.
 */
@Getter
@Setter
public class Marker {
    public enum MarkerType { Ref, Delta }

    private int markerNumber;
    private String label;
    private boolean visible = true;
    private MarkerType markerType = MarkerType.Ref;
    /** Generation of the trace the marker reads, see {@link Trace#getAncestor(int)}. */
    private int traceGeneration;
    /** For a Delta marker, the index of its base marker. */
    private int baseMarkerIndex;
    /** Point index; 0 or less places the marker by its x. */
    private int index;
    private double distanceValue;
    private double fallbackValue;
    private int flags;
    private MeasurePoint point;
    private Trace trace;

    public String getLabel() {
        return label != null ? label : "M" + markerNumber;
    }

    /** x of the marker in chart units (frequency in MHz). */
    public double getMeasuredValue(AppUtils.AxisType axisType) {
        if (point == null) {
            return distanceValue;
        }
        switch (axisType) {
            case Dist:
                return point.getDistance();
            case Time:
                return point.getTime();
            default:
                return point.getFrequency() / 1e6;
        }
    }

    public double getPositionValue(AppUtils.MeasurementType type) {
        return point != null ? point.getValue(type) : fallbackValue;
    }
}
