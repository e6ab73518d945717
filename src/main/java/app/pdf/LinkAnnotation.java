package app.pdf;

/** A named optional-content group (PDFjet's OptionalContentGroup) showing a linked image. */
public class LinkAnnotation extends com.pdfjet.OptionalContentGroup {

    public LinkAnnotation(String name) {
        super(name);
    }

    public void setAppearance(com.pdfjet.Image image) {
        add(image);
    }

    /** PDFjet draws its link annotations without a border. */
    public void setBorderVisible(boolean visible) {
    }

    public void addTo(com.pdfjet.Page canvas) throws Exception {
        drawOn(canvas);
    }
}
