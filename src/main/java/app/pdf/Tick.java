package app.pdf;

/** One set of tick marks along an axis: the major or the minor ones. */
public class Tick {

    /** LINE draws gridlines across the plot; TICK draws short marks at the axis. */
    public enum TickType { LINE, TICK }

    public int color;
    public TickType type = TickType.TICK;
    public String dashPattern = "[] 0";
    // how far a mark reaches into the plot
    public float length;
    // major ticks: intervals along the axis; minor ticks: intervals within each major one
    public int count;
    public boolean visible;
}
