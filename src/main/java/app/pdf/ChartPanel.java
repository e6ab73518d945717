package app.pdf;

import com.pdfjet.Drawable;
import com.pdfjet.Font;
import com.pdfjet.Operation;
import com.pdfjet.Page;

import java.util.Iterator;
import java.util.List;

public class ChartPanel implements Drawable {

    private float width;
    private float height;
    private float left;
    private float bottom;
    private float right;
    private float top;
    private float plotLeft;
    private float plotBottom;
    private float plotRight;
    private float plotTop;
    private float plotWidth;
    private float plotHeight;
    private float dataMin;
    private float dataMax;
    public float fixedMin;
    public float fixedMax;

    private String titleText;
    private String subtitleText;
    private String bottomLabel;
    private String leftLabel;
    private Font titleFont;
    private Font subtitleFont;
    private Font labelFont;

    public VerticalAxis leftAxis;
    private VerticalAxis rightAxis;
    public HorizontalAxis bottomAxis;
    private HorizontalAxis topAxis;

    private boolean drawFrame;
    private boolean autoScale;
    private boolean needsClip;
    public boolean invertX;
    public boolean invertY;

    private float frameLineWidth;
    private float plotLineWidth;

    private int xDigits; // not used
    private int yDigits; // not used
    private int outerDigits; //not used
    private int innerDigits; // not used

    private List bottomSeries;
    private List bottomOverlays;
    private List rightSeries;
    private List rightOverlays;
    private boolean showBackLabels;

    public ChartPanel(Font titleFont, Font subtitleFont) {
        width = 300;
        height = 200;
        dataMin = -Float.MAX_VALUE;
        dataMax = Float.MAX_VALUE;
        fixedMax = Float.MAX_VALUE;
        fixedMin = -Float.MAX_VALUE;
        titleText = "";
        subtitleText = "";
        bottomLabel = "";
        leftLabel = "";
        needsClip = false;
        autoScale = true;
        showBackLabels = false;
        invertX = false;
        invertY = false;
        drawFrame = true;
        frameLineWidth = 0.3F;
        plotLineWidth = 0.3F;
        xDigits = 2;
        yDigits = 2;
        outerDigits = 2;
        innerDigits = 2;
        bottomSeries = null;
        rightSeries = null;
        bottomOverlays = null;
        rightOverlays = null;

        this.titleFont = titleFont;
        this.subtitleFont = subtitleFont;
        this.labelFont = subtitleFont;
        bottomAxis = new HorizontalAxis();
        leftAxis = new VerticalAxis();
    }

    public ChartPanel(Font titleFont, Font subtitleFont, Font labelFont) {
        this(titleFont, subtitleFont);
        this.labelFont = labelFont;
    }

    /**
     * Draws the chart
     *
     * @param canvas the canvas to draw on
     * @return A float array containing the right and top coordinates of the chart.
     * @throws Exception if drawing fails
     */
    @Override
    public float[] drawOn(Page canvas) throws Exception {

        // The chart will occupy a rectangle (x,y) width x height
        //
        this.right = this.left + this.width;
        this.top = this.bottom + this.height;

        // Set up axes
        //
        leftAxis.setInverted(invertX);
        // Bounds are computed before layout because the axis widths and heights read below may
        // depend on the chosen range and tick count.
        updateAxisBounds(bottomSeries, bottomAxis, leftAxis);

        // The right axis shares the bottom axis with the left one, so both data sets use one
        // horizontal range.
        if (rightSeries != null) {
            if (leftAxis != null) {
                // The right axis takes the left axis tick count so its gridlines line up, and its
                // own major ticks are hidden so they are not drawn twice.
                rightAxis.setMajorCount(leftAxis.majorTicks.count);
                rightAxis.majorTicks.visible = false;
            } else {
                rightAxis.majorTicks.visible = true;
            }
            rightAxis.setInverted(invertY);
            updateAxisBounds(rightSeries, bottomAxis, rightAxis);
        }

        // And now, plot the panel
        //
        float spaceBetween = 0;
        canvas.setBrushColor(0);

        // Title
        //
        if (!titleText.isEmpty()) {
            canvas.drawString(titleFont, titleText, left + (width - titleFont.stringWidth(titleText)) / 2.0F, bottom + titleFont.getAscent());
            // Each text line takes 1.2 times the font ascent, leaving a gap before the next line.
            spaceBetween += titleFont.getAscent() * 1.2F;
        }

        // Subtitle
        //
        if (!subtitleText.isEmpty()) {
            canvas.drawString(subtitleFont, subtitleText, left + (width - subtitleFont.stringWidth(subtitleText)) / 2.0F, bottom + spaceBetween + subtitleFont.getAscent());
            spaceBetween += subtitleFont.getAscent() * 1.2F;
        }

        // The rest is for below-top decorations (ticks, axes, etc.)
        //
        float topOffset = spaceBetween;
        float bottomOffset = 0.0f;
        // Side margins default to 20 when no axis is present on that side.
        float leftOffset = 20.0f;
        float rightOffset = 20.0f;

        if (topAxis != null) {
            topOffset = spaceBetween + topAxis.getHeight();
        }
        if (bottomAxis != null) {
            bottomOffset += 0.0f + bottomAxis.getHeight();
        }
        if (leftAxis != null) {
            leftOffset = leftAxis.getWidth() + 0.0f;
        }
        if (rightAxis != null) {
            rightOffset = rightAxis.getWidth() + 0.0f;
        }

        // Plot Area
        //
        plotLeft = left + leftOffset;
        // Y grows downward here, so plotTop is offset from bottom and plotBottom from top.
        plotTop = bottom + topOffset;
        plotRight = right - rightOffset;
        plotBottom = top - bottomOffset;
        plotWidth = plotRight - plotLeft;
        plotHeight = plotBottom - plotTop;

        if (drawFrame) {
            drawOuterBorder(canvas);
        }

        drawInnerBorder(canvas);

        // Draw X and Y axes
        //
        bottomAxis.setOrigin(plotLeft, plotBottom, plotWidth);
        if (bottomAxis.majorTicks.type == Tick.TickType.LINE) {
            // LINE ticks span the whole plot, so the tick length is the plot's size across the
            // axis.
            bottomAxis.majorTicks.length = plotHeight;  // height of tick mark
        }
        if (bottomAxis.minorTicks.type == Tick.TickType.LINE) {
            bottomAxis.minorTicks.length = plotHeight;  // height of tick mark
        }
        // Pixels per data unit; a range with rangeMin equal to rangeMax gives an infinite scale.
        bottomAxis.scale = plotWidth / (bottomAxis.rangeMax - bottomAxis.rangeMin);
        bottomAxis.drawOn(canvas);

        if (leftAxis != null) {
            leftAxis.setOrigin(plotLeft, plotBottom, plotHeight);
            if (leftAxis.majorTicks.type == Tick.TickType.LINE) {
                leftAxis.majorTicks.length = plotWidth;  // height of tick mark
            }
            if (leftAxis.minorTicks.type == Tick.TickType.LINE) {
                leftAxis.minorTicks.length = plotWidth;  // height of tick mark
            }
            leftAxis.scale = plotHeight / (leftAxis.rangeMax - leftAxis.rangeMin);
            leftAxis.drawOn(canvas);
        }

        if (rightAxis != null) {
            rightAxis.setOrigin(plotRight, plotBottom, plotHeight);
            if (rightAxis.majorTicks.type == Tick.TickType.LINE) {
                rightAxis.majorTicks.length = plotWidth;  // height of tick mark
            }
            if (rightAxis.minorTicks.type == Tick.TickType.LINE) {
                rightAxis.minorTicks.length = plotWidth;  // height of tick mark
            }
            rightAxis.scale = plotHeight / (rightAxis.rangeMax - rightAxis.rangeMin);
            rightAxis.drawOn(canvas);
        }

        // Convert data points into canvas points
        //
        mapSeriesToPixels(bottomSeries, bottomAxis, leftAxis);
        if (rightSeries != null) {
            mapSeriesToPixels(rightSeries, bottomAxis, rightAxis);
        }

        // Map overlays (if any)
        //
        if (bottomOverlays != null) {
            mapOverlays(bottomOverlays, bottomAxis, leftAxis);
        }
        if (rightOverlays != null) {
            mapOverlays(rightOverlays, bottomAxis, rightAxis);
        }

        // Finally draw the series and their overlays
        //
        if (needsClip) {
            canvas.save();
            canvas.clipRect(plotLeft, plotTop, plotWidth, plotHeight);
        }

        drawSeries(canvas, bottomSeries);
        if (rightSeries != null) {
            drawSeries(canvas, rightSeries);
        }
        if (bottomOverlays != null) {
            drawOverlays(canvas, bottomOverlays);
        }
        if (rightOverlays != null) {
            drawOverlays(canvas, rightOverlays);
        }

        if (needsClip) {
            canvas.restore();
        }

        canvas.setDefaultLineWidth();
        canvas.setDefaultLinePattern();
        canvas.setPenColor(0);

        return new float[]{left + width, bottom + height};
    }

    public void setPosition(float x, float y) {
        placeAt(x, y);
    }

    private void drawOuterBorder(Page canvas) throws Exception {
        canvas.setPenWidth(frameLineWidth);
        canvas.setPenColor(0);
        canvas.moveTo(left, bottom);
        canvas.lineTo(right, bottom);
        canvas.lineTo(right, top);
        canvas.lineTo(left, top);
        canvas.closePath();
        canvas.strokePath();
    }

    private void drawInnerBorder(Page canvas) throws Exception {
        canvas.setPenWidth(plotLineWidth);
        canvas.setPenColor(0);
        canvas.moveTo(plotLeft, plotTop);
        canvas.lineTo(plotRight, plotTop);
        canvas.lineTo(plotRight, plotBottom);
        canvas.lineTo(plotLeft, plotBottom);
        canvas.closePath();
        canvas.strokePath();
    }

    private void drawOverlays(Page canvas, List seriesList) throws Exception {
        Iterator iterator = seriesList.iterator();
        while (iterator.hasNext()) {
            Series overlay = (Series) iterator.next();
            overlay.drawOn(canvas, labelFont, plotTop, plotBottom, plotLeft, plotRight);
        }
    }

    private void drawSeries(Page canvas, List seriesGroups) throws Exception {
        for (int g = 0; g < seriesGroups.size(); ++g) {
            List points = (List) seriesGroups.get(g);
            // Each group must hold at least one point; its first point sets the line style and
            // label for the whole group.
            DataPoint firstPt = (DataPoint) points.get(0);
            if (firstPt.connectPoints) {

                // draw common stuff for the series defined by the first point
                //
                canvas.setPenColor(firstPt.getColor());
                canvas.setPenWidth(firstPt.getLineWidth());
                canvas.setLinePattern(firstPt.getLinePattern());
                canvas.drawPath(points, Operation.STROKE);
                if (firstPt.getText() != null) {
                    canvas.setBrushColor(firstPt.getTextColor());
                    canvas.setTextDirection(firstPt.getTextDirection());
                    canvas.drawString(labelFont, firstPt.getText(), firstPt.getX(), firstPt.getY());
                }
            }

            for (int i = 0; i < points.size(); ++i) {
                DataPoint dp = (DataPoint) points.get(i);
                // A shape of -1 means the point is drawn without a marker.
                if (dp.getShape() != -1) {
                    canvas.setPenWidth(dp.getLineWidth());
                    canvas.setLinePattern(dp.getLinePattern());
                    canvas.setPenColor(dp.getColor());
                    canvas.setBrushColor(dp.getColor());
                    canvas.drawPoint(dp);
                }
            }

            if (showBackLabels) {
                canvas.setPenWidth(((DataPoint) points.get(0)).getLineWidth());
                canvas.setPenColor(((DataPoint) points.get(0)).getColor());
                canvas.drawPath(points, Operation.STROKE);
            }
        }
    }

    /**
     * Determine the number of tick marks for a range that will produce the best set of "even" values for a given
     * offset.  The offset equals the period of the tick mark value.  For example, an offset of 2 will produce values
     * that are multiples of 0.5.
     *
     * @param preferredOffset offset to use in determining the evenness of the computed values (see Description)
     * @param range           range of the values
     * @return the number of major tick marks, or 0 if none fits
     */
    private int pickTickCount(int preferredOffset, float range) {
        int bestIndex = 0;
        // bestRatio starts at the lowest float so the first candidate that passes the evenness
        // test always wins; if none passes, 0 is returned and the caller tries another offset.
        float bestRatio = -Float.MAX_VALUE;
        // Only counts from 8 to 15 major ticks are tried; a later count replaces an earlier one
        // only when its ratio is strictly greater, so ties keep the smaller count.
        for (int nTicks = 8; nTicks <= 15; ++nTicks) {
            float tmpVal = range / (nTicks - 1);
            // expon is one below the decimal order of the step, so the scaled step lands between 1
            // and 10. For range 70 and 8 ticks the step is 10, log10 is 1, expon is 0 and the step
            // stays 10.
            float expon = (float) Math.ceil(Math.log10(tmpVal) - 1.0);
            float nextVal = (float) Math.ceil(tmpVal / Math.pow(10.0, expon));
            float scaledVal = (float) (Math.ceil(tmpVal / Math.pow(10.0, expon)) * Math.pow(10.0, expon));
            // dmRatio is how much of the tick span the data range fills; a value nearer 1 means
            // less empty space past the data.
            float dmRatio = range / (scaledVal * (nTicks - 1));
            // A scaled step counts as even when step times the offset is a whole number. With
            // offset 2, a step of 0.5 gives 1.0 and passes, while 0.3 gives 0.6 and fails.
            float mod = scaledVal * preferredOffset % 1.0F;
            if (mod == 0.0F && dmRatio > bestRatio) {
                bestRatio = dmRatio;
                bestIndex = nTicks;
            }
        }
        return bestIndex;
    }

    /**
     * Compute the number of major tick marks and the range of values for an axis.
     *
     * @param axis the axis whose data bounds are used
     */
    private void computeAxisRange(AxisBase axis) {
        float dataMin = axis.dataMin;
        float dataMax = axis.dataMax;
        float range = Math.abs(dataMax - dataMin);
        int nTicks = axis.majorTicks.count;

        // A zero range would make the step below zero and its logarithm infinite, so a
        // single-valued axis is widened by 5% of its value on each side.
        if (range == 0.0F) {
            // the min data value = max data value, so set range to be +/- 5%
            //
            range = Math.abs(0.05F * dataMin);
            axis.rangeMin = dataMin - range;
            axis.rangeMax = dataMax + range;
            axis.setMajorCount(10);
        }

        // A major count set earlier through setMajorCount is kept; only a count of 0 asks for an
        // automatic choice.
        if (nTicks == 0) {
            // The number of tick marks hasn't been specified.   Find a nice number
            // of tick marks that will produce a nice uniform label value for some small N.
            //
            nTicks = pickTickCount(4, range);
            if (nTicks == 0) {
                nTicks = pickTickCount(5, range);
                if (nTicks == 0) {
                    nTicks = pickTickCount(10, range);
                    if (nTicks == 0) {
                        nTicks = 10;    // All else fails, use 10 major ticks
                    }
                }
            }
        }

        // The step is rounded up to a whole mantissa times a power of ten. For range 70 and 8
        // ticks the step is 10; with dataMin 3 the base is 0 and the range is set from 0 to 80.
        float tmpVal = range / (nTicks - 1);
        float expon2 = (float) Math.ceil(Math.log10(tmpVal) - 1.0D);
        float mantissa = (float) (tmpVal / Math.pow(10.0D, expon2));
        float index = (float) Math.ceil(2.0F * mantissa);
        if (index != 5.0F && index != 15.0F) {
            Math.ceil(mantissa);
        }
        float step = (float) (Math.ceil(tmpVal / Math.pow(10.0D, expon2)) * Math.pow(10.0D, expon2));
        // Flooring dataMin to a multiple of the step puts the first tick at or below the smallest
        // data value.
        float base = (float) (step * Math.floor(dataMin / step));
        // The top of the range is base plus nTicks steps, one more step than the nTicks-1 used to
        // size it, which leaves room above the data.
        axis.setRange(base, step * nTicks + base);
        axis.setMajorCount(nTicks);
    }

    /**
     * Map data points into canvas coordinates and scale the point size to match the required mark size.
     *
     * @param series list of point groups
     * @param xAxis  horizontal axis
     * @param yAxis  vertical axis
     */
    private void mapSeriesToPixels(List series, HorizontalAxis xAxis, VerticalAxis yAxis) {
        float xMin = xAxis.rangeMin;
        float yMin = yAxis.rangeMin;
        float xScale = xAxis.scale;
        float yScale = yAxis.scale;

        for (int g = 0; g < series.size(); ++g) {
            List points = (List) series.get(g);
            for (int i = 0; i < points.size(); ++i) {
                DataPoint pt = (DataPoint) points.get(i);
                // With autoScale the x values are data units mapped through the axis range;
                // without it they are taken as chart-width units.
                if (autoScale) {
                    pt.setX(plotLeft + (pt.getX() - xMin) * xScale);
                    pt.setY(plotBottom - (pt.getY() - yMin) * yScale);
                    // Line width is scaled in place on each point, so rendering the same series
                    // again scales it again.
                    pt.setLineWidth(pt.getLineWidth() * (plotWidth / width));  // get a consistent plotting size w/different size charts
                } else {
                    // X data is in chart-width units; scale it to the plot width
                    pt.setX(plotLeft + pt.getX() * plotWidth / width);
                    pt.setY(plotBottom - (pt.getY() - yMin) * yScale);
                }
            }
        }
    }

    private void mapOverlays(List overlays, HorizontalAxis xAxis, VerticalAxis yAxis) {
        Iterator iterator = overlays.iterator();
        while (iterator.hasNext()) {
            Series overlay = (Series) iterator.next();
            overlay.mapToCanvas(plotLeft, plotBottom, xAxis, yAxis);
        }
    }

    /**
     * Find the min/max bounds of the data on both the vertical and horizontal axis so those axes can be set up.
     *
     * @param dataset list of point groups
     * @param xAxis   horizontal axis
     * @param yAxis   vertical axis
     */
    private void updateAxisBounds(List dataset, HorizontalAxis xAxis, VerticalAxis yAxis) {
        boolean autoRangeX;
        boolean autoRangeY;
        // The sentinels start inverted so the first point always replaces them; an empty dataset
        // leaves the bounds at the sentinels.
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;

        // Determine min/max data values
        //
        for (int g = 0; g < dataset.size(); ++g) {
            List points = (List) dataset.get(g);
            for (int i = 0; i < points.size(); ++i) {
                DataPoint pt = (DataPoint) points.get(i);
                if (pt.getX() < xMin) {
                    xMin = pt.getX();
                }
                if (pt.getX() > xMax) {
                    xMax = pt.getX();
                }
                if (pt.getY() < yMin) {
                    yMin = pt.getY();
                }
                if (pt.getY() > yMax) {
                    yMax = pt.getY();
                }
            }
        }

        xAxis.dataMin = xMin;
        xAxis.dataMax = xMax;
        yAxis.dataMin = yMin;
        yAxis.dataMax = yMax;

        // Check X axis limits
        //
        if (xAxis.rangeMin < Float.MAX_VALUE) {
            autoRangeX = false;       // use fixed values
        } else {
            xAxis.rangeMin = xMin;  // determine range
            autoRangeX = true;
        }
        // A fixed maximum alone also turns off automatic ranging, even when the minimum was filled
        // in from the data just above.
        if (xAxis.rangeMax > -Float.MAX_VALUE) {
            autoRangeX = false;      // use fixed values
        } else {
            xAxis.rangeMax = xMax;    // determine range
        }
        if (autoRangeX) {
            computeAxisRange(xAxis);
        }

        // Check Y axis limits
        //
        if (yAxis.rangeMin < Float.MAX_VALUE) {
            autoRangeY = false;
        } else {
            yAxis.rangeMin = yMin;
            autoRangeY = true;
        }
        if (yAxis.rangeMax > -Float.MAX_VALUE) {
            autoRangeY = false;
        } else {
            yAxis.rangeMax = yMax;
        }
        if (autoRangeY) {
            computeAxisRange(yAxis);
        }
    }

    public void setLeftMajorCount(int count) {
        leftAxis.setMajorCount(count);
        leftAxis.majorTicks.visible = true;
    }

    public void setLeftRange(float min, float max) {
        // needsClip is set when the new range is narrower than the fixed bounds; with the default
        // sentinels it is set for any finite range.
        if (min > fixedMin) {
            needsClip = true;
        }
        if (max < fixedMax) {
            needsClip = true;
        }
        leftAxis.setRange(min, max);
    }

    public void setInvertX(boolean invertX) {
        this.invertX = invertX;
    }

    public void setInvertY(boolean invertY) {
        this.invertY = invertY;
    }

    public void setLeftLabel(String text) {
        leftLabel = text;
        leftAxis.setLabel(text, subtitleFont, labelFont, 0);
    }

    public void setRightLabel(String text) {
        if (rightAxis == null) {
            // The right axis is created lazily here; setRightMinorTicks does nothing until a label
            // or a right series has been set.
            rightAxis = new VerticalAxis();
        }
        rightAxis.setLabel(text, subtitleFont, labelFont, 0);
        rightAxis.secondary = true;
    }

    public void setLeftMajorTicks(Tick.TickType type, int color) {
        leftAxis.setMajorTicks(type, color, "[1 1] 0");
        leftAxis.majorTicks.visible = true;
    }

    public void setLeftMinorTicks(Tick.TickType type, int color, int minorCount) {
        leftAxis.setMinorTicks(type, color, "[] 0");
        leftAxis.setMinorCount(minorCount);
        leftAxis.minorTicks.visible = true;
    }

    public void setRightMinorTicks(Tick.TickType type, int color, int minorCount) {
        if (rightAxis != null) {
            rightAxis.setMinorTicks(type, color, "[] 0");
            rightAxis.setMinorCount(minorCount);
            rightAxis.minorTicks.visible = true;
        }
    }

    public void setBottomSeries(List series) {
        bottomSeries = series;
    }

    public void setRightSeries(List series) {
        if (rightAxis == null) {
            // A right series is drawn against the right axis, so an unlabelled one gets it here.
            setRightLabel("");
        }
        rightSeries = series;
    }

    public void setShowBackLabels(boolean flag) {
        showBackLabels = flag;
    }

    public void setFrameVisible(boolean doDraw) {
        drawFrame = doDraw;
    }

    public ChartPanel placeAt(float x, float y) {
        left = x;
        bottom = y;
        return this;
    }

    public void setBottomOverlays(List overlays) {
        bottomOverlays = overlays;
    }

    public void setRightOverlays(List overlays) {
        rightOverlays = overlays;
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
    }

    public void setSubtitle(String text) {
        subtitleText = text;
    }

    public void setTitle(String text) {
        titleText = text;
    }

    public void setBottomMajorCount(int count) {
        bottomAxis.setMajorCount(count);
        bottomAxis.majorTicks.visible = true;
    }

    /**
     * Set the range of the plot's horizontal axis
     *
     * @param min Minimum value
     * @param max Maximum value
     */
    public void setBottomRange(float min, float max) {
        if (min > dataMax) {
            needsClip = true;
        }
        if (max < dataMin) {
            needsClip = true;
        }
        // dataMax and dataMin are stored swapped, so the next call compares against the previous
        // max and min in reverse.
        dataMax = min;
        dataMin = max;
        bottomAxis.setRange(min, max);
    }

    public void setBottomLabel(String text) {
        bottomLabel = text;
        bottomAxis.setLabel(text, subtitleFont, labelFont, 0);
    }

    public void setBottomMajorTicks(Tick.TickType type, int color) {
        bottomAxis.setMajorTicks(type, color, "[1 1] 0");
        bottomAxis.majorTicks.visible = true;
    }

    public void setBottomMinorTicks(Tick.TickType type, int color, int minorCount) {
        bottomAxis.setMinorTicks(type, color, "[] 0");
        bottomAxis.setMinorCount(minorCount);
        bottomAxis.minorTicks.visible = true;
    }
}
