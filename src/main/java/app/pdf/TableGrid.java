/*
 * Wraps a PDFjet Table and keeps its own reference to the row list. That way, padding can be
 * applied to every cell and the height can be summed row by row. setData must come before
 * setPadding or getHeight, which walk the stored rows.
 */
package app.pdf;

import com.pdfjet.Cell;
import com.pdfjet.Page;
import com.pdfjet.Table;

import java.util.List;

/**
 * A table of Cells drawn at its top-left position (PDFjet's Table). Each row is as high as
 * its tallest cell.
 */
public class TableGrid {

    private final Table table = new Table();
    /**
     * This is the same list handed to the Table, so cell changes made through it show in the drawn
     * table.
     */
    private List<List<Cell>> rows;

    public void setData(List<List<Cell>> rows) throws Exception {
        this.rows = rows;
        table.setData(rows);
    }

    public void setColumnWidth(int column, float width) throws Exception {
        table.setColumnWidth(column, width);
    }

    public void setTextAlignInColumn(int column, int alignment) throws Exception {
        table.setTextAlignInColumn(column, alignment);
    }

    public void autoAdjustColumnWidths() {
        table.autoAdjustColumnWidths();
    }

    public void setPosition(float x, float y) {
        table.setPosition(x, y);
    }

    public void setCellBordersColor(int color) {
        table.setCellBordersColor(color);
    }

    public void setCellBordersWidth(float width) {
        table.setCellBordersWidth(width);
    }

    public void setPadding(float padding) {
        for (List<Cell> row : rows) {
            for (Cell cell : row) {
                cell.setPadding(padding);
            }
        }
    }

    public float getWidth() {
        return table.getWidth();
    }

    /**
     * Sums each row's tallest cell. For example, rows with cells of 10 and 14, then 12, give 26.
     */
    public float getHeight() {
        float height = 0;
        for (List<Cell> row : rows) {
            float rowHeight = 0;
            for (Cell cell : row) {
                rowHeight = Math.max(rowHeight, cell.getHeight());
            }
            height += rowHeight;
        }
        return height;
    }

    public void drawOn(Page canvas) throws Exception {
        table.drawOn(canvas);
    }
}
