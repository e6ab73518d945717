package app.pdf;

/** A font built into every PDF reader, so nothing is embedded for it. */
public final class CoreFont {

    public static final CoreFont HELVETICA_BOLD = new CoreFont(com.pdfjet.CoreFont.HELVETICA_BOLD);

    final com.pdfjet.CoreFont font;

    private CoreFont(com.pdfjet.CoreFont font) {
        this.font = font;
    }
}
