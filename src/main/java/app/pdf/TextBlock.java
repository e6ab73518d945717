package app.pdf;

/** One line of text (PDFjet's TextLine); its position is the left end of the baseline. */
public class TextBlock extends com.pdfjet.TextLine {

    public TextBlock(Font font) {
        super(font);
    }

    public void moveTo(float x, float y) {
        setPosition(x, y);
    }

    /** Degrees counter-clockwise; 90 reads upwards. */
    public void setRotation(int degrees) {
        setTextDirection(degrees);
    }

    public void render(com.pdfjet.Page canvas) throws Exception {
        drawOn(canvas);
    }
}
