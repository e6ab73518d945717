package app.pdf;

/** A named optional-content group (PDFjet's OptionalContentGroup) that can be hidden. */
public class Layer extends com.pdfjet.OptionalContentGroup {

    public Layer(String name) {
        super(name);
    }

    public void addImage(com.pdfjet.Image image) {
        add(image);
    }
}
