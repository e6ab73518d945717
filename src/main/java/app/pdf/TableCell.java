package app.pdf;

/** A cell of a TableGrid (PDFjet's Cell). */
public class TableCell extends com.pdfjet.Cell {

    public TableCell(com.pdfjet.Font font) {
        super(font);
    }

    /** Text alignment flags: 0 left, 1048576 centre, 2097152 right. */
    public void setFlags(int flags) {
        setTextAlignment(flags);
    }

    /** Room above and below the text. */
    public void setSpacing(float spacing) {
        setTopPadding(spacing);
        setBottomPadding(spacing);
    }

    public void setBackgroundColor(int color) {
        setBgColor(color);
    }
}
