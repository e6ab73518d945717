package app.pdf;

import com.pdfjet.Font;
import com.pdfjet.GraphicsState;
import com.pdfjet.Page;

/**
 * An overlay drawn over a chart's plot at one data value: a marker flag at an x value (X_AXIS)
 * or a limit line at a y value (Y_AXIS), each with its label in a box of the fill colour.
 */
public class Series {

    public enum Axis { X_AXIS, Y_AXIS }

    /** FLAG: a pole from the top of the plot down to the point; LINE_DOWN: a line from the point down to the x axis. */
    public enum Shape { FLAG, LINE_DOWN }

    private String label;
    private double x;
    private double y;
    // position on the canvas, set by mapToCanvas
    private float canvasX;
    private float canvasY;
    private int color;
    private int fillColor;
    private float lineWidth;
    // shape of the mark at the point, as DataPoint shapes; -1 for none
    private int style;
    private float alpha = 1;
    private String dashPattern = "[] 0";
    private Axis axis = Axis.X_AXIS;
    private Shape shape = Shape.FLAG;
    // shift of the label box from its place
    private float offsetX;
    private float offsetY;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setDashPattern(String dashPattern) {
        this.dashPattern = dashPattern;
    }

    public void setAxis(Axis axis) {
        this.axis = axis;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void mapToCanvas(float plotLeft, float plotBottom, HorizontalAxis xAxis, VerticalAxis yAxis) {
        canvasX = plotLeft + ((float) x - xAxis.rangeMin) * xAxis.scale;
        canvasY = plotBottom - ((float) y - yAxis.rangeMin) * yAxis.scale;
    }

    /** Draws nothing when the value lies outside the plot. */
    public void drawOn(Page canvas, Font labelFont, float plotTop, float plotBottom, float plotLeft, float plotRight) throws Exception {
        if (axis == Axis.X_AXIS ? canvasX < plotLeft || canvasX > plotRight : canvasY < plotTop || canvasY > plotBottom) {
            return;
        }
        GraphicsState state = new GraphicsState();
        state.set_CA(alpha);
        state.set_ca(alpha);
        canvas.save();
        canvas.setGraphicsState(state);
        canvas.setPenColor(color);
        canvas.setPenWidth(lineWidth);
        canvas.setLinePattern(dashPattern);

        float boxWidth = labelFont.stringWidth(label) + 4;
        float boxHeight = labelFont.getHeight() + 2;
        float boxX = canvasX - boxWidth / 2;
        float boxY = canvasY - boxHeight;
        if (axis == Axis.Y_AXIS) {
            canvas.drawLine(plotLeft, canvasY, plotRight, canvasY);
            boxX = plotLeft;
        } else if (shape == Shape.LINE_DOWN) {
            canvas.drawLine(canvasX, canvasY, canvasX, plotBottom);
        } else {
            boxY = plotTop;
            canvas.drawLine(canvasX, plotTop + boxHeight, canvasX, canvasY);
        }
        canvas.setDefaultLinePattern();
        if (axis == Axis.X_AXIS && style != -1) {
            DataPoint mark = new DataPoint(canvasX, canvasY);
            mark.setShape(style);
            mark.setColor(color);
            mark.setFillShape(true);
            mark.setRadius(2 * lineWidth);
            canvas.drawPoint(mark);
        }
        if (label != null && !label.isEmpty()) {
            canvas.setBrushColor(fillColor);
            canvas.fillRect(boxX + offsetX, boxY + offsetY, boxWidth, boxHeight);
            canvas.setBrushColor(com.pdfjet.Color.white);
            canvas.drawString(labelFont, label, boxX + offsetX + 2, boxY + offsetY + 1 + labelFont.getAscent());
        }
        canvas.restore();
    }
}
