/*
 * Renders a measurement report into a pdfjet PDF. It resolves fonts, draws a cover block, an
 * optional watermark image and a right-aligned "Prepared for" line, then stacks one chart per
 * trace down a single page. For each trace, drawTrace picks ls, rl, im3 or dtp by data format to
 * draw a four-row parameter table upward from the slot bottom, may add a marker table above it,
 * and sizes the chart to the space left. Chart data comes from buildPoints for the trace and each
 * parent, and overlays come from addMarkers. The measurement field must be set by the public entry
 * method before any drawing, and all steps share the same mutable Font objects.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnetro.smartaligner.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import aligner.site.AnritsuModel;
import aligner.site.LimitLine;
import aligner.site.Marker;
import aligner.site.MeasurePoint;
import aligner.site.Trace;
import app.report.AppUtils.AxisType;
import app.report.AppUtils.MeasurementType;
import com.orhanobut.logger.Logger;
import com.pdfjet.Page;
import app.pdf.ChartPanel;
import app.pdf.DataPoint;
import com.pdfjet.Font;
import com.pdfjet.OptionalContentGroup;
import com.pdfjet.Letter;
import app.pdf.PdfDocument;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import app.pdf.Series;
import com.pdfjet.CoreFont;
import app.pdf.Tick;
import com.pdfjet.Align;
import com.pdfjet.Cell;
import app.pdf.TableGrid;
import com.pdfjet.TextLine;

public class ReportGenerator {
    /**
     * Android context used for string and raw resources, assets, and the report settings read
     * through AppUtils.
     */
    private Context context;
    /**
     * Subtitle text passed to the cover block.
     */
    private String reportSubtitle;
    /**
     * Target PDF; every Font and Image is created against it, and the single Page built in
     * buildPages belongs to it.
     */
    private PdfDocument document;
    /**
     * Measurement being rendered. It is assigned on each call of the public entry method and read
     * by every table, axis and marker step, so none of them may run before it is set.
     */
    private AnritsuModel measurement;
    /**
     * Passed unchanged to the page footer drawer.
     */
    private int reportMode;

    /**
     * Padding applied on all four sides of each table cell made by createTextCell.
     */
    private final float cellPadding = 0.5f;
    /**
     * Each value cell gets the column width minus the label width of its own pair, so a label and
     * its value together always fill one column.
     */
    private final float labelWidth = 40.0f;
    /**
     * Subtracted from the column width for the first value cell in rl, im3 and dtp. It equals
     * labelWidth, so that first pair still fills exactly one column.
     */
    private final float firstColumnWidth = 40.0f;
    /**
     * Label width of the middle column pair in rl, im3 and dtp, wide enough for labels such as
     * "Calibration Due Date:".
     */
    private final float wideLabelWidth = 70.0f;
    /**
     * Label width of the third column pair in ls.
     */
    private final float mediumLabelWidth = 45.0f;
    /**
     * narrowLabelWidth and spacerWidth are both 10. Rows that mix them between label and value
     * still add up to one column.
     */
    private final float narrowLabelWidth = 10.0f;
    private final float spacerWidth = 10.0f;
    /**
     * Y position of the "Prepared for" text line.
     */
    private final float preparedForBottom = 110.0f;
    /**
     * Top-left corner of the first chart slot. In pdfjet y grows down the page, so each later slot
     * sits below the previous one.
     */
    private final float chartX = 60.0f;
    private final float chartY = 120.0f;
    /**
     * Slot width, and the full slot height used for each trace unless exactly two traces share the
     * page.
     */
    private final float chartWidth = 530.0f;
    private final float chartHeight = 580.0f;
    /**
     * Right margin of the parameter tables. Together with the 90-point left edge it sets the width
     * that is split into three columns.
     */
    private final float tableRightMargin = 60.0f;
    private final float tableWideMargin = 70.0f;

    public final int colorGreen = Color.argb(0,0,128,0);
    public final int colorBlue = Color.argb(0,0,0,255);
    public final int colorMaroon = Color.argb(0,128,0,0);
    public final int colorBlueAlt = Color.argb(0,0,0,255);
    public final int colorPurple = Color.argb(0,128,0,255);
    public final int colorMaroonAlt = Color.argb(0,128,0,0);
    public final int colorTeal = Color.argb(0,0,128,128);
    public final int colorSteelBlue = Color.argb(0,0,100,150);
    public final int colorMagenta = Color.argb(0,185,0,185);
    /**
     * Line and fill color of the secondary-marker overlays in addMarkers.
     */
    public final int colorSalmon = Color.argb(128,255,100,100);
    /**
     * Marker colors, indexed by (marker number - 1) / 2. Markers 1 and 2 share the first color, 3
     * and 4 the second, and so on.
     */
    int[] markerColors = new int[] { colorBlueAlt, colorPurple, colorMaroonAlt, colorTeal, colorSteelBlue, colorMagenta  };
    /**
     * One color per generation of the trace chain: the trace itself, its parent and its
     * grandparent. Deeper ancestors reuse the last entry.
     */
    int[] traceColors = new int[] { colorGreen, colorBlue, colorMaroon  };
    /**
     * Color of limit-line overlays; only the first entry is read.
     */
    int[] accentColors = new int[] { Color.RED };

    /**
     * Decimal places used by roundTo for the bottom-axis range. It holds 0 unless set, which
     * rounds the axis ends to whole units.
     */
    int decimals;
    int yAxisDecimals;

    /**
     * Stores the collaborators only; the measurement arrives later through the public entry
     * method.
     */
    public ReportGenerator(Context context, String subtitle, PdfDocument document,  int reportMode) {
        this.context = context;
        this.reportSubtitle = subtitle;
        this.document = document;
        this.reportMode = reportMode;
    }

    /**
     * Scales value by 10^decimals, adds offset, rounds to a long and scales back, so the offset
     * biases the rounding. With decimals 0, 1234.56 with offset -0.5 gives round(1234.06) = 1234,
     * and 1234.2 with offset 0.4 gives round(1234.6) = 1235. Starts therefore move down and stops
     * move up to whole units. An exact 1234 stays 1234 with either offset, because
     * Math.round(1233.5) is 1234.
     */
    private Double roundTo(double value, int decimals, double offset) {
        long rounded = Math.round(value * Math.pow(10.0, decimals) + offset);
        return Math.pow(10.0, -decimals) * rounded;
    }

    /**
     * Fills in any null font, then draws the pages. Fonts supplied by the caller are kept as they
     * are. Null ones are first loaded from the language-specific asset font, and if that is
     * missing or fails, from core Helvetica Bold. Any exception from page building is swallowed.
     */
    public void addAnritsu(AnritsuModel measurement, int pageIndex, Font fTitle, Font fSubTitle, Font fContent, Font fBig) {
        this.measurement = measurement;
        String fontName = null;
        boolean embedFonts = true;

        // A null font name means the language has no bundled font, so the core-font step below
        // supplies all four fonts.
        String wantedLanguage = AppUtils.getLanguageTag(context);
        fontName = ReportDrawer.fontForLanguage(wantedLanguage);
        if (fontName != null) {
            try {
                // Each font reads from its own newly opened asset stream. If one creation throws,
                // the remaining assignments in this block are skipped and those fonts stay null
                // for the fallback below.
                if (fTitle==null) fTitle = new Font(this.document, context.getAssets().open(fontName), embedFonts);
                if (fSubTitle==null) fSubTitle = new Font(this.document, context.getAssets().open(fontName), embedFonts);
                if (fContent==null) fContent = new Font(this.document, context.getAssets().open(fontName), embedFonts);
                if (fBig==null) fBig = new Font(this.document, context.getAssets().open(fontName), embedFonts);
            } catch (Exception exc) {
                Logger.e("addAnritsu() Font:'%s' error:%s", fontName, exc.getMessage());
            }
        }

        try {
            // Reassigned only so the error log names the core font if this block fails.
            fontName = "CoreFont.HELVETICA_BOLD";
            // This block runs even after the asset step, but it only touches fonts that are still
            // null.
            if (fTitle==null) fTitle = new Font(this.document,  CoreFont.HELVETICA_BOLD);
            if (fSubTitle==null) fSubTitle = new Font(this.document,  CoreFont.HELVETICA_BOLD);
            if (fContent==null) fContent = new Font(this.document,  CoreFont.HELVETICA_BOLD);
            if (fBig==null) fBig = new Font(this.document,  CoreFont.HELVETICA_BOLD);
        } catch (Exception exc) {
            Logger.e("addAnritsu() Font:'%s' error:%s", fontName, exc.getMessage());
        }

        try {
            // Exceptions from page building are discarded here as well as inside buildPages
            // itself.
            buildPages(document, pageIndex, fTitle, fSubTitle, fContent, fBig);
        } catch (Exception exc) {
        }
    }

    private void buildPages(PdfDocument document, int pageIndex, Font fTitle, Font fSubTitle, Font fContent, Font fBig) {
        try {
            // Vertical gap between stacked trace slots.
            float ySpaces=10.0f;
            String outHeader = "";
            Page canvas=null;

            PreferenceManager.getDefaultSharedPreferences(context);

            // First page Header
            canvas = new Page(document, Letter.PORTRAIT);
            // Sizes are set before drawCover because it receives the title and subtitle fonts.
            fTitle.setSize(20.0f);
            fSubTitle.setSize(14.0f);
            fContent.setSize(7.0f);
            outHeader = context.getResources().getString(R.string.report_anritsu);
            ReportDrawer.drawCover(context, canvas, document, 50.0f, 10.0f,600.0f, 782.0f, fTitle, fSubTitle, outHeader, reportSubtitle, false);

            // Sizes are set again after drawCover, so the next steps start from the same values
            // whatever drawCover leaves on the shared fonts.
            fTitle.setSize(20.0f);
            fSubTitle.setSize(14.0f);
            fContent.setSize(7.0f);

            // drawPreparedFor sets fContent to 10 points. The trace-count branch below sets it
            // again before any table is drawn.
            drawPreparedFor(canvas, fContent);
            // The watermark is drawn at (50, 120) before the charts, so the charts paint over it.
            if (AppUtils.isAnritsuWatermarkEnabled(context)) {
                this.drawLogo(canvas, document, 50.0f, 120.0f);
            }

            // Per-slot height. With two traces each slot is 285: the first spans 120 to 405, and
            // the second starts at 415 after the 10-point gap and ends at 700. That is the same
            // bottom a single 580-high slot reaches from 120.
            float hgtFL=chartHeight;
            int nofTraces = this.measurement.getTraceCount();
            // Exactly two traces also shrink the fonts to fit the half-height slots. Any other
            // count uses the full sizes and 580-point slots.
            if (nofTraces==2) {
                fTitle.setSize(16.0f);
                fSubTitle.setSize(9.0f);
                fContent.setSize(6.0f);
                hgtFL = 285.0f;
            } else {
                fTitle.setSize(20.0f);
                fSubTitle.setSize(14.0f);
                fContent.setSize(7.0f);
            }

            float posY=chartY;
            // Walks the trace list backwards, so the last trace takes the top slot. Every call
            // receives the same page index.
            for (int i=nofTraces-1; i>=0; i--) {
                Trace t = (Trace) measurement.getTraces().get(i);
                drawTrace(canvas, pageIndex, fTitle, fSubTitle, fContent, t, chartX, posY, chartWidth, hgtFL);
                // The next slot starts below this one plus the gap.
                posY += ySpaces + hgtFL;
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Draws the watermark PNG stretched to the page width minus posX on both sides, with its
     * top-left corner at (posX, posY). Any failure is swallowed and nothing is drawn.
     */
    private void drawLogo(Page canvas, PdfDocument pdf, float posX, float posY){
        try {
            int resImg = R.raw.logo_anritsu_50deg;
            InputStream imageInputStream = context.getResources().openRawResource(resImg);

            Image logo = new Image(pdf, imageInputStream, ImageType.PNG);
            float w = logo.getWidth();

            // On a 612-point Letter portrait page with posX 50 this is 512 points, so a
            // 256-point-wide image is scaled by 2.0.
            float xroom = canvas.getWidth() - 2 * posX;
            float xscale = xroom / w;  //scale by PW/w
            logo.setPosition(posX, posY);
            logo.scaleBy(xscale);

            // The layer is built and hidden, but it is never attached to the canvas. The logo is
            // drawn directly by drawOn below.
            OptionalContentGroup layer = new OptionalContentGroup("BGImage");
            layer.add(logo);
            layer.setVisible(false);
            logo.drawOn(canvas);
        } catch (Exception exc) {
        }
    }

    /**
     * Right-aligns "Prepared for: <name>" so the text ends 50 points from the page's right edge.
     * Nothing is drawn when the stored name is null or empty.
     */
    public void drawPreparedFor(Page canvas, Font font){
        try {
            TextLine t = new TextLine(font);
            float iRight = 50.0f;
            float iBottom = preparedForBottom;
            float pl=0, pr=0;
            String reportPreparedFor = AppUtils.getAnritsuPreparedFor(context);

            // The size is set before stringWidth() so the measured width matches the text as rendered.
            // This also changes the size of the caller's shared font.
            font.setSize(10.0f);
            if (AppUtils.isNullOrEmpty(reportPreparedFor) ==false) {
                String s = String.format("%s: %s", "Prepared for", reportPreparedFor);
                t.setText(s);
                pr = font.stringWidth(s);
                // Example: a 200-point-wide string on a 612-point page starts at x = 612 - 50 -
                // 200 = 362.
                pl = canvas.getWidth() - iRight - pr;
                t.setPosition(pl, iBottom);
                t.drawOn(canvas);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Draws a one-row, two-column grid of signature prompts near the page bottom. Each prompt
     * appears only when its setting is on; otherwise its cell holds an empty string, so the grid
     * keeps both columns.
     */
    private void drawSignatureBlock(Page canvas, Font font) {
        try{
            float tableLeft=90.0f;

            Cell cell = null;
            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row;

            //Row 1
            row = new ArrayList<>();
            cell = new Cell(font);
            cell.setTextAlignment(Align.CENTER);
            String preparedBy="";
            if (AppUtils.isAnritsuPreparedByEnabled(context)) {
                preparedBy = "Prepared by: _________________________________________";
                cell.setText(preparedBy);
            } else {
                cell.setText("");
            }
            row.add(cell);

            cell = new Cell(font);
            cell.setTextAlignment(Align.CENTER);
            String approvedBy="";
            if (AppUtils.isAnritsuApprovedByEnabled(context)) {
                approvedBy = "Approved by: _________________________________________";
                cell.setText(approvedBy);
            } else {
                cell.setText("");
            }
            row.add(cell);
            rows.add(row);

            //Table properties
            frm.setData(rows);
            // Rounding 265 and converting it back to float gives both columns 265 points.
            Float columnWidth = Math.round(265.0f) * 1.0f;
            frm.setColumnWidth(0, columnWidth);
            frm.setColumnWidth(1, columnWidth);
            // White borders keep the grid lines from showing on the page.
            frm.setCellBordersColor(Color.WHITE);
            frm.setPadding(0.0f);
            // The top-left corner is at x 90, 60 points above the page's bottom edge.
            frm.setPosition(tableLeft, canvas.getHeight() - 60.0f);
            frm.drawOn(canvas);
        } catch (Exception exc) {}
    }


    /**
     * Base for every table cell in this class: the given font and 0.5-point padding on all four
     * sides.
     */
    private Cell createTextCell(Font font) {
        Cell cell = new Cell(font);
        cell.setPadding(cellPadding);
        cell.setTopPadding(cellPadding);
        cell.setBottomPadding(cellPadding);
        return cell;
    }

    /**
     * Right-aligned label cell. A width of 0 keeps the cell's default width. The Float is unboxed
     * in the comparison, so a null width would throw; all callers pass the float fields.
     */
    private Cell createLabelCell(Font font, Float width, String text) {
        Cell cell = createTextCell(font);
        // The label alignment differs from the value cells, which use Align.LEFT.
        cell.setTextAlignment(Align.RIGHT);
        if (width != 0.0f) cell.setWidth(width);
        cell.setText(text);
        return cell;
    }

    /**
     * Left-aligned value cell; width handling matches createLabelCell.
     */
    private Cell createValueCell(Font font, Float width, String text) {
        Cell cell = createTextCell(font);
        cell.setTextAlignment(Align.LEFT);
        if (width != 0.0f) cell.setWidth(width);
        cell.setText(text);
        return cell;
    }


    /**
     * Draws the default four-row parameter table with its bottom edge at the given y. It returns
     * the y 10 points above the table's top for the next element. Each row has three label/value
     * pairs. If anything throws, the table is not drawn and bottom is returned unchanged.
     */
    public Float ls(Page canvas, Font font, float bottom, Trace element) {
        try {
            Cell cell;
            float maxWidth = canvas.getWidth();
            float tableLeft = 90.0f;
            float w = maxWidth - tableLeft - tableRightMargin;
            // Example: a 612-point page gives w = 612 - 90 - 60 = 462 and columns of 154 points.
            // Label and value split them 40/114, 40/114 and 45/109.
            int colWidth = Math.round(w / 3);

            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row;

            //Row 1
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Resolution:");
                row.add(cell);
                // Locale.US keeps the point count in ASCII digits whatever the device locale.
                String s = String.format(Locale.US, "%d", element.getPointCount());
                cell = createValueCell(font,colWidth-labelWidth, s);
                row.add(cell);

                cell = createLabelCell(font, labelWidth, "Cal:");
                row.add(cell);
                // Shows OFF unless the measurement reports itself calibrated; then its status text
                // is shown.
                String cal = "OFF";
                if (this.measurement.isCalibrated())
                    cal = this.measurement.getCalibrationStatus();
                cell = createValueCell(font, colWidth-labelWidth, cal);
                row.add(cell);

                // This pair shows the measurement's precision value formatted with %s.
                cell = createLabelCell(font, mediumLabelWidth, "RF Immuity:");
                row.add(cell);
                String freq5 = String.format("%s", this.measurement.getPrecision());
                cell = createValueCell(font, colWidth-mediumLabelWidth, freq5);
                row.add(cell);
                rows.add(row);
            }

            //Row 2
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Std:");
                row.add(cell);
                String standard = this.measurement.getStandard();
                // A null or empty standard is shown as None.
                String standardStr = AppUtils.isNullOrEmpty(standard) ? "None" : standard;
                cell = createValueCell(font, colWidth-labelWidth, standardStr);
                row.add(cell);
                String smoothFactorStr1 = "Smoothing:";
                String smoothFactorStr2 = "OFF";
                // The channel takes precedence over smoothing. A nonzero channel shows the channel
                // number followed by the trace title, e.g. channel 2 with title A gives "2A";
                // channel 0 leaves OFF. Only when the channel is null is the smoothing factor
                // used, and 0 keeps OFF. When both are null, the label and value are blank.
                if(element.getChannel() != null) {
                    int chNumber = element.getChannel();
                    if (chNumber != 0) {
                        String chName = element.getTitle();
                        smoothFactorStr2 = String.format("%d%s", chNumber, chName);
                    }
                }
                else if (this.measurement.getSmoothingFactor() != null){
                    int smoothingFactor = this.measurement.getSmoothingFactor();
                    if (smoothingFactor != 0) {
                        smoothFactorStr2 = String.format("%d", smoothingFactor);
                    }
                } else {
                    smoothFactorStr1 = "";
                    smoothFactorStr2 = "";
                }
                cell = createLabelCell(font, labelWidth, smoothFactorStr1);
                row.add(cell);
                cell = createValueCell(font, colWidth-labelWidth, smoothFactorStr2);
                row.add(cell);

                // Distance-domain traces show the sweep's frequency span. Other domains get an
                // empty pair so the row still has six cells.
                if (element.getDomain() == AxisType.Dist) {
                    cell = createLabelCell(font, mediumLabelWidth, "Freq Start/Stop:");
                    row.add(cell);
                    // With Locale.getDefault the decimal separator follows the device locale,
                    // unlike the Locale.US formatting used for most numbers in this class.
                    String freqRange = String.format(Locale.getDefault(), "%.1fMHz/%.1fMHz", this.measurement.getStartFrequency(), this.measurement.getStopFrequency());
                    cell = createValueCell(font, colWidth - mediumLabelWidth, freqRange);
                    row.add(cell);
                } else {
                    cell = createLabelCell(font, mediumLabelWidth, "");
                    row.add(cell);
                    String freqRange = "";
                    cell = createValueCell(font, colWidth-mediumLabelWidth, freqRange);
                    row.add(cell);
                }
                rows.add(row);
            }

            //Row 3
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Date:");
                row.add(cell);
                // Date and time are separate cells here, while rl, im3 and dtp join them into one
                // cell.
                String date = String.format("%s", this.measurement.getDate());
                cell = createValueCell(font, colWidth - labelWidth, date);
                row.add(cell);

                cell = createLabelCell(font, labelWidth, "Time:");
                row.add(cell);
                String time = String.format("%s", this.measurement.getTime());
                cell = createValueCell(font, colWidth - labelWidth, time);
                row.add(cell);

                String traceName = element.getMeasurement();
                String ins = "";
                String insValue = "";
                // Measurement names CL, ScalarTransmission and TwoPortCL (any case) show an
                // average cable loss built from the trace's peak level and note. Otherwise,
                // distance-domain traces show insertion loss with three decimals and its unit. Any
                // other trace leaves the pair blank.
                if (!AppUtils.isNullOrEmpty(traceName) &&
                        (traceName.equalsIgnoreCase("CL") || traceName.equalsIgnoreCase("ScalarTransmission") || traceName.equalsIgnoreCase("TwoPortCL")))
                {
                    //average
                    ins = "Avg. Cable Loss:";
                    insValue = String.format("%.2f %s", element.getPeakLevel(), element.getNote());
                } else if (element.getDomain() == AxisType.Dist){
                    ins = "Ins. Loss:";
                    insValue =String.format("%.3f %s", this.measurement.getCableLoss(), this.measurement.getCableLossUnit());
                }
                cell = createLabelCell(font, mediumLabelWidth, ins);
                row.add(cell);
                cell = createValueCell(font, colWidth-mediumLabelWidth, insValue);
                row.add(cell);
                rows.add(row);
            }

            //Row 4
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Model:");
                row.add(cell);
                // %s prints a null model or serial as the text "null" instead of throwing.
                String model = String.format("%s", this.measurement.getModel());
                cell = createValueCell(font, colWidth-labelWidth, model);
                row.add(cell);
                cell = createLabelCell(font, labelWidth, "Serial:");
                row.add(cell);
                String serial = String.format("%s",this.measurement.getSerialNumber());
                cell = createValueCell(font, colWidth-labelWidth, serial);
                row.add(cell);
                String velocity = "";
                String avgCableLoss = "";
                // Propagation velocity appears only for distance-domain traces; for others both
                // cells stay empty.
                if (element.getDomain() == AxisType.Dist) {
                    velocity = String.format("%.3f", this.measurement.getPropagationVelocity());
                    avgCableLoss = "Prop. Vel:";
                }
                cell = createLabelCell(font, mediumLabelWidth, avgCableLoss);
                row.add(cell);
                cell = createValueCell(font, colWidth-mediumLabelWidth, velocity);
                row.add(cell);
                rows.add(row);
            }

            //Table properties
            frm.setData(rows);
            frm.setCellBordersColor(Color.WHITE);
            frm.setPadding(0.0f);
            // Setting the top at bottom minus the table height puts the table's lower edge on
            // bottom. The extra 10 points below leave a gap above the table for whatever is
            // stacked next.
            float pb =  bottom - frm.getHeight();
            frm.setPosition(tableLeft, pb);
            frm.drawOn(canvas);
            pb -= 10;

            return pb;
        } catch (Exception exc) {
            return bottom;
        }
    }


    /**
     * Builds the four-row table that drawTrace uses for PimVsTime, PimValue and the two
     * noise-floor views. The table is bottom-aligned at bottom. Returns the y 10 points above it,
     * or bottom unchanged on any exception.
     */
    public Float rl(Page canvas, Font font, float bottom, Trace element) {
        try {
            Cell cell;
            float maxWidth = canvas.getWidth();
            float tableLeft = 90.0f;
            float w = maxWidth - tableLeft - tableRightMargin;
            int colWidth = Math.round(w / 3);

            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row;

            //Row 1
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "PIM:");
                row.add(cell);
                String pim = "";
                // With PIM enabled, the last measured point supplies one reading and the output
                // power supplies the other, combined through AppUtils.add or AppUtils.subtract.
                // When disabled, only the trace maximum is shown, in the dBm position.
                if (this.measurement.isPimEnabled() == true) {
                    double dutPowerDbm;
                    double dutGainDrop;
                    // An empty point list makes this index -1 and throws, which skips the whole
                    // table.
                    MeasurePoint mp = (MeasurePoint) element.getPoints().get(element.getPoints().size() - 1);

                    // If the trace's label text is dBc, the point value is taken as the dBc
                    // figure; otherwise it is taken as the dBm figure. drawTrace uses the same
                    // getXLabel text in the y-axis label.
                    if (element.getXLabel().equalsIgnoreCase("dBc")) {
                        dutGainDrop = mp.getValue(element.getDataFormat());
                        dutPowerDbm = AppUtils.add(dutGainDrop, this.measurement.getOutputPwr());
                    } else {
                        dutPowerDbm = mp.getValue(element.getDataFormat());
                        dutGainDrop = AppUtils.subtract(dutPowerDbm, this.measurement.getOutputPwr());
                    }
                    pim = String.format(Locale.US, "%.1f dBc / %.1f dBm", dutGainDrop, dutPowerDbm);
                } else {
                    double maxAmp = element.computeMaximum();
                    pim = String.format(Locale.US, "--- dBc / %.1f dBm", maxAmp);
                }
                // The value width uses firstColumnWidth, which equals labelWidth, so the pair
                // fills one column.
                cell = createValueCell(font, colWidth-firstColumnWidth, pim);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "3rd Order IM (-) Frequency:");
                row.add(cell);
                String freqStr = String.format(Locale.US, "%.1f MHz", this.measurement.getPimFreqIm3());
                cell = createValueCell(font, colWidth - wideLabelWidth, freqStr);
                row.add(cell);

                // The empty third pair keeps the grid at six cells per row.
                cell = createLabelCell(font, narrowLabelWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-narrowLabelWidth, "");
                row.add(cell);
                rows.add(row);
            }

            //Row 2
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "PIM Peak:");
                row.add(cell);
                String pim = "";
                if (this.measurement.isPimEnabled() == true) {
                    double dutPowerDbm;
                    double dutGainDrop;

                    // Same dBc/dBm handling as the first row, but starting from the trace maximum
                    // instead of the last point.
                    if (element.getXLabel().equalsIgnoreCase("dBc")) {
                        dutGainDrop = element.computeMaximum();
                        dutPowerDbm = AppUtils.add(dutGainDrop, this.measurement.getOutputPwr());
                    } else {
                        dutPowerDbm = element.computeMaximum();
                        dutGainDrop = AppUtils.subtract(dutPowerDbm, this.measurement.getOutputPwr());
                    }
                    pim = String.format(Locale.US, "%.1f dBc / %.1f dBm", dutGainDrop, dutPowerDbm);
                } else {
                    double maxAmp = element.computeMaximum();
                    pim = String.format(Locale.US, "--- dBc / %.1f dBm", maxAmp);
                }
                cell = createValueCell(font, colWidth-firstColumnWidth, pim);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Calibration:");
                row.add(cell);
                String calib = "OFF";
                if (this.measurement.isCalibrated())
                    calib = this.measurement.getCalibrationStatus();
                cell = createValueCell(font, colWidth-wideLabelWidth, calib);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-spacerWidth, "");
                row.add(cell);
                rows.add(row);
            }

            //Row 3
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Frequency #1:");
                row.add(cell);
                String freq1 = String.format(Locale.US, "%.1f MHz", this.measurement.getFreqF1Temp());
                cell = createValueCell(font, colWidth-firstColumnWidth, freq1);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Calibration Due Date:");
                row.add(cell);
                String dueDateText = String.format("%s", this.measurement.getUserCalDate());
                cell = createValueCell(font, colWidth-wideLabelWidth, dueDateText);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                // The third column carries the instrument header built by getHeaderText.
                String seqStr =getHeaderText();
                cell = createValueCell(font, colWidth-spacerWidth, seqStr);
                row.add(cell);

                rows.add(row);
            }

            //Row 4
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Frequency #2:");
                row.add(cell);
                String freq11 = String.format(Locale.US, "%.1f MHz", this.measurement.getFreqF2Temp());
                cell = createValueCell(font, colWidth-firstColumnWidth, freq11);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Output Power:");
                row.add(cell);
                String outputTemp = "OFF";
                // Output power shows OFF unless PIM is enabled; im3 and dtp always show it.
                if (this.measurement.isPimEnabled() == true) {
                    double powerDbm = this.measurement.getOutputPwr();
                    double powerWatt = AppUtils.dbmToWatts(powerDbm);
                    outputTemp = String.format(Locale.US, "%.1f dBm / %.1f W", this.measurement.getOutputPwr(), powerWatt);
                }

                cell = createValueCell(font, colWidth-wideLabelWidth, outputTemp);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                // Date and time are joined with a single space.
                String date = String.format("%s %s", this.measurement.getDate(), this.measurement.getTime());
                cell = createValueCell(font, colWidth-spacerWidth, date);
                row.add(cell);

                rows.add(row);
            }

            //Table properties
            frm.setData(rows);
            frm.setCellBordersColor(Color.WHITE);
            frm.setPadding(0.0f);
            float pb =  bottom - frm.getHeight();
            frm.setPosition(tableLeft, pb);
            frm.drawOn(canvas);
            pb -= 10;

            return pb;
        } catch (Exception exc) {
            return bottom;
        }
    }

    /**
     * Four-row table for PimSwept traces, laid out on the same column grid as rl. It shows the
     * fixed tone frequencies, the two sweep ranges, the PIM peak, IMD order, calibration and the
     * instrument header. Returns the y 10 points above the table, or bottom unchanged on any
     * exception.
     */
    public Float im3(Page canvas, Font font, float bottom, Trace element) {
        try {
            Cell cell;
            float maxWidth = canvas.getWidth();
            float tableLeft = 90.0f;
            float w = maxWidth - tableLeft - tableRightMargin;
            int colWidth = Math.round(w / 3);

            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row;

            //Row 1
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Fixed F1:");
                row.add(cell);
                String f1V = String.format(Locale.US, "%.1f MHz", this.measurement.getSweepFreqF1());
                cell = createValueCell(font, colWidth-firstColumnWidth, f1V);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "PIM:");
                row.add(cell);
                String pim = "";
                // PIM peak is handled as in the second row of rl: trace maximum, with dBc or dBm
                // chosen by the label text.
                if (this.measurement.isPimEnabled() == true) {
                    double dutPowerDbm;
                    double dutGainDrop;

                    if (element.getXLabel().equalsIgnoreCase("dBc")) {
                        dutGainDrop = element.computeMaximum();
                        dutPowerDbm = AppUtils.add(dutGainDrop, this.measurement.getOutputPwr());
                    } else {
                        dutPowerDbm = element.computeMaximum();
                        dutGainDrop = AppUtils.subtract(dutPowerDbm, this.measurement.getOutputPwr());
                    }
                    pim = String.format(Locale.US, "%.1f dBc / %.1f dBm", dutGainDrop, dutPowerDbm);
                } else {
                    double maxAmp = element.computeMaximum();
                    pim = String.format(Locale.US, "--- dBc / %.1f dBm", maxAmp);
                }
                cell = createValueCell(font, colWidth - wideLabelWidth, pim);
                row.add(cell);

                cell = createLabelCell(font, narrowLabelWidth, "");
                row.add(cell);
                double powerDbm = this.measurement.getOutputPwr();
                double powerWatt = AppUtils.dbmToWatts(powerDbm);
                // Label and value share one string here because the third label cell is left
                // empty.
                String outpower = String.format(Locale.US, "Output Power: %.1f dBm / %.1f W", this.measurement.getOutputPwr(), powerWatt);

                cell = createValueCell(font, colWidth - spacerWidth, outpower);
                row.add(cell);
                rows.add(row);
            }

            //Row 2
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "F2 (Range):");
                row.add(cell);
                String freq14 = String.format(Locale.US, "%.1f MHz - %.1f MHz", this.measurement.getSweepFreqStartF2(), this.measurement.getSweepFreqStopF1());
                cell = createValueCell(font, colWidth-firstColumnWidth, freq14);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "IMD Order:");
                row.add(cell);
                // %.0f prints the order without decimals, e.g. 3.0 becomes "3".
                String strImd = String.format(Locale.US, "%.0f", this.measurement.getSweepImdOrder());
                cell = createValueCell(font, colWidth-wideLabelWidth, strImd);
                row.add(cell);

                cell = createLabelCell(font, narrowLabelWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-narrowLabelWidth, "");
                row.add(cell);
                rows.add(row);
            }

            //Row 3
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Fixed F2:");
                row.add(cell);
                String f2V = String.format(Locale.US, "%.1f MHz", this.measurement.getSweepFreqF2());
                cell = createValueCell(font, colWidth-firstColumnWidth, f2V);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Calibration Due Date:");
                row.add(cell);
                String dueDate = String.format("%s", this.measurement.getUserCalDate());
                cell = createValueCell(font, colWidth-wideLabelWidth, dueDate);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                String seqName=getHeaderText();
                cell = createValueCell(font, colWidth-spacerWidth, seqName);
                row.add(cell);

                rows.add(row);
            }

            //Row 4
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "F1 (Range):");
                row.add(cell);
                String strFreq = String.format(Locale.US, "%.1f MHz - %.1f MHz", this.measurement.getSweepFreqStartF1(), this.measurement.getSweepFreqStopF2());
                cell = createValueCell(font, colWidth-firstColumnWidth, strFreq);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Calibration:");
                row.add(cell);
                String strCal="OFF";
                if (this.measurement.isCalibrated()) strCal=this.measurement.getCalibrationStatus();
                cell = createValueCell(font, colWidth-wideLabelWidth, strCal);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                String date = String.format("%s %s", this.measurement.getDate(), this.measurement.getTime());
                cell = createValueCell(font, colWidth-spacerWidth, date);
                row.add(cell);

                rows.add(row);
            }

            //Table properties
            frm.setData(rows);
            frm.setCellBordersColor(Color.WHITE);
            frm.setPadding(0.0f);
            float pb =  bottom - frm.getHeight();
            frm.setPosition(tableLeft, pb);
            frm.drawOn(canvas);
            pb -= 10;

            return pb;
        } catch (Exception exc) {
            return bottom;
        }
    }

    /**
     * Four-row table for PimDtf, PimDtf_V3 and PimDTP traces. Returns the y 10 points above the
     * table, or bottom unchanged on any exception.
     */
    public Float dtp(Page canvas, Font font, float bottom, Trace element) {
        try {
            Cell cell;
            float maxWidth = canvas.getWidth();
            float tableLeft = 90.0f;
            float w = maxWidth - tableLeft - tableRightMargin;
            int colWidth = Math.round(w / 3);

            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row;

            //Row 1
            {
                row = new ArrayList<>();
                // The first pair is blank in rows 1 to 3, keeping six cells per row; only row 4
                // fills it with calibration.
                cell = createLabelCell(font, labelWidth, "");
                row.add(cell);
                String pim = "";
                cell = createValueCell(font, colWidth-firstColumnWidth, pim);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Output Power:");
                row.add(cell);
                double powerDbm = this.measurement.getOutputPwr();
                double powerWatt = AppUtils.dbmToWatts(powerDbm);
                String outputTemp = String.format(Locale.US, "%.1f dBm / %.1f W", this.measurement.getOutputPwr(), powerWatt);

                cell = createValueCell(font, colWidth-wideLabelWidth, outputTemp);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-spacerWidth, "");
                row.add(cell);
                rows.add(row);
            }

            //Row 2
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-firstColumnWidth, "");
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Data Points:");
                row.add(cell);
                // Resolution is printed with no decimals, using the default locale.
                String strData = String.format("%.0f", this.measurement.getDtpResolution());
                cell = createValueCell(font, colWidth-wideLabelWidth, strData);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-spacerWidth, "");
                row.add(cell);
                rows.add(row);
            }

            //Row 3
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "");
                row.add(cell);
                cell = createValueCell(font, colWidth-firstColumnWidth, "");
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Calibration Due Date:");
                row.add(cell);
                String dueDate = String.format("%s", this.measurement.getUserCalDate());
                cell = createValueCell(font, colWidth-wideLabelWidth, dueDate);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                String seqName= getHeaderText();
                cell = createValueCell(font, colWidth-spacerWidth, seqName);
                row.add(cell);

                rows.add(row);
            }

            //Row 4
            {
                row = new ArrayList<>();
                cell = createLabelCell(font, labelWidth, "Calibration:");
                row.add(cell);
                String strCal="OFF";
                if (this.measurement.isCalibrated()) strCal=this.measurement.getCalibrationStatus();
                cell = createValueCell(font, colWidth-firstColumnWidth, strCal);
                row.add(cell);

                cell = createLabelCell(font, wideLabelWidth, "Propagation Velocity:");
                row.add(cell);
                // The stored velocity is divided by 1000 and shown with three decimals, e.g. 850
                // becomes "0.850".
                String strVelocity = String.format(Locale.US, "%.3f", this.measurement.getDtpPropVelocity()/1000.0);
                cell = createValueCell(font, colWidth-wideLabelWidth, strVelocity);
                row.add(cell);

                cell = createLabelCell(font, spacerWidth, "");
                row.add(cell);
                String date = String.format("%s %s", this.measurement.getDate(), this.measurement.getTime());
                cell = createValueCell(font, colWidth-spacerWidth, date);
                row.add(cell);

                rows.add(row);
            }

            //Table properties
            frm.setData(rows);
            frm.setCellBordersColor(Color.WHITE);
            frm.setPadding(0.0f);
            float pb =  bottom - frm.getHeight();
            frm.setPosition(tableLeft, pb);
            frm.drawOn(canvas);
            pb -= 10;

            return pb;
        } catch (Exception exc) {
            return bottom;
        }
    }

    /**
     * Builds the model text up to the first '/', then the frequency option if any, then the
     * serial. Model "ABC/2" with option "X" and serial "7" gives "ABC - X SN:7"; without an option
     * it gives "ABC SN:7". A null model throws, which makes the calling table skip its drawing.
     */
    private String getHeaderText() {
        String eqpt = this.measurement.getModel();
        int chracter = eqpt.indexOf('/');
        if (chracter != -1) {
            eqpt = eqpt.substring(0, chracter);
        }
        String freqOption = this.measurement.getFreqOption();
        String header;
        if (AppUtils.isNullOrEmpty(freqOption)) {
            header = String.format("%s SN:%s", eqpt, this.measurement.getSerialNumber());
        } else {
            header = String.format("%s - %s SN:%s", eqpt, freqOption, this.measurement.getSerialNumber());
        }
        return header;
    }

    /**
     * Draws one trace slot: the parameter table at the slot bottom, an optional marker table above
     * it, the chart in the remaining height, then the signature block and footer. Any exception
     * stops the rest of the slot silently. A table method that fails returns the slot bottom,
     * leaving the chart the full slot height.
     */
    private void drawTrace(Page canvas,
                   int pageNumber,
                   Font font,
                   Font ffont, Font labelFont,
                   Trace element,
                   float x, float y,
                   float w,  float h){

        List<List<DataPoint>> seriesInitList = new ArrayList<>();
        try {
            Float boundsY = 0.0f;
            float traceHeight = h;

            // The data format picks the table. PimSwept goes to im3; the three distance PIM
            // formats go to dtp; PIM value, PIM vs time and the noise-floor views go to rl;
            // everything else goes to ls. Each receives the slot bottom y + h.
            switch (element.getDataFormat()) {
                case PimSwept:
                    boundsY = im3(canvas, labelFont, y + traceHeight, element);
                    break;

                case PimDtf:
                case PimDtf_V3:
                case PimDTP:
                    boundsY = dtp(canvas, labelFont, y + traceHeight, element);
                    break;

                case PimVsTime:
                case PimValue:
                case NoiseFloorTimeView:
                case NoiseFloorSpectrumView:
                    boundsY = rl(canvas, labelFont, y + traceHeight, element);
                    break;

                default:
                    boundsY = ls(canvas, labelFont, y + traceHeight, element);
                    break;
            }

            // auto scale limits markers location
            if (element.isAutoScale() && element.hasActiveMarkers())
                boundsY = drawMarkerTable(canvas, labelFont, boundsY, element);

            // boundsY may have been lowered again by the marker table. That table is drawn above
            // the parameter table only for auto-scaled traces with active markers.
            ChartPanel chart = new ChartPanel(font, ffont, labelFont);
            chart.placeAt(x, y);
            // The chart height is whatever remains above the tables. Example: one trace at y 120
            // with h 580 has bottom 700; a 40-point table returns 650, so the chart is 530 high.
            chart.setSize(w, boundsY - y);

            String chartName = element.getName();
            // The title falls back to the measurement name, and the subtitle falls back to the
            // base name of the measurement file.
            if (AppUtils.isNullOrEmpty(chartName) == true)
                chartName = element.getMeasurement();
            chart.setTitle(chartName);

            String chartLabel = element.getLabel();
            if (AppUtils.isNullOrEmpty(chartLabel) == true)
                chartLabel = AppUtils.getBaseName(this.measurement.getFilePath());
            chart.setSubtitle(chartLabel);

            double rs = 0, re = 0;
            String xText = "";
            // Sets the bottom-axis range and label by domain. Distance traces use the
            // measurement's start/stop distance, except the three distance PIM formats, which take
            // their first and last point distances. Distance units 1 gives "ft"; any other value
            // gives "m". Time traces and PimSwept use the first and last point time, or frequency
            // divided by 1E06. Anything else uses the measurement's start/stop frequency. An empty
            // point list throws in the point-based branches, and then the chart is not drawn.
            if (element.getDomain() == AxisType.Dist) {
                String xUnit = "m";
                double startVal;
                double stopVal;
                if (element.getDataFormat() != MeasurementType.PimDTP && element.getDataFormat() != MeasurementType.PimDtf && element.getDataFormat() != MeasurementType.PimDtf_V3) {
                    startVal = this.measurement.getStartDistance();
                    stopVal = this.measurement.getStopDistance();
                } else {
                    ArrayList points = element.getPoints();
                    startVal = ((MeasurePoint) points.get(0)).getDistance();
                    stopVal = ((MeasurePoint) points.get(points.size() - 1)).getDistance();
                }
                int rMode = this.measurement.getDistanceUnits();
                if (rMode == 1) {
                    xUnit = "ft";
                } else {
                    xUnit = "m";
                }
                rs = startVal;
                re = stopVal;
                xText = String.format(Locale.US, "Distance (%.2f - %.2f %s)", startVal, stopVal, xUnit);

            } else if (element.getDomain() == AxisType.Time) {
                ArrayList points = element.getPoints();
                double startVal = ((MeasurePoint) points.get(0)).getTime();
                double stopVal = ((MeasurePoint) points.get(points.size()-1)).getTime();
                rs = startVal;
                re = stopVal;
                xText = String.format(Locale.US, "Time (%.2f - %.2f s)", startVal, stopVal);

            } else if (element.getDataFormat() == MeasurementType.PimSwept) {
                ArrayList points = element.getPoints();
                double startVal = ((MeasurePoint) points.get(0)).getFrequency() / 1E06;
                double stopVal = ((MeasurePoint) points.get(points.size()-1)).getFrequency() / 1E06;
                rs = startVal;
                re = stopVal;
                xText = String.format(Locale.US, "3rd Order IM (-) Frequency=%.1f MHz (%.6f - %.6f MHz)", this.measurement.getPimFreqIm3(), startVal, stopVal);

            } else {
                double startVal = this.measurement.getStartFrequency();
                double stopVal = this.measurement.getStopFrequency();
                rs = startVal;
                re = stopVal;
                xText = String.format(Locale.US, "Frequency (%.6f - %.6f MHz)", startVal, stopVal);
            }

            chart.setBottomLabel(xText);
            // The start is rounded with offset -0.5 and the stop with +0.4 through roundTo. With
            // decimals 0, a 700.3 to 2699.7 span becomes 700 to 2700.
            chart.setBottomRange((float) roundTo(rs, decimals, -0.5f).doubleValue(), (float) roundTo(re, decimals, 0.4f).doubleValue());

            chart.setBottomMajorTicks(Tick.TickType.LINE, Color.BLACK);
            // Ten major grid lines, with a minor tick count of 5, on the bottom axis.
            chart.setBottomMajorCount(10);
            chart.setBottomMinorTicks(Tick.TickType.TICK, Color.BLACK, 5);

            String yLabel;
            // Chooses the y-axis label by data format. TwoPortGain and the default case also set
            // the chart's invertX flag.
            switch (element.getDataFormat()) {
                case VSWR:
                case DTF_SWR:
                    yLabel = element.getName();
                    break;

                case Phase:
                    yLabel = "Phase (degrees)";
                    break;

                case TwoPortGain:
                    yLabel = String.format("Gain (%s)", element.getXLabel());
                    chart.setInvertX(true);
                    break;

                case ScalarTransmission:
                case TwoPortCL:
                    yLabel = String.format("Gain (%s)", element.getXLabel());
                    break;

                case NoiseFloorTimeView:
                    yLabel = "(dBm)";
                    break;

                case PimValue:
                case PimDtf:
                case PimDtf_V3:
                case PimSwept:
                case PimDTP:
                case PimVsTime:
                    yLabel = String.format("PIM (%s)", element.getXLabel());
                    break;

                case TransMeasurement:
                    yLabel = "2 Port Transmission (dB)";
                    break;

                default:
                    yLabel = String.format("%s (%s)", element.getName(), element.getXLabel());
                    chart.setInvertX(true);
                    break;
            }
            chart.setLeftLabel(yLabel);

            yAxisDecimals = 2;
            double yMax = element.computeMaximum();
            double yMin = element.computeMinimum();
            // With the autoscale setting off, the left axis gets the trace's own start/stop values
            // and ten major divisions. With it on, the range is left to ChartPanel. yMin and yMax
            // feed only the log lines.
            if (!AppUtils.isAnritsuAutoscaleEnabled(this.context)) {
                double startVal = element.getStartValue();
                double stopVal = element.getStopValue();
                chart.setLeftRange((float) startVal, (float) stopVal);
                chart.setLeftMajorCount(10);
                Log.d("pdfGeneratorAnritsu", String.format("Auto:%b  yMin:%.4f yMax:%.4f  yBot:%.4f yTop:%.4f", AppUtils.isAnritsuAutoscaleEnabled(context), yMin, yMax, startVal, stopVal));

            } else {
                Log.d("pdfGeneratorAnritsu", String.format("Auto:%b  yMin:%.4f yMax:%.4f", AppUtils.isAnritsuAutoscaleEnabled(context), yMin, yMax));
            }

            chart.setLeftMajorTicks(Tick.TickType.LINE, Color.BLACK);
            chart.setLeftMinorTicks(Tick.TickType.TICK, Color.BLACK, 5);

            // It supports secondary traces
            List<List<DataPoint>> seriesFinalList = null;
            List<DataPoint> points;
            Trace parent = element;

            // Walks from this trace up through getParent until null. Selected traces go to the
            // right-axis series; the first one found also sets the right label, invertY and the
            // right minor ticks. Unselected traces go to the bottom series. colori steps 0, 1, 2
            // and then stays at 2, so a trace with three ancestors draws green, blue, maroon,
            // maroon.
            for (int colori=0; parent != null; parent = parent.getParent()) {
                if (parent.selected == true) {
                    if (seriesFinalList==null) {
                        seriesFinalList = new ArrayList<>();
                        chart.setRightLabel("DTF (dB)");
                        chart.setInvertY(true);
                        chart.setRightMinorTicks(Tick.TickType.TICK, Color.BLACK, 5);
                    }
                    points = buildPoints(parent, traceColors[colori]);
                    seriesFinalList.add(points);
                } else {
                    points = buildPoints(parent, traceColors[colori]);
                    seriesInitList.add(points);
                }
                if (colori < 2) colori++;
            }

            // The right series are handed over only if at least one generation in the chain was
            // selected.
            chart.setBottomSeries(seriesInitList);
            if (seriesFinalList !=null)
                chart.setRightSeries(seriesFinalList);
            chart.setFrameVisible(false);
            chart.setShowBackLabels(true);

            //MARKERS - every visible marker with pointer and background color
            addMarkers(canvas, chart, labelFont, element);
            // Logs the chart's public invert flags and axis sizes, before and after drawing.
            Log.e("pdfGeneratorAnritsu", String.format("yAxisMinAtTop:%b,%b",chart.invertX, chart.invertY));
            Log.e("pdfGeneratorAnritsu", String.format("XAxisH:%.2f YAxisW:%.2f",chart.bottomAxis.getHeight(), chart.leftAxis.getWidth()));

            // Drawn only after every series and overlay has been set on the chart.
            chart.drawOn(canvas);
            Log.e("pdfGeneratorAnritsu", String.format("XAxisH:%.2f YAxisW:%.2f",chart.bottomAxis.getHeight(), chart.leftAxis.getWidth()));

            // Signature Block with two fields
            drawSignatureBlock(canvas, labelFont);

            // The footer receives the page index given to buildPages and the report mode from the
            // constructor.
            ReportDrawer.drawPageFooter(canvas, measurement, labelFont, pageNumber, this.reportMode);

        } catch (Exception exc) {
        }
    }

    /**
     * Converts each measured point to a plot point. Y depends on the data format: VSWR, return
     * loss, log magnitude, negated return loss for TwoPortCL and ScalarTransmission (so 20 dB
     * plots as -20), magnitude, or phase angle. X is distance for distance-domain traces, time for
     * time-domain PIM traces, and otherwise frequency in MHz (Hz / 1E06). CL, TransMeasurement and
     * Phase always use frequency. Any Throwable ends the loop, and the points built so far are
     * returned.
     */
    private List<DataPoint> buildPoints(Trace trace, int color) {
        List<DataPoint> serie = new ArrayList<>();
        try {
            ArrayList points;
            MeasurementType measureType = trace.getDataFormat();
            AxisType axisType = trace.getDomain();
            points = trace.getPoints();

            for (Iterator<MeasurePoint> it = points.iterator(); it.hasNext(); ) {
                MeasurePoint mp = it.next();
                DataPoint point = new DataPoint();

                switch (measureType) {
                    case DTF_SWR:
                    case VSWR:
                        point.setY(mp.getVswr());
                        if (axisType == AxisType.Dist)
                            point.setX(mp.getDistance());
                        else
                            point.setX(mp.getFrequency() / 1E06);
                        break;
                    case DTF_RL:
                    case RL:
                        point.setY(mp.getReturnLossDb());
                        if (axisType == AxisType.Dist)
                            point.setX(mp.getDistance());
                        else
                            point.setX(mp.getFrequency() / 1E06);
                        break;

                    case CL:
                        point.setY(mp.getLogMagnitude());
                        point.setX(mp.getFrequency() / 1E06);
                        break;

                    case TwoPortCL:
                        point.setY(-mp.getReturnLossDb());
                        if (axisType == AxisType.Dist)
                            point.setX(mp.getDistance());
                        else
                            point.setX(mp.getFrequency() / 1E06);
                        break;

                    case ScalarTransmission:
                        point.setY(-mp.getReturnLossDb());
                        if (axisType == AxisType.Dist)
                            point.setX(mp.getDistance());
                        else
                            point.setX(mp.getFrequency() / 1E06);
                        break;

                    case TransMeasurement:
                        point.setY(mp.getMagnitude());
                        point.setX(mp.getFrequency() / 1E06);
                        break;
                    case Phase:
                        point.setY(mp.getPhaseAngle());
                        point.setX(mp.getFrequency() / 1E06);
                        break;

                    case PimDtf:
                    case PimDtf_V3:
                    case PimDTP:
                    case PimVsTime:
                    case PimValue:
                    case PimSwept:
                        point.setY(mp.getMagnitude());
                        if (axisType == AxisType.Dist)
                            point.setX(mp.getDistance());
                        else
                            if (axisType == AxisType.Time)
                                point.setX(mp.getTime());
                            else
                                point.setX(mp.getFrequency() / 1E06);
                        break;
                    // Formats not listed set neither coordinate, but the point is still added with
                    // the shared style below.
                    default:
                        break;
                }
                // Every point gets the same small radius, the generation's color and 0.6 alpha.
                point.setRadius(0.1f);
                point.setColor(color);
                point.setAlpha(0.6f);
                serie.add(point);
            }
        } catch (Throwable exc) {
        }
        return serie;
    }

    /**
     * Collects chart overlays from the visible markers, visible secondary markers and visible
     * limit lines, then hands them to the chart as bottom and right overlays. Exceptions, except
     * those raised while handling a single limit line, propagate to drawTrace, which then skips
     * drawing the chart.
     */
    public void addMarkers(Page canvas, ChartPanel chart, Font bottomLabelFont, Trace element) {

        MeasurementType measureType = element.getDataFormat();
        AxisType axisType = element.getDomain();
        ArrayList markers;
        Series serie;
        List<Series> bottomSeries = new ArrayList<>();
        List<Series> rightSeries = new ArrayList<>();

        markers = element.getMarkers();
        //Add every visible marker with pointer and background color
        if (markers!=null) {
            int markerNumber;
            int markerKind;
            // Holds the color of the most recent reference marker. Delta markers reuse it, and any
            // delta that comes before the first reference gets black.
            int mainColor = Color.BLACK;
            double x=0, y=0;
            for (int m = 0; m < markers.size(); m++) {
                Marker mk = (Marker) markers.get(m);
                if (mk.isVisible() == true) {
                    serie = new Series();
                    String label = mk.getLabel();
                    serie.setLabel(label);
                    if (mk.getMarkerType() == Marker.MarkerType.Ref) {
                        x = mk.getMeasuredValue(axisType);
                        y = mk.getPositionValue(measureType);
                        serie.setX(x);
                        serie.setY(y);
                        // The marker number is the label after its first character. "M3" gives 3,
                        // and index (3 - 1) / 2 = 1 selects the second marker color. The % 6 wraps
                        // numbers above 12 back to the start. A label whose remainder is not an
                        // integer throws NumberFormatException.
                        markerNumber = Integer.parseInt(label.substring(1));
                        int si = (markerNumber - 1) / 2;
                        mainColor=markerColors[si%6];
                        Log.d("pdfGeneratorAnritsu", String.format("MKR:[%s] %6.3f,  %6.3f", label, x, y));

                    } else {
                        serie.setX(mk.getMeasuredValue(axisType));
                        serie.setY(mk.getPositionValue(measureType));
                        // The log prints the previous reference's x and y beside this delta's
                        // offsets; both are reset to 0 afterwards.
                        Log.d("pdfGeneratorAnritsu", String.format("DEL:[%s] %6.3f+%6.3f,  %6.3f+%6.3f", label, x, serie.getOffsetX(), y, serie.getOffsetY()));
                        x=0;
                        y=0;
                    }
                    serie.setColor(mainColor);
                    serie.setFillColor(mainColor);
                    serie.setLineWidth(2.0f);
                    serie.setStyle(0);
                    serie.setAlpha(0.6f);
                    serie.setAxis(Series.Axis.X_AXIS);
                    markerKind = mk.getTraceGeneration();
                    // A marker on a nonzero trace generation whose ancestor is selected goes to
                    // the right overlays, matching the right-axis series in drawTrace. Generation
                    // 0 always goes to the bottom overlays, and the ancestor's selected flag is
                    // not read for it.
                    Trace parent = element.getAncestor(markerKind);
                    if (markerKind != 0 && parent.selected == true) {
                        rightSeries.add(serie);
                    } else {
                        bottomSeries.add(serie);
                    }
                }
            }
        }

        // draw flag at enh dtp markers
        ArrayList secondaryMarkers = element.getSecondaryMarkers();
        if (secondaryMarkers != null) {
            for (int m = 0; m < secondaryMarkers.size(); m++) {
                double distance;
                double fallbackValue;
                Marker mkr = (Marker) secondaryMarkers.get(m);

                // Each visible secondary marker becomes a dashed salmon downward-line overlay at
                // (distance, fallback value), always in the bottom set. "[3 3] 0" is PDF dash
                // syntax for 3 on, 3 off, starting at phase 0.
                if (mkr.isVisible() == true) {
                    serie = new Series();
                    String label = mkr.getLabel();
                    serie.setLabel(label);
                    distance = mkr.getDistanceValue();
                    fallbackValue = mkr.getFallbackValue();
                    serie.setX(distance);
                    serie.setY(fallbackValue);
                    Log.d("pdfGeneratorAnritsu", String.format("MKR:[%s] %6.3f,  %6.3f (ENH DTP)", label, distance, fallbackValue));
                    serie.setColor(colorSalmon);
                    serie.setFillColor(colorSalmon);
                    serie.setLineWidth(2.0f);
                    serie.setStyle(-1);
                    serie.setAlpha(1.0f);
                    serie.setDashPattern("[3 3] 0");
                    serie.setAxis(Series.Axis.X_AXIS);
                    serie.setShape(Series.Shape.LINE_DOWN);
                    bottomSeries.add(serie);
                }
            }
        }

        // LIMIT Lines
        ArrayList limits = element.getLimits();
        if (limits != null) {
            double pos=0;
            for (int m = 0; m < limits.size(); m++) {
                LimitLine mk = (LimitLine) limits.get(m);
                if (mk.isVisible() == true) {
                    serie = new Series();
                    // A failing limit line drops only that limit; the loop continues with the
                    // rest.
                    try {
                        // frequency, value, color, label

                        String freqUnit = "Hz";
                        // Every limit line gets the same x: the measurement frequency passed
                        // through convertFromHz with unit "Hz". Only the y position and the label
                        // differ per limit.
                        pos =  AppUtils.convertFromHz(freqUnit, this.measurement.getFrequencyHz());
                        serie.setX(pos);
                        serie.setY(mk.getPosition());
                        serie.setLabel(mk.getText());
                        int color = accentColors[0];
                        serie.setColor(color);
                        serie.setFillColor(color);
                        serie.setLineWidth(0.5f);
                        serie.setStyle(0);
                        serie.setAlpha(0.6f);
                        // Uses the Y_AXIS axis, unlike the X_AXIS used for marker overlays.
                        serie.setAxis(Series.Axis.Y_AXIS);
                        bottomSeries.add(serie);

                    } catch (Exception exc) {
                    }
                }
            }
        }
        // The overlays are handed to the chart after the limits check, so a trace with no limit
        // list still gets its marker overlays.
        if (bottomSeries.size() > 0) chart.setBottomOverlays(bottomSeries);
        if (rightSeries.size()>0) chart.setRightOverlays(rightSeries);
    }

    /**
     * Draws the visible markers as colored text cells, two per row, centered across the page with
     * the table's bottom at bottom. Returns the y 10 points above the table. Returns bottom
     * unchanged when the marker list is null or empty, when none are visible, or when an exception
     * occurs before placement.
     */
    public Float drawMarkerTable(Page canvas, Font font, Float bottom, Trace element) {
        Cell cell;
        try {
            MeasurementType measureType = element.getDataFormat();
            AxisType axisType = element.getDomain();
            ArrayList markers = element.getMarkers();
            if(markers == null || markers.size() == 0) {
                return bottom;
            }
            TableGrid frm = new TableGrid();
            List<List<Cell>> rows = new ArrayList<>();
            List<Cell> row = new ArrayList<>();
            StringBuilder sb = new StringBuilder();

            sb.setLength(0);
            sb.appendCodePoint(0x0394);

            for (int m = 0; m < markers.size(); m++) {
                Marker mk = (Marker) markers.get(m);
                if (mk.isVisible() == false) {
                    continue;
                }

                int mkKind = mk.getTraceGeneration();
                Trace trc = element.getAncestor(mkKind);
                // Units come from the trace generation the marker belongs to: getXUnit for the
                // position and getXLabel for the value. The delta value carries a unit only for
                // nonzero generations.
                String unitX = trc.getXUnit();
                String unitY = trc.getXLabel();
                String sTemp = "";
                if (mkKind != 0) {
                    sTemp = " " + unitY;
                }
                // The cell color index comes from the marker number, pairing markers 1-2, 3-4 and
                // so on.
                int indx = (mk.getMarkerNumber() - 1) / 2;
                // The next marker, or null after the last one.
                Marker next = m + 1 < markers.size() ? (Marker) markers.get(m + 1) : null;
                String line1 = "";

                // A following delta marker is folded into this cell and skipped by the loop. The
                // text shows the reference value and position, then the delta's differences from
                // it. Example in distance: M1 at -100.00 @ 10.00 m and M2 at -95.00 @ 12.00 m give
                // a delta part of M2 5.00 @ 2.00 m.
                if (next != null && next.getMarkerType() == Marker.MarkerType.Delta) {
                    m++;
                    if (next.isVisible() == true) {
                        element.getAncestor(mk.getTraceGeneration());
                        if (axisType == AxisType.Dist) {
                            line1 = String.format(Locale.US, "%s %5.2f %s @ %.2f %s   %s %5.2f%s @ %.2f %s",
                                    mk.getLabel(),
                                    mk.getPositionValue(measureType),
                                    unitY,
                                    mk.getMeasuredValue(axisType),
                                    unitX,
                                    next.getLabel(),
                                    next.getPositionValue(measureType) - mk.getPositionValue(measureType),
                                    sTemp,
                                    next.getMeasuredValue(axisType) - mk.getMeasuredValue(axisType),
                                    unitX);
                        } else if (axisType == AxisType.Time) {
                            line1 = String.format(Locale.US, "%s %5.2f %s @ %.2f %s   %s %5.2f %s @ %.2f %s",
                                    mk.getLabel(),
                                    mk.getPositionValue(measureType),
                                    unitY,
                                    mk.getMeasuredValue(axisType),
                                    unitX,
                                    next.getLabel(),
                                    next.getPositionValue(measureType) - mk.getPositionValue(measureType),
                                    sTemp,
                                    next.getMeasuredValue(axisType) - mk.getMeasuredValue(axisType),
                                    unitX);
                        } else {
                            line1 = String.format(Locale.US, "%s %5.2f %s @ %11.6f MHz   %s %5.2f @ %11.6f MHz",
                                    mk.getLabel(),
                                    mk.getPositionValue(measureType),
                                    unitY,
                                    mk.getMeasuredValue(axisType),
                                    next.getLabel(),
                                    next.getPositionValue(measureType) - mk.getPositionValue(measureType),
                                    next.getMeasuredValue(axisType) - mk.getMeasuredValue(axisType));
                        }
                    } else {
                        // An invisible delta is still consumed, and the empty text sends the
                        // reference to the single-marker format below.
                        line1 = "";
                    }
                }
                // Single-marker text: distance and time traces show the fallback value, and
                // frequency traces show the position value at a frequency with six decimals.
                if ((line1.isEmpty())) {
                    if (axisType == AxisType.Dist || axisType == AxisType.Time) {
                        line1 = String.format(Locale.US, "%s %.2f %s @ %.2f %s",
                                mk.getLabel(),
                                mk.getFallbackValue(),
                                unitY,
                                mk.getMeasuredValue(axisType),
                                unitX);
                    } else {
                        line1 = String.format(Locale.US, "%s %5.2f %s @ %11.6f MHz",
                                mk.getLabel(),
                                mk.getPositionValue(measureType),
                                unitY,
                                mk.getMeasuredValue(axisType));
                    }
                }
                cell = createTextCell(font);
                cell.setBgColor(markerColors[indx]);
                cell.setText(line1);
                row.add(cell);

                // A row closes after two cells, so an odd number of cells leaves a last row with
                // one cell.
                if (row.size() >= 2) {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            }
            if (row.size() > 0) {
                rows.add(row);
            }
            // If every marker is invisible there are no rows, and bottom is returned without the
            // 10-point gap.
            if (rows.size() == 0) {
                return bottom;
            }
            frm.setData(rows);

            frm.setColumnWidth(0, 9.0f);
            frm.autoAdjustColumnWidths();
            frm.setPadding(0.1f);
            // Centers the table horizontally on the page.
            float tableX = (canvas.getWidth() - frm.getWidth()) / 2;
            // The table's bottom sits at the incoming bottom; the value returned is its top minus
            // 10.
            bottom = bottom - frm.getHeight();
            frm.setPosition(tableX,bottom);
            frm.drawOn(canvas);
            bottom -= 10;

        } catch (Exception exc) {
        }
        return bottom;
    }

}
