/*
 * Lays out the first two pages of a site alignment report on the PDF document given at
 * construction, reading a SiteRecord's fields by fixed index. Page one draws the cover, header
 * values, a boxed block of five user-entered lines, a measured/target/difference table for
 * azimuth, tilt and roll with direction markers, and four photos. Page two draws the cover, sector
 * and position, and six photos. Both page methods create a new Letter portrait page, place
 * everything at absolute point coordinates, and hand text and cover drawing to ReportDrawer and
 * photos to drawPhoto. They log any exception to Crashlytics instead of throwing it, and the Font
 * objects passed in are resized in place, so a size set in one step carries into later steps and
 * back to the caller.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.R;

import aligner.site.SiteRecord;

import com.pdfjet.Page;
import com.pdfjet.Line;
import app.pdf.DataPoint;
import com.pdfjet.Font;
import com.pdfjet.Letter;
import app.pdf.PdfDocument;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Box;
import com.pdfjet.Align;
import com.pdfjet.Border;
import com.pdfjet.Cell;
import app.pdf.TableGrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the context, report folder, document and page number given at construction; the final
 * float and int fields are layout constants in PDF points.
 */
public class PdfReportWriter {
    private final Context context;
    /**
     * Folder passed to the cover drawer and searched by AppUtils.findPhotoFile for every photo and
     * overlay file.
     */
    private String reportFolder;
    private final PdfDocument document;
    /**
     * Number printed by drawPageFooter on both pages; nothing in this class changes it, so writing
     * both pages with one writer puts the same number on each.
     */
    private int pageNumber;

    public PdfReportWriter(Context context, String reportFolder, PdfDocument document, int pageNum)
    {
        this.context = context;
        this.reportFolder = reportFolder;
        this.document = document;
        this.pageNumber = pageNum;
    }

    /**
     * The user-input box starts at marginLeft + 37 = 55 points and its text at marginLeft + 40 =
     * 58.
     */
    private final float marginLeft = 18.0f;
    private final float labelColumnX = 155.0f;
    private final float valueColumnX = 160.0f;
    private final float secondLabelColumnX = 435.0f;
    private final float secondValueColumnX = 440.0f;
    private final float padding = 12.0f;

    /**
     * Width of the user-input box, and also the width each of its five lines is truncated to.
     */
    private final float boxWidth = 250.0f;
    private final float topOffset = 105.0f;
    private final float headerY = 55.0f;
    private final float footerY = 55.0f;
    private final float signatureY = 55.0f;
    private final float photoWidth = 74.0f;
    /**
     * Radius of the tilt markers; the roll markers use the thinner thinStrokeWidth.
     */
    private final float strokeWidth = 4.5f;
    private final float thinStrokeWidth = 2.5f;
    private final int photoBoxWidth = 110;

    private final int pageWidthPoints = 330;

    private final int photoGap = 20;

    private final float rowSpacing = 70.0f;
    private final float fontSizeLarge = 16.0f;
    /**
     * Size given to the bold font before the page-one photos, so their captions are 7 points.
     */
    private final float fontSizeSmall = 7.0f;
    private final float column1X = 222.0f;
    private final float rowHeight = 41.0f;
    private final float gapSmall = 7.0f;

    /**
     * Marker offsets inside the table box: column 0 is 105 wide and the next two are 55 each, so
     * 112 falls just inside the measured column (105 to 160) and 167 just inside the target column
     * (160 to 215).
     */
    private final float leftColumnX = 112.0f;
    private final float rightColumnX = 167.0f;
    private final float sideColumnX = 222.0f;

    private final float photoY = 66.0f;
    private final float tinyStroke = 5.5f;

    /**
     * Roll marker offsets inside the table box: arrowX1 and arrowX2 sit near the two ends of the
     * measured column (105 to 160), and arrowX3 and arrowX4 near the two ends of the target column
     * (160 to 215).
     */
    private final float arrowX1 = 110.5f;
    private final float arrowX2 = 154.5f;
    private final float arrowX3 = 165.5f;
    private final float arrowX4 = 209.5f;
    private final float arrowX5 = 220.5f;
    private final float arrowX6 = 264.5f;



    /**
     * Returns true only when field 43 equals the given flag text, ignoring case, and the angle
     * field at fieldIndex is non-empty, so a flag with no tilt or roll value adds no marking.
     */
    private boolean isFlagged(SiteRecord siteRecord, int fieldIndex, String flag)
    {
        String tiltRollFlag = siteRecord.fields.get(43).value;  // flag
        String s = siteRecord.fields.get(fieldIndex).value;  // angle tilt/roll
        return tiltRollFlag.equalsIgnoreCase(flag) && !s.isEmpty();
    }

    /**
     * Write the first page of a report as 1 pdf page.
     * @param document pdf document reference.
     * @param siteRecord site data object.
     * @param pageNumPosX passed on to the page footer.
     * @param fontBlack font for the cover and photo placeholders.
     * @param fontRegular font normal.
     * @param fontBold bold font for the table header, notes and photo captions.
     * @param fontBoldCaptions font for the azimuth label.
     */
    private void drawPageOne(PdfDocument document, SiteRecord siteRecord, int pageNumPosX, Font fontBlack, Font fontRegular, Font fontBold, Font fontBoldCaptions)
    {
        // Compared with field 43 through isFlagged for both the tilt row and the roll row.
        String manualTiltRollFlag = context.getResources().getString(R.string.manual_tilt_roll_flag);
        try {
            PreferenceManager.getDefaultSharedPreferences(context);
            Page canvas = new Page(document, Letter.PORTRAIT);

            String title = context.getResources().getString(R.string.report_title);
            ReportDrawer.drawCover(context, canvas, document, 50, 10, 600, 782, fontBlack, fontRegular, title, reportFolder, true );

            // Cover page table
            fontRegular.setSize(10);
            // Header block at size 10: labels are drawn with mode 2 at x and values with mode 0 at
            // x + 5, in a left column at 155 and a right column at 435, with rows 12 points apart.
            int x = 155;
            int y = 96;
            // Serial and firmware rows are skipped when fields 40 and 41 are empty, which leaves a
            // blank row instead of moving the next row up.
            if(!siteRecord.fields.get(40).value.isEmpty()) {
                ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.smart_aligner_serial) + ":", 2);
                ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(40).value, 0);
            }

            y+=12;
            if(!siteRecord.fields.get(41).value.isEmpty()) {
                ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.smart_aligner_fw_ver) + ":", 2);
                ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(41).value, 0);
            }

            // Antenna serial and type are drawn unconditionally, so an empty field shows only its
            // label.
            x = 435;
            y = 96;
            ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.report_antenna_sn) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(12).value, 0);

            y+=12;
            ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.antenna_type) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(11).value, 0);

            // Main block at 14 points, with rows 18 points apart starting at y 125; the comments
            // on the y steps give each row's position.
            x = 155;
            y = 125;
            fontRegular.setSize(14);
            String dateString = context.getResources().getString(R.string.report_alignment_date) + ":";
            float fontSize = ReportDrawer.fitFontSize( 105,dateString, fontRegular, 14);
            ReportDrawer.drawText(canvas, fontRegular, fontSize, x, y, dateString, 2);

            // Fields 18 and 19 joined by two spaces form the value beside the date label.
            String userString = siteRecord.fields.get(18).value + "  " + siteRecord.fields.get(19).value;
            ReportDrawer.drawText(canvas, fontRegular, 14, x + 5, y,  userString, 0);

            int xField2 = 435;
            String companyStr = context.getResources().getString(R.string.carrier) + ": ";
            // The carrier label goes at xField2 + 3 and keeps a trailing space in its text, unlike
            // the other right-column labels drawn at xField2.
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 3, y, companyStr, 2);
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y,  siteRecord.fields.get(9).value, 0);

            y+=18;  // 143
            String clientString = context.getResources().getString(R.string.gps_int_field) + ":";
            fontSize = ReportDrawer.fitFontSize(105, clientString, fontRegular, 14);  // width of cell
            ReportDrawer.drawText(canvas, fontRegular, fontSize, x, y, clientString, 2);
            ReportDrawer.drawText(canvas, fontRegular, 14, x + 5, y, siteRecord.fields.get(33).value, 0);

            // Site box
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2, y, context.getResources().getString(R.string.report_site) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y, siteRecord.fields.get(1).value, 0);

            // Map stamp when both coordinates are present
            if(!(siteRecord.fields.get(24).value.isEmpty()) && !siteRecord.fields.get(26).value.isEmpty()) {
                ReportDrawer.drawMapWatermark(context, document, canvas, 285, 165, siteRecord);
            }

            y+=18;  // 161
            ReportDrawer.drawText(canvas, fontRegular, 14, x, y, context.getResources().getString(R.string.latitude) + ":", 2);
            if(!siteRecord.fields.get(24).value.isEmpty()) {
                // Each coordinate is formatted from its value field plus the field after it, 25
                // for latitude and 27 for longitude.
                ReportDrawer.drawText(canvas, fontRegular, 14, x + 5, y, AppUtils.formatAngleString(context, siteRecord.fields.get(24).value, siteRecord.fields.get(25).value), 0);
            }
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2, y, context.getResources().getString(R.string.sector) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y, siteRecord.fields.get(2).value, 0);

            y+=18;  // 179
            ReportDrawer.drawText(canvas, fontRegular, 14, x, y, context.getResources().getString(R.string.longitude) + ":", 2);
            if(!siteRecord.fields.get(26).value.isEmpty()) {
                ReportDrawer.drawText(canvas, fontRegular, 14, x + 5, y, AppUtils.formatAngleString(context, siteRecord.fields.get(26).value, siteRecord.fields.get(27).value), 0);
            }
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2, y, context.getResources().getString(R.string.position) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y, siteRecord.fields.get(3).value, 0);

            int posXColumn1 = 155;
            String fontString;
            y+=18;  // 197
            String logoName = AppUtils.getLogoName(context);
            // When the logo name matches that logo string resource, ignoring case, the elevation
            // label and value are left out, and only the AGL height is drawn on this row.
            if(!logoName.equalsIgnoreCase(context.getResources().getString(R.string.logo_swisscom))) {
                fontString = context.getResources().getString(R.string.elevation) + ":";
                ReportDrawer.drawText(canvas, fontRegular, 14, posXColumn1, y, fontString, 2);
                fontString = siteRecord.fields.get(28).value + " " + siteRecord.fields.get(29).value;
                ReportDrawer.drawText(canvas, fontRegular, 14, posXColumn1 + 5, y, fontString, 0);
            }

            fontString = context.getResources().getString(R.string.agl_height_field) + ":";
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2, y, fontString, 2);
            // AGL height text is built from fields 30, 31 and 32 together.
            fontString = AppUtils.formatAltitude(siteRecord.fields.get(30).value, siteRecord.fields.get(31).value, siteRecord.fields.get(32).value);
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y, fontString, 0);

            y+=18;  // 215
            fontString = context.getResources().getString(R.string.contractor_colon);
            ReportDrawer.drawText(canvas, fontRegular, 14, posXColumn1, y, fontString, 2);
            fontString = ReportDrawer.truncateToWidth(siteRecord.fields.get(10).value, fontRegular, 200);  // truncate to fit 200 points
            ReportDrawer.drawText(canvas, fontRegular, 14, posXColumn1 + 5, y, fontString, 0);

            String temp;
            fontString = context.getResources().getString(R.string.electrical_tilt) + ": ";
            ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 3, y, fontString, 2);

            // Electrical tilt comes from field 8; a null or empty value prints the not-entered
            // text instead.
            temp = siteRecord.fields.get(8).value;
            if(temp != null && ! temp.isEmpty())
            {
                Double result = AppUtils.parseDoubleOrNull(temp);  // trap a non-numeric value
                // The marker sits 8 points right of the column and 10 below the row's y, which is
                // why the value text starts further right at xField2 + 15.
                DataPoint emt = new DataPoint(xField2 + 8, y + 10);
                emt.setColor(Color.BLACK);
                emt.setFillShape(true);
                emt.setRadius(4.5f);
                // Zero or non-numeric values draw no marker and print the raw text. A positive
                // value gets shape 9 with its text unchanged, and a negative one gets shape 10
                // with its magnitude, so "-2.5" shows a shape-10 marker and "2.5°".
                if(result != null && result != 0)
                {
                    if(result > 0)
                    {
                        emt.setShape(9);
                    }
                    else
                    {
                        emt.setShape(10);
                        temp = AppUtils.formatDecimalDegreesOneDecimal(-result);
                    }
                    emt.drawOn(canvas);
                }

                // The value starts at xField2 + 15 whether or not a marker was drawn, so the
                // column stays fixed.
                ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 10 + 5, y, temp + "°", 0);
            }
            else
            {
                ReportDrawer.drawText(canvas, fontRegular, 14, xField2 + 5, y, context.getResources().getString(R.string.not_entered), 0);
            }

            y+=18;  // 233
            // The heading starts at x 55, the same left edge as the box below it.
            ReportDrawer.drawText(canvas, fontRegular, 14, 55, y, context.getResources().getString(R.string.report_user_input), 0);

            // Box around the 5 user input rows
            int userRowY = 11;
            // The five user rows start at the box top and step by userRowY + 7 = 18 points, so
            // they sit at y 251, 269, 287, 305 and 323 inside the 93-point-high box.
            float rowY = 251;
            // This same Box is later moved to frame the measurement table and serves as the
            // reference frame for the tilt and roll markers.
            Box box = new Box();
            box.setPosition(marginLeft + 37, rowY);
            box.setSize(boxWidth, 93);
            box.setColor(Color.BLACK);
            box.setLineWidth(0.5f);
            box.drawOn(canvas);

            float textX = marginLeft + 40;
            // Fields 13 to 17 fill the five rows, each truncated to boxWidth (250) with the
            // current 14-point font.
            ReportDrawer.drawText(canvas, fontRegular, 14, textX, rowY, ReportDrawer.truncateToWidth(siteRecord.fields.get(13).value, fontRegular, boxWidth), 0);
            rowY += userRowY + 7;
            ReportDrawer.drawText(canvas, fontRegular, 14, textX, rowY, ReportDrawer.truncateToWidth(siteRecord.fields.get(14).value, fontRegular, boxWidth), 0);
            rowY += userRowY + 7;
            ReportDrawer.drawText(canvas, fontRegular, 14, textX, rowY, ReportDrawer.truncateToWidth(siteRecord.fields.get(15).value, fontRegular, boxWidth), 0);
            rowY += userRowY + 7;
            ReportDrawer.drawText(canvas, fontRegular, 14, textX, rowY, ReportDrawer.truncateToWidth(siteRecord.fields.get(16).value, fontRegular, boxWidth), 0);
            rowY += userRowY + 7;
            ReportDrawer.drawText(canvas, fontRegular, 14, textX, rowY, ReportDrawer.truncateToWidth(siteRecord.fields.get(17).value, fontRegular, boxWidth), 0);

            // Measurement table
            List<List<Cell>> table = new ArrayList<>();
            // The table is a list of rows, and every row holds four cells (label, measured,
            // target, difference) so that the four column widths set below apply to every row.
            TableGrid tableGrid = new TableGrid();
            List<Cell> tempRow = new ArrayList<>();
            List<Cell> rowArray;

            fontBold.setSize(8);
            // The top-left header cell is blank and has its top and left borders turned off, so
            // the header frames only the three titled columns.
            Cell tableCell = new Cell(fontBold);
            tableCell.setText("");
            tableCell.setBorder(Border.TOP, false);
            tableCell.setBorder(Border.LEFT, false);
            tempRow.add(tableCell);

            Cell col1Cell = new Cell(fontBold);
            col1Cell.setText(context.getResources().getString(R.string.report_meas));
            tempRow.add(col1Cell);

            Cell col2Cell = new Cell(fontBold);
            col2Cell.setText(context.getResources().getString(R.string.report_targ));
            tempRow.add(col2Cell);

            Cell col3Cell = new Cell(fontBold);
            col3Cell.setText(context.getResources().getString(R.string.report_diff));
            tempRow.add(col3Cell);
            table.add(tempRow);  // table header

            // Header height starts a running sum of row heights that is later used for the
            // highlight band, the outline and the footnote position; each row adds the height of
            // one of its cells.
            float headerHeight = tableCell.getHeight();  // get header cells height
            fontRegular.setSize(14);

            rowArray = new ArrayList<>();
            // If the first character of field 21 is 'G', the grid suffix is appended; any other
            // first character gets the true suffix, and an empty field leaves the plain azimuth
            // label.
            char[] tn = siteRecord.fields.get(21).value.toCharArray();
            String azimuthString3 = context.getResources().getString(R.string.azimuth);
            if(tn.length > 0) {
                if(tn[0] == 'G') {
                    azimuthString3 = azimuthString3 + " " + context.getResources().getString(R.string.az_grid);
                }
                else {  // T
                    azimuthString3 = azimuthString3 + " " + context.getResources().getString(R.string.az_true);
                }
            }
            float fontSize2 = ReportDrawer.fitFontSize(100, azimuthString3, fontBoldCaptions, 14);  // width of cell
            fontBoldCaptions.setSize(fontSize2);
            Cell azimuthLabel = new Cell(fontBoldCaptions);
            azimuthLabel.setText(azimuthString3);
            rowArray.add(azimuthLabel);

            // Stays 0.0 when field 20 is empty; otherwise it holds the parsed value, or null if
            // the text is not numeric.
            Double azimuth = 0.0;
            String string = siteRecord.fields.get(20).value;
            Cell azimuthCell = new Cell(fontRegular);
            if(!string.isEmpty()) {
                azimuth = AppUtils.parseDoubleOrNull(string);
                // Negative values are shown as their magnitude with one decimal, so "-12.34"
                // becomes "12.3°", while other values keep their original text; the cell therefore
                // never shows a minus sign.
                if(azimuth != null && azimuth < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -azimuth);
                }
                string += "°";
                azimuthCell.setText(string);
            }
            rowArray.add(azimuthCell);

            string = siteRecord.fields.get(4).value;
            // An empty target (field 4) adds two blank cells, so the row still has four columns
            // and no difference is shown.
            if(string.isEmpty()) {
                azimuthCell = new Cell(fontRegular);
                rowArray.add(azimuthCell);
                azimuthCell = new Cell(fontRegular);
                rowArray.add(azimuthCell);
            }
            else {
                Double second = AppUtils.parseDoubleOrNull(string);
                if(second != null && second < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -second);
                }

                Cell cell = new Cell(fontRegular);
                cell.setText(string + "°");
                rowArray.add(cell);

                azimuthCell = new Cell(fontRegular);
                // The difference is shown only when the measured text is numeric. It uses the
                // signed parsed values, takes the absolute value of angleDifference and formats it
                // to one decimal.
                if(AppUtils.isNumeric(siteRecord.fields.get(20).value)) {
                    azimuthCell.setText(AppUtils.formatDecimalDegreesOneDecimal(Math.abs(AppUtils.angleDifference(azimuth, second))));  // angle difference
                }

                rowArray.add(azimuthCell);
            }
            table.add(rowArray);  // azimuth row
            // azimuthCell refers to the last cell added in whichever branch ran, so its height
            // stands in for the whole azimuth row.
            float azimuthBottom = headerHeight + azimuthCell.getHeight();

            rowArray = new ArrayList<>();  // begin tilt
            string = context.getResources().getString(R.string.tilt);
            // Set by either the tilt or the roll row; when true, a footnote is drawn under the
            // table.
            boolean manualFlag = false;
            if (isFlagged(siteRecord, 22, manualTiltRollFlag)) {
                manualFlag = true;
                string += "***";
            }

            Cell tiltCell = new Cell(fontRegular);
            tiltCell.setText(string);
            rowArray.add(tiltCell);

            Double first = 0.0;
            // Tilt measured value is field 22 and target is field 6, formatted the same way as
            // azimuth; first and second also drive the tilt markers below.
            string = siteRecord.fields.get(22).value;
            Cell cellTemp = new Cell(fontRegular);
            if(!string.isEmpty()) {
                first = AppUtils.parseDoubleOrNull(string);
                if(first != null && first < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -first);
                }
                string += "°";
                cellTemp.setText(string);
            }
            rowArray.add(cellTemp);

            Double second = 0.0;
            string = siteRecord.fields.get(6).value;
            if(string == null || string.isEmpty()) {
                cellTemp = new Cell(fontRegular);
                rowArray.add(cellTemp);
                cellTemp = new Cell(fontRegular);
                rowArray.add(cellTemp);
            }
            else {
                second = AppUtils.parseDoubleOrNull(string);
                if(second != null && second < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -second);
                }

                Cell targetCell = new Cell(fontRegular);
                targetCell.setText(string + "°");
                rowArray.add(targetCell);

                cellTemp = new Cell(fontRegular);
                if(AppUtils.isNumeric(siteRecord.fields.get(22).value)) {
                    cellTemp.setText(AppUtils.formatDecimalDegreesOneDecimal(Math.abs(AppUtils.angleDifference(first, second))));  // angle difference
                }
                rowArray.add(cellTemp);
            }
            table.add(rowArray);  // tilt row
            // Running bottom of the tilt row, measured from the table top, which positions the
            // tilt markers.
            float tiltBottom = azimuthBottom + cellTemp.getHeight();

            rowArray = new ArrayList<>();
            string = context.getResources().getString(R.string.roll);
            if (isFlagged(siteRecord, 23, manualTiltRollFlag)) {
                manualFlag = true;
                string += "***";
            }

            Cell rollCell = new Cell(fontRegular);
            rollCell.setText(string);
            rowArray.add(rollCell);

            Double rollFirst = 0.0;
            // Roll measured value is field 23 and target is field 7; rollFirst and rollSecond
            // later choose the roll markers.
            string = siteRecord.fields.get(23).value;
            cellTemp = new Cell(fontRegular);
            if(string != null && !string.isEmpty()) {
                rollFirst = AppUtils.parseDoubleOrNull(string);
                if(rollFirst != null && rollFirst < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -rollFirst);
                }
                string += "°";
                cellTemp.setText(string);
            }
            rowArray.add(cellTemp);

            Double rollSecond = 0.0;
            string = siteRecord.fields.get(7).value;
            if(string == null || string.isEmpty()) {
                cellTemp = new Cell(fontRegular);
                rowArray.add(cellTemp);
                cellTemp = new Cell(fontRegular);
                rowArray.add(cellTemp);
            }
            else {
                rollSecond = AppUtils.parseDoubleOrNull(string);
                if(rollSecond != null && rollSecond < 0) {
                    string = AppUtils.formatWithPattern("%.1f", -rollSecond);
                }

                Cell targetCell = new Cell(fontRegular);
                targetCell.setText(string + "°");
                rowArray.add(targetCell);

                cellTemp = new Cell(fontRegular);
                if(AppUtils.isNumeric(siteRecord.fields.get(23).value)) {
                    cellTemp.setText(AppUtils.formatDecimalDegreesOneDecimal(Math.abs(AppUtils.angleDifference(rollFirst, rollSecond))));  // angle difference
                }
                rowArray.add(cellTemp);
            }

            table.add(rowArray);
            // Total table height: header plus the three rows.
            float gridBottom = cellTemp.getHeight() + tiltBottom;

            tableGrid.setData(table);
            tableGrid.setCellBordersWidth(0.4f);
            tableGrid.setCellBordersColor(Color.LTGRAY);
            // The table's top-left corner is (330, 251), level with the user-input box; the
            // columns 105 + 55 + 55 + 55 = 270 reach x 600.
            tableGrid.setPosition(330, 251);

            tableGrid.setColumnWidth(0, 105);
            tableGrid.setTextAlignInColumn(0, Align.RIGHT);
            tableGrid.setColumnWidth(1, 55);
            tableGrid.setTextAlignInColumn(1, Align.RIGHT);
            // Header titles are centred, while the data cells in the same columns are
            // right-aligned.
            col1Cell.setTextAlignment(Align.CENTER);
            tableGrid.setColumnWidth(2, 55);
            tableGrid.setTextAlignInColumn(2, Align.RIGHT);
            col2Cell.setTextAlignment(Align.CENTER);
            tableGrid.setColumnWidth(3, 55);
            tableGrid.setTextAlignInColumn(3, Align.RIGHT);
            col3Cell.setTextAlignment(Align.CENTER);

            // A line whose stroke width equals gridBottom, centred at 251 + gridBottom / 2, paints
            // a translucent band from y 251 to 251 + gridBottom between x 330 and 600. For
            // example, gridBottom 60 gives centre 281 and covers 251 to 311. It is drawn before
            // the grid, so the grid lies on top.
            float highlightY = gridBottom / 2 + 251;
            Line angles = new Line(330, highlightY, 600, highlightY);
            angles.setWidth(gridBottom);
            angles.setColor(Color.argb(38, 253, 255, 152));  // highlight the rows
            angles.drawOn(canvas);
            tableGrid.drawOn(canvas);

            // Outline around the measurement table
            box.setPosition(330, 251);
            box.setSize(270, gridBottom);
            box.setColor(Color.BLACK);
            box.setLineWidth(0.5f);
            box.drawOn(canvas);

            // Tilt arrows
            float pixelY = tiltBottom - 11.0f;
            // Two DataPoint objects are reused for every marker: shape and position are changed
            // and then drawn, so each draw uses whatever settings were current at that moment.
            DataPoint tiltArrowNRT = new DataPoint(1, 1);
            tiltArrowNRT.setColor(Color.BLACK);
            tiltArrowNRT.setFillShape(true);
            DataPoint tiltArrowETM = new DataPoint(1, 1);
            tiltArrowETM.setColor(Color.BLACK);
            tiltArrowETM.setFillShape(true);

            tiltArrowNRT.setRadius(strokeWidth);
            // Measured tilt, then target tilt: positive draws shape 9, negative draws shape 10,
            // and zero draws nothing.
            if(first != 0) {
                if(first > 0) {
                    tiltArrowNRT.setShape(9);
                }
                else {
                    tiltArrowNRT.setShape(10);
                }
                tiltArrowNRT.placeIn(box, leftColumnX, pixelY);
                tiltArrowNRT.drawOn(canvas);
            }

            if(second != 0) {
                if(second > 0) {
                    tiltArrowNRT.setShape(9);
                }
                else {
                    tiltArrowNRT.setShape(10);
                }

                tiltArrowNRT.placeIn(box, rightColumnX, pixelY);
                tiltArrowNRT.drawOn(canvas);
            }

            // Roll arrows
            pixelY = gridBottom - 8.0f;
            tiltArrowNRT.setRadius(thinStrokeWidth);
            tiltArrowETM.setRadius(thinStrokeWidth);
            // A positive roll puts shape 10 at the left end of its column and shape 9 at the right
            // end, a negative roll swaps them, and zero draws no pair. The measured pair goes in
            // the measured column and the target pair in the target column.
            if(rollFirst != 0) {
                if(rollFirst > 0) {
                    tiltArrowNRT.setShape(10);
                    tiltArrowETM.setShape(9);
                }
                else {
                    tiltArrowNRT.setShape(9);
                    tiltArrowETM.setShape(10);
                }
                tiltArrowNRT.placeIn(box, arrowX1, pixelY);
                tiltArrowNRT.drawOn(canvas);

                tiltArrowETM.placeIn(box, arrowX2, pixelY);
                tiltArrowETM.drawOn(canvas);
            }

            if(rollSecond != 0) {
                if(rollSecond > 0) {
                    tiltArrowNRT.setShape(10);
                    tiltArrowETM.setShape(9);
                }
                else {
                    tiltArrowNRT.setShape(9);
                    tiltArrowETM.setShape(10);
                }
                tiltArrowNRT.placeIn(box, arrowX3, pixelY);
                tiltArrowNRT.drawOn(canvas);

                tiltArrowETM.placeIn(box, arrowX4, pixelY);
                tiltArrowETM.drawOn(canvas);
            }

            // Draw manual flag at end of angles
            if(manualFlag) {
                fontBold.setSize(8);
                // The footnote starts at x 343 on the table's bottom edge (251 + gridBottom).
                ReportDrawer.drawText(canvas, fontBold, 8, 343, gridBottom + 251, context.getResources().getString(R.string.tilt_roll_are_manual), 0);
            }

            // Page-one photos form a 2 by 2 grid centred at x 188 and 463, y 458 and 668, from
            // fields 34 to 37.
            int photoBottom = 668;

            fontBold.setSize(fontSizeSmall);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(34), 188, 458);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(35), 463, 458);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(36), 188, photoBottom);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(37), 463, photoBottom);

            // Footer with the page number set at construction, drawn last.
            ReportDrawer.drawPageFooter(canvas, null, fontBold, pageNumPosX, pageNumber);
        } catch (Exception e) {
            // Any exception stops drawing the rest of the page and logs only its message.
            FirebaseCrashlytics.getInstance().log("PDF gen 1 error " + e.getMessage());
        }
    }

    /**
     * Write page one data.
     * @param siteRecord one site object
     * @param pageNumOffset passed on to the page footer
     * @param fontWaterMark font for the cover and photo placeholders
     * @param fontTextBase base font
     * @param fontSmall bold font for the table header, notes and photo captions
     * @param fontSmallCaptions font for the azimuth label
     */
    public void writePageOne(SiteRecord siteRecord, int pageNumOffset, Font fontWaterMark, Font fontTextBase, Font fontSmall, Font fontSmallCaptions)
    {
        // Public entry point that draws page one onto the document given at construction.
        drawPageOne(document, siteRecord, pageNumOffset, fontWaterMark, fontTextBase, fontSmall, fontSmallCaptions);
    }

    // Second page: sector, position and six further photos
    void drawPageTwo(SiteRecord siteRecord, int pageNumPosX, Font fontBlack, Font fontRegular, Font fontBold, Font fontBoldCaptions)
    {
        try {
            PreferenceManager.getDefaultSharedPreferences(context);
            // Same cover as page one; the header then shows only sector and position in the right
            // column at 10 points, y 96 and 108.
            Page canvas = new Page(document, Letter.PORTRAIT);

            String title = context.getResources().getString(R.string.report_title);
            ReportDrawer.drawCover(context, canvas, document, 50, 10, 600, 782, fontBlack, fontRegular, title, reportFolder, true );
            // Cover page table
            fontRegular.setSize(10);
            int x = 435;
            int y = 96;
            ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.sector) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(2).value, 0);

            y+=12;
            ReportDrawer.drawText(canvas, fontRegular, 10, x, y, context.getResources().getString(R.string.position) + ":", 2);
            ReportDrawer.drawText(canvas, fontRegular, 10, x + 5, y, siteRecord.fields.get(3).value, 0);

            // Six photos from fields 44 to 49 in two columns centred at x 188 and 463, with rows
            // centred at y 258, 458 and 668.
            fontBold.setSize(7);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(44), 188, 258);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(45), 463, 258);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(46), 188, 458);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(47), 463, 458);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(48), 188, 668);
            drawPhoto(document, canvas, context, fontBlack, fontBold, siteRecord.fields.get(49), 463, 668);

            ReportDrawer.drawPageFooter(canvas, null, fontBold, pageNumPosX, pageNumber);
        } catch (Exception e) {
            // Failures are logged with a page-two label and end drawing of that page.
            FirebaseCrashlytics.getInstance().log("PDF gen 2 error " + e.getMessage());
        }
    }

    /**
     * Draw a photo centred at the given point with its file date above it,
     * or a placeholder image when the photo is missing.
     * @param document pdf document object
     * @param canvas pdf page canvas object
     * @param context caller's context
     * @param fontTitle font for the "no photo" text
     * @param fontTitleText small font for the date and "not found" text
     * @param titleText site field holding the photo file name
     * @param x centre x
     * @param y centre y
     */
    public void drawPhoto(PdfDocument document, Page canvas, Context context, Font fontTitle, Font fontTitleText, SiteRecord.Field titleText, float x, float y)
    {
        // Scale 1 and size 14 are the defaults that the placeholder branch also resets before use.
        float photoScale = 1;
        float noPhotoTextSize = 14;
        float titleFontSize = 7;

        float bitmapHeight;
        float bitmapWidth;
        float imageY;
        Image pdfImage = null;

        // An empty file name skips straight to the placeholder and shows no "not found" line.
        if(!titleText.value.isEmpty()) {
            try {
                String mediaPhoto = AppUtils.findPhotoFile(context, reportFolder, titleText.value);
                FileInputStream inputStream = new FileInputStream(mediaPhoto);
                pdfImage = new Image(document, inputStream, ImageType.JPG);

                // On a Letter portrait page of 612 by 792 points, the photo area is 257.04 wide
                // and 182.16 high.
                float maxWidth = (canvas.getWidth() * 0.42f);
                float maxHeight = (canvas.getHeight() * 0.23f);
                bitmapWidth = pdfImage.getWidth();
                bitmapHeight = pdfImage.getHeight();

                // Landscape images scale to maxWidth and all others to maxHeight. For example, a
                // 4000 by 3000 JPEG gets scale 257.04 / 4000 ≈ 0.0643 and is drawn about 257 by
                // 193 points; a 3000 by 4000 one gets 182.16 / 4000 ≈ 0.0455, about 137 by 182.
                if (bitmapWidth > bitmapHeight) {
                    photoScale = maxWidth / bitmapWidth;  // scaling factor
                } else {  // height adjust
                    photoScale = maxHeight / bitmapHeight;
                }
                // imageY is the top edge that would centre the scaled image on y. The date is
                // drawn there, and then the image is moved 10 points down, so it ends up centred
                // 10 below y.
                imageY = (y - bitmapHeight / 2 * photoScale);  // center photo at y param
                File file = new File(mediaPhoto);
                // The caption is the file's last-modified time, formatted with the resource
                // pattern and Locale.US.
                Date photoDate = new Date(file.lastModified());
                String formatter = context.getResources().getString(R.string.date_stamp_24hr_tz);
                SimpleDateFormat sdf = new SimpleDateFormat(formatter, Locale.US);
                String dateString = sdf.format(photoDate);

                float imageX = (x - bitmapWidth / 2 * photoScale);
                ReportDrawer.drawText(canvas, fontTitleText, titleFontSize, x, imageY, dateString, 1);
                imageY+=10;
                pdfImage.setPosition(imageX, imageY);
                pdfImage.scaleBy(photoScale);
                pdfImage.drawOn(canvas);

                // An overlay PNG is drawn over the photo at the same position and scale, but only
                // when the overlay lookup returns a path.
                String overlayPhoto = AppUtils.getOverlayPath(titleText.value);
                String strFile = AppUtils.findPhotoFile(context, reportFolder, overlayPhoto);
                if(strFile != null)
                {
                    inputStream = new FileInputStream(strFile);
                    pdfImage = new Image(document, inputStream, ImageType.PNG);
                    pdfImage.setPosition(imageX, imageY);
                    pdfImage.scaleBy(photoScale);
                    pdfImage.drawOn(canvas);
                }
            } catch (Exception e) {
                // An exception thrown before the photo Image exists leaves pdfImage null, so the
                // placeholder follows. One thrown later, for example by the overlay, leaves the
                // already drawn photo and no placeholder.
                FirebaseCrashlytics.getInstance().log("Photo to PDF rendering error " + e.getMessage());
            }
        }

        // The placeholder is drawn only when no photo Image was created.
        if(pdfImage == null) {
            try {
                // The placeholder image is drawn at its natural size, centred on (x, y), with the
                // no-photo text 20 points below the centre.
                photoScale = 1;
                noPhotoTextSize = 14;
                InputStream in = context.getResources().openRawResource(R.raw.img_no_photo);
                pdfImage = new Image(document, in, ImageType.PNG);
                bitmapWidth = pdfImage.getWidth();
                imageY = (y - pdfImage.getHeight() / 2 * photoScale);  // center photo at y param
                pdfImage.setPosition(x - bitmapWidth / 2 * photoScale, imageY);
                pdfImage.scaleBy(photoScale);
                pdfImage.drawOn(canvas);
                ReportDrawer.drawText(canvas, fontTitle, noPhotoTextSize, x, y + 20, context.getResources().getString(R.string.no_photo), 1);  // 20 below center y

                String photoTitle = titleText.value;
                if(!photoTitle.isEmpty())
                {
                    // When a file name was given but no image was made, the not-found text and the
                    // name go 10 points above the placeholder's top edge.
                    ReportDrawer.drawText(canvas, fontTitleText, 7, x, imageY - 10, context.getResources().getString(R.string.not_found) + photoTitle, 1);
                }
            } catch (Exception e) {
            }
        }
    }
}
