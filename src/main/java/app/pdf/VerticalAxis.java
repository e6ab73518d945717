package app.pdf;

import com.pdfjet.Page;

/**
 * A y axis, from originY upwards. The left one has its tick values and label to its left and
 * its ticks reaching right into the plot; the secondary (right) one is its mirror image. The
 * label reads upwards.
 */
public class VerticalAxis extends AxisBase {

    private static final float GAP = 2;

    /** Room beside the axis for the widest tick value and the label. */
    public float getWidth() {
        numberFormat.setMaximumFractionDigits(majorPrecision);
        float widest = 0;
        for (int i = 0; i <= majorTicks.count; i++) {
            widest = Math.max(widest, tickFont.stringWidth(valueAt(i)));
        }
        return GAP + widest + GAP + labelOffset + labelFont.getHeight();
    }

    public void drawOn(Page canvas) throws Exception {
        // +1 towards the plot, which lies right of the left axis and left of the right one
        float inward = secondary ? -1 : 1;
        drawTicks(canvas, majorTicks, majorTicks.count, inward);
        drawTicks(canvas, minorTicks, majorTicks.count * minorTicks.count, inward);

        canvas.setBrushColor(0);
        float width = getWidth();
        for (int i = 0; i <= majorTicks.count; i++) {
            String text = valueAt(i);
            float x = secondary ? originX + GAP : originX - GAP - tickFont.stringWidth(text);
            canvas.drawString(tickFont, text, x, originY - i * length / majorTicks.count + tickFont.getAscent() / 2);
        }
        // Turned a quarter left, the glyphs rise to the left of the baseline.
        float x = secondary ? originX + width - labelFont.getHeight() + labelFont.getAscent()
                : originX - width + labelFont.getAscent();
        canvas.setTextDirection(90);
        canvas.drawString(labelFont, label, x, originY - (length - labelFont.stringWidth(label)) / 2);
        canvas.setTextDirection(0);
    }

    private void drawTicks(Page canvas, Tick tick, int intervals, float inward) throws Exception {
        if (!tick.visible) {
            return;
        }
        canvas.setPenColor(tick.color);
        canvas.setLinePattern(tick.dashPattern);
        for (int i = 0; i <= intervals; i++) {
            float y = originY - i * length / intervals;
            canvas.drawLine(originX, y, originX + inward * tick.length, y);
        }
        canvas.setDefaultLinePattern();
    }
}
