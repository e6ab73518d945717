package aligner.site;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;

/**
 * A limit line of a trace: a level (its position on the y axis) with a text, and the points that
 * define it.
 */
@Getter
@Setter
public class LimitLine {
    public enum LineMode { PointBased }

    private int lineWidth;
    private LineMode mode;
    private boolean visible;
    private int priority;
    private double position;
    private String text;
    private Trace trace;
    private final ArrayList<MeasurePoint> entries = new ArrayList<>();

    public void addEntry(MeasurePoint point) {
        entries.add(point);
    }
}
