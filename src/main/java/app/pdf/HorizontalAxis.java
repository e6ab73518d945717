package app.pdf;

import com.pdfjet.Page;

/**
 * The x axis along the bottom of the plot, from originX to the right. Ticks and gridlines reach
 * up into the plot; the tick values and then the axis label sit below it.
 */
public class HorizontalAxis extends AxisBase {

    private static final float GAP = 2;

    /** Room below the axis for the tick values and the label. */
    public float getHeight() {
        return GAP + tickFont.getHeight() + GAP + labelOffset + labelFont.getHeight();
    }

    public void drawOn(Page canvas) throws Exception {
        drawTicks(canvas, majorTicks, majorTicks.count);
        drawTicks(canvas, minorTicks, majorTicks.count * minorTicks.count);

        canvas.setBrushColor(0);
        numberFormat.setMaximumFractionDigits(majorPrecision);
        float y = originY + GAP + tickFont.getAscent();
        for (int i = 0; i <= majorTicks.count; i++) {
            String text = valueAt(i);
            canvas.drawString(tickFont, text, originX + i * length / majorTicks.count - tickFont.stringWidth(text) / 2, y);
        }
        y = originY + GAP + tickFont.getHeight() + GAP + labelOffset + labelFont.getAscent();
        canvas.drawString(labelFont, label, originX + (length - labelFont.stringWidth(label)) / 2, y);
    }

    private void drawTicks(Page canvas, Tick tick, int intervals) throws Exception {
        if (!tick.visible) {
            return;
        }
        canvas.setPenColor(tick.color);
        canvas.setLinePattern(tick.dashPattern);
        for (int i = 0; i <= intervals; i++) {
            float x = originX + i * length / intervals;
            canvas.drawLine(x, originY, x, originY - tick.length);
        }
        canvas.setDefaultLinePattern();
    }
}
