package app.pdf;

/** A point of a chart series or a single mark such as an arrow (PDFjet's Point). */
public class DataPoint extends com.pdfjet.Point {

    // when set, the series is drawn as a path through its points
    public boolean connectPoints;
    private float alpha = 1;

    public DataPoint() {
        super();
    }

    public DataPoint(float x, float y) {
        super(x, y);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
