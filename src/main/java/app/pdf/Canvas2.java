package app.pdf;

import java.io.IOException;

/** One page of a PdfDocument (PDFjet's Page); it is added to the document when made. */
public class Canvas2 extends com.pdfjet.Page {

    public Canvas2(PdfDocument document, float[] pageSize) throws Exception {
        super(document, pageSize);
    }

    public void saveState() throws IOException {
        save();
    }

    public void restoreState() throws IOException {
        restore();
    }

    public void resetPenWidth() throws IOException {
        setDefaultLineWidth();
    }

    public void resetLinePattern() throws IOException {
        setDefaultLinePattern();
    }

    public void drawMarker(DataPoint point) throws Exception {
        drawPoint(point);
    }
}
