/*
 * Holds the state shared by the chart's axes: origin, length, fonts, major and minor tick
 * settings, data bounds, displayed range and scale. ChartPanel fills in the data bounds, treats a
 * range still at its constructor sentinels as unset and computes one, then sets origin and scale
 * before drawing. setInverted must come before setRange, because inversion is applied when the
 * range is stored.
 */
package app.pdf;

import com.pdfjet.Font;

import java.text.NumberFormat;

public abstract class AxisBase {

    protected boolean autoRange;
    protected float originX;
    protected float originY;
    protected float length;
    protected int labelOffset;
    protected boolean secondary;
    protected Font labelFont;
    protected Font tickFont;
    protected int majorPrecision;
    protected int minorPrecision;

    public String label;
    public Tick majorTicks;
    public Tick minorTicks;
    // smallest and largest data values on this axis
    public float dataMin;
    public float dataMax;
    // displayed range of the axis
    public float rangeMin;
    public float rangeMax;
    public boolean inverted;
    /**
     * Drawing units per data unit, set by ChartPanel as plot length divided by (rangeMax -
     * rangeMin).
     */
    public float scale;

    protected NumberFormat numberFormat;

    public AxisBase() {
        length = 0;
        labelOffset = 0;
        secondary = false;
        label = "";
        labelFont = null;
        tickFont = null;

        majorTicks = new Tick();
        minorTicks = new Tick();

        // Opposite extremes, so the first real value replaces each bound; a range left this way
        // means no fixed range was given.
        dataMin = Float.MAX_VALUE;
        dataMax = -Float.MAX_VALUE;
        rangeMin = Float.MAX_VALUE;
        rangeMax = -Float.MAX_VALUE;
        inverted = false;
        autoRange = true;
        numberFormat = NumberFormat.getInstance();
        majorPrecision = 2;
        minorPrecision = 2;
    }

    public void setInverted(boolean flag) {
        inverted = flag;
    }

    /**
     * When inverted, the ends are stored swapped: setRange(0, 10) gives rangeMin 10 and rangeMax
     * 0.
     */
    public void setRange(float min, float max) {
        if (inverted) {
            this.rangeMax = min;
            this.rangeMin = max;
        } else {
            this.rangeMin = min;
            this.rangeMax = max;
        }
    }

    public void setMajorTicks(Tick.TickType type, int color, String dashPattern) {
        majorTicks.color = color;
        majorTicks.type = type;
        // A null or empty pattern keeps whatever pattern the Tick already has.
        if ((dashPattern != null) && (!dashPattern.isEmpty())) {
            majorTicks.dashPattern = dashPattern;
        }
        // Only TICK gets a fixed length of 4; ChartPanel sets LINE lengths to span the plot.
        if (type == Tick.TickType.TICK) {
            majorTicks.length = 4.0F;
        }
    }

    public void setMajorCount(int value) {
        majorTicks.count = value;
    }

    public void setMinorTicks(Tick.TickType type, int color, String dashPattern) {
        minorTicks.color = color;
        minorTicks.type = type;
        if ((dashPattern != null) && (!dashPattern.isEmpty())) {
            minorTicks.dashPattern = dashPattern;
        }
        if (type == Tick.TickType.TICK) {
            minorTicks.length = 4.0F;
        }
    }

    public void setMinorCount(int value) {
        minorTicks.count = value;
    }

    public void setOrigin(float x, float y, float len) {
        originX = x;
        originY = y;
        length = len;
    }

    public void setLabel(String text, Font labelFont, Font tickFont, int labelOffset) {
        label = text;
        this.labelFont = labelFont;
        this.tickFont = tickFont;
        this.labelOffset = labelOffset;
    }

    /** The value at major tick i, counted from rangeMin. */
    protected String valueAt(int tick) {
        // Linear interpolation over the range, e.g. rangeMin 0, rangeMax 50, count 5, tick 2 gives
        // 0 + 2 * 50 / 5 = 20.
        return numberFormat.format(rangeMin + tick * (rangeMax - rangeMin) / majorTicks.count);
    }
}
