package app.pdf;

/** Settings shared by the chart drawing. */
public final class ChartDefaults {

    // series paths are stroked, not closed or filled
    public static final char PATH_MODE = 'S';

    private ChartDefaults() {
    }
}
