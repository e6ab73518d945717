/*
 * Renders PDF reports from measurement files and survey records, then inspects the output with
 * PDFBox. setUp writes a one-record survey CSV whose photo fields name five images. singleReport
 * writes one instrument file, loads it through a fresh store and draws a single chart page with
 * ReportGenerator. siteReport drives PdfReportWriter2 as a site report is built, collecting the
 * saved file and any messages through a PathCallback. Helpers extract the text, check that
 * coloured logo pixels stay off header lines, and find a clip operator in a page's content stream.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aligner.site.AnritsuFile;
import aligner.site.AnritsuModel;
import aligner.site.FileSurveyRepository;
import aligner.site.FileSurveyRepositoryTest;
import com.pdfjet.Page;
import app.pdf.ChartPanel;
import com.pdfjet.CoreFont;
import app.pdf.DataPoint;
import com.pdfjet.Font;
import com.pdfjet.Letter;
import app.pdf.PdfDocument;

@RunWith(RobolectricTestRunner.class)
public class PdfReportTest {
    /**
     * A VNA template with three %s slots: the DESCR name, FILE_MODE and the data lines.
     */
    public static final String VNA = "<ANRITSU>\nAPP_NAME=VNA\nMODEL=S331L/1\nSN=1234\nDATE=2021-03-05-5-14-07-09\n"
            + "DESCR=/data/%s\nFILE_MODE=%s\n<APP_SETUP>\nFREQ_START=1700\nFREQ_STOP=2200\nDIST_START=0\n"
            + "DIST_STOP=100000\nRL_DIST_TOP=0\nRL_DIST_BOTTOM=60\nAMPL_UNITS=0\nCAL_STATUS=1\nCAL_MODE=1\n"
            + "<APP_CONFIG>\nMKR_REF_FREQM1=1950000000\nMKR_REF_POINT1=1\nMKR_REF_FLAGS1=65536\n<APP_DATA>\n%s";
    /**
     * Magnitudes 0.1, 0.05 and 0.01, times 1e6, at 1700, 1950 and 2200 MHz.
     */
    public static final String RL_DATA = "P_0=100000 0 0 0 0 0 0 0 1700 0\nP_1=50000 0 0 0 0 0 0 0 1950 0\n"
            + "P_2=10000 0 0 0 0 0 0 0 2200 0\n";
    /**
     * -109.8 dBm less the 43 dBm output power is -152.8 dBc. Since 43 dBm = 10^4.3 mW ≈ 20 W, the
     * report shows "20.0 W".
     */
    public static final String PIM = "<ANRITSU>\nAPP_NAME=PIM\nMODEL=MW82119B/10\nSN=1234567\nDATE=2021-03-05-5-14-07-09\n"
            + "DESCR=/usr/PIMvsTime\n<APP_SETUP>\nMEASUREMENT_TYPE=0\nUI_DATA_POINTS=3\nOUTPUT_POWER=43.0\nRF_OUTPUT=1\n"
            + "UNITS=12\nTRACE_TOP=-50\nTRACE_BOTTOM=-150\nFREQ_F1_TEMPORARY=1930.0\nFREQ_F2_TEMPORARY=1990.0\n"
            + "FREQ_IM3=1870.0\nFULL_CALIBRATION=1\nUSER_CAL_DUE_DATE=2022-01-01\n<APP_DATA>\n# BEGIN TRACE A\n"
            + "P_0=-110.50, 0.00, 0.00\nP_1=-111.00, 1.00, 0.00\nP_2=-109.80, 2.00, 0.00\n# DATA DONE\n";
    // survey record: photos in fields 34-37 and 44, so five photo fields and a second page
    static final String CSV = "#HEADER\n\"\",\"SiteA\",\"S1\",\"P1\",\"120\",\"5\",\"2\",\"0\",\"4\",\"CarrierX\","
            + "\"ContractorY\",\"AntType\",\"SN-1\",\"\",\"\",\"\",\"\",\"\",\"2024-03-05\",\"14:07:09\",\"121.46\",\"T\","
            + "\"2.54\",\"0.1\",\"40.4461\",\"N\",\"79.9820\",\"W\",\"300.9\",\"m\",\"\",\"\",\"\",\"20\",\"p1.jpg\","
            + "\"p2.jpg\",\"gone.jpg\",\"p4.jpg\",\"1\",\"\",\"\",\"\",\"0x83e2b779\",\"\",\"p5.jpg\",\"\",\"\",\"\",\"\",\"\",\"0\"\n";

    Context context;
    File site;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        site = new File(context.getExternalFilesDir(null), "antennaSitesDB/SiteA");
        new File(site, "anritsu").mkdirs();
        new File(site, "images").mkdirs();
        write("antennaSurveysDB.csv", CSV);
    }

    File write(String path, String text) throws Exception {
        File file = new File(site, path);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Returns the extracted text and passes the page count out through pages[0], a one-element
     * array used as an out parameter.
     */
    static String text(File pdf, int[] pages) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            pages[0] = doc.getNumberOfPages();
            return new PDFTextStripper().getText(doc);
        }
    }

    /** Page 1 rendered: no coloured logo pixel lies on the glyphs of the given header line. */
    static void assertLineClear(File pdf, String line) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            List<TextPosition> glyphs = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    // Only runs equal to the whole line are kept, so the line must be extracted as
                    // one string.
                    if (text.equals(line)) glyphs.addAll(positions);
                }
            };
            stripper.setEndPage(1);
            stripper.getText(doc);
            assertFalse(line, glyphs.isEmpty());
            // The page is rendered at scale 2, so glyph positions in points are doubled to get
            // pixels.
            BufferedImage page = new PDFRenderer(doc).renderImage(0, 2);
            for (TextPosition g : glyphs) {
                for (int x = (int) (2 * g.getXDirAdj()); x < 2 * (g.getXDirAdj() + g.getWidthDirAdj()); x++) {
                    // y runs from the glyph top, the baseline minus its height, down to the
                    // baseline, in Y-down adjusted coordinates.
                    for (int y = (int) (2 * (g.getYDirAdj() - g.getHeightDir())); y < 2 * g.getYDirAdj(); y++) {
                        int rgb = page.getRGB(x, y), r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
                        // A pixel passes when its highest and lowest channels differ by less than
                        // 60. Black text at 0,0,0 passes, while a colour such as 200,40,40 differs
                        // by 160 and fails.
                        assertTrue(line + " is covered", Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b)) < 60);
                    }
                }
            }
        }
    }

    /** As AntennasActivity.createReport: one file, one chart page. */
    String singleReport(String name, String content) throws Exception {
        write("anritsu/" + name, content);
        FileSurveyRepository store = FileSurveyRepositoryTest.freshRepository(context);
        AnritsuModel model = store.getAnritsuFile("SiteA", 0).loadMeasurement(context, false);
        File out = new File(site, name + "_SA.pdf");
        PdfDocument pdf = new PdfDocument(new FileOutputStream(out));
        pdf.setProducer(AppUtils.getDeviceInfo());
        pdf.setCreator(AppUtils.getAppVersionInfo(context));
        // The asserts below expect exactly one page, footed "Page 1 / 1".
        new ReportGenerator(context, "SiteA", pdf, 1).addAnritsu(model, 1, null, null, null, null);
        pdf.close();
        int[] pages = new int[1];
        String text = text(out, pages);
        assertEquals(1, pages[0]);
        assertTrue(text, text.contains(context.getString(com.garnetro.smartaligner.R.string.report_anritsu)));
        assertTrue(text, text.contains("File: " + name));
        assertTrue(text, text.contains("Page 1 / 1"));
        // The generated-by header line must not be overdrawn by the logo.
        assertLineClear(out, context.getString(com.garnetro.smartaligner.R.string.generated_by));
        return text;
    }

    @Test
    public void vnaFileGivesChartPage() throws Exception {
        String text = singleReport("rl.vna", String.format(VNA, "RETURNLOSS", "RL", RL_DATA));
        assertTrue(text, text.contains("Frequency (1700.000000 - 2200.000000 MHz)"));
        assertTrue(text, text.replaceAll("\\s", "").contains("ReturnLoss(dB)"));
        assertTrue(text, text.contains("On, FlexCal"));
        assertTrue(text, text.contains("S331L"));
        // the only marker, the last in the list: its reading is in the marker table
        assertTrue(text, text.contains("M2 26.02 dB @ 1950.000000 MHz"));
    }

    @Test
    public void phaseChartPlotsPhaseAngles() throws Exception {
        // real/imag 1/0, 1/1, 0/1: 0, 45 and 90 degrees, so the autoscaled axis reaches 90
        String text = singleReport("ph.vna", String.format(VNA, "PHASE", "PHASE",
                "P_0=1000000 0 0 0 0 0 0 0 1700 0\nP_1=1000000 1000000 0 0 0 0 0 0 1950 0\n"
                + "P_2=0 1000000 0 0 0 0 0 0 2200 0\n"));
        assertTrue(text, text.replaceAll("\\s", "").contains("Phase(degrees)"));
        // The axis label 90 appears as a line of its own in the extracted text.
        assertTrue(text, text.contains("\n90\n"));
    }

    @Test
    public void pimFileGivesChartPage() throws Exception {
        String text = singleReport("run.pim", PIM);
        // The time range comes from the PIM points at x 0 and 2.
        assertTrue(text, text.contains("Time (0.00 - 2.00 s)"));
        assertTrue(text, text.replaceAll("\\s", "").contains("PIM(dBc)"));
        assertTrue(text, text.contains("-152.8 dBc / -109.8 dBm"));
        assertTrue(text, text.contains("43.0 dBm / 20.0 W"));
    }

    /** As AntennasActivity.GenerateReportTask: records first, then files, then generate. */
    List<String> siteReport(boolean withItems, File[] result) throws Exception {
        // A created Activity from Robolectric, since both the writer and generate take one.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        FileSurveyRepository store = FileSurveyRepositoryTest.freshRepository(context);
        PdfReportWriter2 writer = new PdfReportWriter2("SiteA", activity);
        if (withItems) {
            writer.addTable(store.getSurvey("SiteA", 0));
            writer.addChart(store.getAnritsuFile("SiteA", 0));
            writer.addChart(store.getAnritsuFile("SiteA", 1));
        }
        List<String> messages = new ArrayList<>();
        // generate reports the saved file through onFileChosen and each message through
        // onTextChosen.
        writer.generate(activity, "SiteA", new PathCallback() {
            @Override
            public void onFileChosen(File chosenFile) {
                result[0] = chosenFile;
            }

            @Override
            public void onTextChosen(String fileName) {
                messages.add(fileName);
            }
        });
        return messages;
    }

    @Test
    public void siteReportHasRecordPhotoAndFilePages() throws Exception {
        write("anritsu/a.vna", String.format(VNA, "RETURNLOSS", "RL", RL_DATA));
        // A Smith-chart file: it produces the "not supported" message instead of a page.
        write("anritsu/b.vna", String.format(VNA, "SMITH", "SMITH", RL_DATA));
        for (String photo : new String[] {"p1", "p2", "p4", "p5"}) {
            // Writes four of the five named photos; gone.jpg is left missing so the report prints
            // "Not found".
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(site, "images/" + photo + ".jpg"));
        }
        File[] result = new File[1];
        List<String> messages = siteReport(true, result);

        assertEquals("[Chart type 'Smith' not supported.]", messages.toString());
        assertNotNull(result[0]);
        // The report is saved in a reports folder inside the site folder, with a name starting
        // with the site name.
        assertTrue(result[0].getPath(), result[0].getPath().contains("antennaSitesDB/SiteA/reports/SiteA_"));
        int[] pages = new int[1];
        String text = text(result[0], pages);
        // record page, photo page, chart page; the Smith file is counted but not drawn
        assertEquals(3, pages[0]);
        assertTrue(text, text.contains("Antenna Alignment Report"));
        assertTrue(text, text.contains("Site: SiteA"));
        assertTrue(text, text.contains("CarrierX"));
        assertTrue(text, text.contains("Not found: gone.jpg"));
        // The footers count 4 pages against the 3 actually written, because the Smith file is
        // counted.
        assertTrue(text, text.contains("Page 1 / 4"));
        assertTrue(text, text.contains("Page 2 / 4"));
        assertTrue(text, text.contains("File: a.vna"));
        assertTrue(text, text.contains("Page 3 / 4"));
        assertLineClear(result[0], context.getString(com.garnetro.smartaligner.R.string.smart_aligner_description));
        assertLineClear(result[0], context.getString(com.garnetro.smartaligner.R.string.garnetro_url));
    }

    @Test
    public void emptySiteReportSaysSo() throws Exception {
        File[] result = new File[1];
        // With nothing added, generate writes no file and sends only the "PDF is empty" message.
        assertEquals("[PDF is empty]", siteReport(false, result).toString());
        assertNull(result[0]);
    }

    @Test
    public void chartClipsFixedRangeAndDrawsUnlabelledRightSeries() throws Exception {
        File out = new File(site, "chart.pdf");
        PdfDocument pdf = new PdfDocument(new FileOutputStream(out));
        Font font = new Font(pdf, CoreFont.HELVETICA_BOLD);
        ChartPanel chart = new ChartPanel(font, font);
        chart.setBottomLabel("x");
        chart.setLeftLabel("y");
        chart.setBottomRange(0, 10);
        // a fixed left range narrower than the data: 40 lies above it
        chart.setLeftRange(0, 20);
        List<List<DataPoint>> left = new ArrayList<>();
        List<List<DataPoint>> right = new ArrayList<>();
        // The left series reaches 40, above the fixed 0 to 20 range, so without a clip it would be
        // drawn outside the plot.
        left.add(Arrays.asList(new DataPoint(0, 10), new DataPoint(10, 40)));
        right.add(Arrays.asList(new DataPoint(0, 1), new DataPoint(10, 2)));
        chart.setBottomSeries(left);
        // no setRightLabel before the right series
        chart.setRightSeries(right);
        chart.drawOn(new Page(pdf, Letter.PORTRAIT));
        pdf.close();
        try (PDDocument doc = PDDocument.load(out)) {
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
            parser.parse();
            // the series are drawn inside a clip to the plot area
            assertTrue(parser.getTokens().stream().anyMatch(t -> t instanceof Operator && ((Operator) t).getName().equals("W")));
        }
    }
}
