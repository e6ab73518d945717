package app.pdf;

import java.io.InputStream;

/**
 * A JPEG (type 0) or PNG (type 1) image (PDFjet's Image), read when made. Its width and height
 * are in points at the current scale.
 */
public class PdfImage extends com.pdfjet.Image {

    public PdfImage(PdfDocument document, InputStream stream, int type) throws Exception {
        super(document, stream, type);
    }

    /** The image is already read by the constructor. */
    public void load() {
    }

    public void setScale(float factor) {
        scaleBy(factor);
    }

    /** Makes the image a link to the URL. */
    public void setLink(String url) {
        setURIAction(url);
    }

    public void render(com.pdfjet.Page canvas) throws Exception {
        drawOn(canvas);
    }
}
