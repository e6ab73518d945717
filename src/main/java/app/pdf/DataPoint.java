package app.pdf;

/** A point of a chart series or a single mark such as an arrow (PDFjet's Point). */
public class DataPoint extends com.pdfjet.Point {

    // when set, the series is drawn as a path through its points
    public boolean connectPoints;

    public DataPoint() {
        super();
    }

    public DataPoint(float x, float y) {
        super(x, y);
    }

    /** A point is drawn with its series' alpha, so its own is not used. */
    public void setAlpha(float alpha) {
    }
}
