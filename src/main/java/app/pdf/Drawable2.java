package app.pdf;

/** Something placed on a canvas at a position and drawn there in one go. */
public interface Drawable2 {

    /** Draws it and returns the right and bottom coordinates it reached. */
    float[] render(com.pdfjet.Page canvas) throws Exception;

    void setPosition(float x, float y);
}
