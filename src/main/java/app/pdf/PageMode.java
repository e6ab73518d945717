package app.pdf;

/** Page sizes in points, width by height. */
public final class PageMode {

    // US Letter portrait, 612 x 792
    public static final float[] DEFAULT = com.pdfjet.Letter.PORTRAIT;

    private PageMode() {
    }
}
