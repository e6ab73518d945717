package app.pdf;

/** A straight line (PDFjet's Line); drawn thick it fills a band of that width along it. */
public class ColoredRect extends com.pdfjet.Line {

    public ColoredRect(float x1, float y1, float x2, float y2) {
        super(x1, y1, x2, y2);
    }

    public void setStrokeWidth(float width) {
        setWidth(width);
    }

    /** Places the line relative to the rectangle's top-left corner. */
    public void setOffset(com.pdfjet.Box box, float x, float y) throws Exception {
        placeIn(box, x, y);
    }
}
