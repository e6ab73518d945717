package app.pdf;

import java.io.InputStream;

/** A font of a PdfDocument (PDFjet's Font); sizes and widths are in points at the current size. */
public class Font extends com.pdfjet.Font {

    /** Reads a font in PDFjet's .stream form and embeds it. */
    public Font(PdfDocument document, InputStream stream, boolean embed) throws Exception {
        super(document, stream, embed);
    }

    public Font(PdfDocument document, com.pdfjet.CoreFont coreFont) throws Exception {
        super(document, coreFont);
    }

    public float measure(String text) {
        return stringWidth(text);
    }

    public float measureWidth(String text) {
        return stringWidth(text);
    }

    public float getLineHeight() {
        return getHeight();
    }
}
