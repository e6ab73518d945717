package app.pdf;

/** A stroked rectangle (PDFjet's Box) given by its top-left corner and size. */
public class PenLine extends com.pdfjet.Box {

    public void setStart(float x, float y) {
        setPosition(x, y);
    }

    public void setWidth(float width) {
        setLineWidth(width);
    }

    /** Makes the rectangle's area a link to the URL. */
    public void setLink(String url) {
        setURIAction(url);
    }
}
