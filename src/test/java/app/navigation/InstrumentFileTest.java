/*
 * Loads instrument measurement files of several formats through the survey store and checks the
 * model, traces, markers and limit lines that result. load writes the bytes into a site's
 * instrument folder, resets the store singleton with FileSurveyRepositoryTest.freshRepository,
 * lists that folder and asks the first entry to parse itself. The text formats are sections of
 * NAME=value lines. The .dat format is built by dat(), which encrypts an XML document with the key
 * read from DataReader by reflection and frames the result. The last test checks which faults give
 * null and which give an empty model.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import aligner.site.AnritsuModel;
import aligner.site.FileSurveyRepository;
import aligner.site.FileSurveyRepositoryTest;
import aligner.site.LimitLine;
import aligner.site.Marker;
import aligner.site.MeasurePoint;
import aligner.site.Trace;
import app.report.AppUtils.AxisType;
import app.report.AppUtils.MeasurementType;
import app.report.DataReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class InstrumentFileTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A return-loss file. The first number in each P_ line is a reflection magnitude times 1e6,
     * and the shown value is -20·log10 of it. For example, P_2's 10000 is 0.01, which gives 40 dB.
     */
    static final String VNA = "<ANRITSU>\nAPP_NAME=VNA\nMODEL=S331L/1\nSN=1234\nDATE=2021-03-05-5-14-07-09\n"
            + "DESCR=/data/RETURNLOSS\nFILE_MODE=RL\n<APP_SETUP>\nFREQ_START=1700\nFREQ_STOP=2200\n"
            + "RL_DIST_TOP=0\nRL_DIST_BOTTOM=60\nAMPL_UNITS=0\nCAL_STATUS=1\nCAL_MODE=1\n<APP_CONFIG>\n"
            + "MKR_REF_FREQM1=1950000000\nMKR_REF_POINT1=1\nMKR_REF_FLAGS1=65536\nLIMIT_FLAG=4\n"
            + "LIMIT_POINT0=1700000 -15000\n<APP_DATA>\nP_0=100000 0 0 0 0 0 0 0 1700 0\n"
            + "P_1=50000 0 0 0 0 0 0 0 1950 0\nP_2=10000 0 0 0 0 0 0 0 2200 0\n";
    /**
     * A PIM-versus-time file with three points at x 0, 1 and 2. Its values in dBm are shown in dBc
     * by subtracting OUTPUT_POWER.
     */
    static final String PIM = "<ANRITSU>\nAPP_NAME=PIM\nMODEL=MW82119B/10\nSN=1234567\nDATE=2021-03-05-5-14-07-09\n"
            + "DESCR=/usr/PIMvsTime\n<APP_SETUP>\nMEASUREMENT_TYPE=0\nUI_DATA_POINTS=3\nOUTPUT_POWER=43.0\n"
            + "RF_OUTPUT=1\nUNITS=12\nTRACE_TOP=-50\nTRACE_BOTTOM=-150\nFULL_CALIBRATION=1\n<APP_CONFIG>\n"
            + "MKR_PIM_FREQN0=1\nMKR_PIM_FREQM0=2000000\nMKR_PIM_POINT0=0\nLIMIT_FLAG=4\nLIMIT_POINT0=0 -150000\n"
            + "<APP_DATA>\n# BEGIN TRACE A\nP_0=-110.50, 0.00, 0.00\nP_1=-111.00, 1.00, 0.00\n"
            + "P_2=-109.80, 2.00, 0.00\n# DATA DONE\n";

    /** Drops the file into a site's instrument folder and opens it the way the antenna list does. */
    private AnritsuModel load(String name, byte[] content) throws Exception {
        // Each file gets its own site folder named after the file, so the first instrument entry
        // of that site is always this file.
        File file = new File(ctx.getExternalFilesDir(null), "antennaSitesDB/" + name + "/anritsu/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        FileSurveyRepository repo = FileSurveyRepositoryTest.freshRepository(ctx);
        repo.loadAnritsuFiles(ctx, name);
        // loadMeasurement returns null when the file cannot be parsed, which
        // malformedFilesAreRefused relies on.
        return repo.getAnritsuFile(name, 0).loadMeasurement(ctx, false);
    }

    private static double value(Trace trace, int i) {
        // Each point is read in the trace's own data format, so a return-loss trace gives dB
        // values.
        return ((MeasurePoint) trace.getPoints().get(i)).getValue(trace.getDataFormat());
    }

    @Test
    public void vnaFileLoads() throws Exception {
        AnritsuModel model = load("s.vna", VNA.getBytes());
        assertEquals("S331L", model.getModel());
        assertEquals("On, FlexCal", model.getCalibrationStatus());
        assertEquals("Friday, March 05, 2021", model.getDate());
        assertEquals(MeasurementType.RL, model.getMeasurementMode());
        // A single RL file yields its return-loss trace as trace 0.
        Trace trace = model.getTraces().get(0);
        assertEquals("Return Loss", trace.getName());
        assertEquals("dB", trace.getXLabel());
        assertEquals(3, trace.getPoints().size());
        assertEquals(40.0, value(trace, 2), 0.01);
        Marker marker = (Marker) trace.getMarkers().get(0);
        // MKR_REF_FREQM1 is marker index 1, labelled M2, at 1950 MHz. It sits on P_1, and 50000
        // gives -20·log10(0.05) ≈ 26.02 dB.
        assertEquals("M2", marker.getLabel());
        assertEquals(1950.0, marker.getMeasuredValue(AxisType.Freq), 1e-6);
        assertEquals(26.02, marker.getPositionValue(MeasurementType.RL), 0.01);
        LimitLine limit = (LimitLine) trace.getLimits().get(0);
        assertTrue(limit.isVisible());
        // LIMIT_POINT0's second number, -15000, scaled down by 1000 gives the -15 limit.
        assertEquals(-15.0, limit.getPosition(), 1e-9);
        // calibration mode listed before the status, as in alphabetical order
        model = load("m.vna", VNA.replace("CAL_STATUS=1\nCAL_MODE=1", "CAL_MODE=1\nCAL_STATUS=1").getBytes());
        // The status text must not depend on which of the two keys comes first.
        assertEquals("On, FlexCal", model.getCalibrationStatus());
    }

    @Test
    public void pimFileLoads() throws Exception {
        AnritsuModel model = load("s.pim", PIM.getBytes());
        assertEquals("1234567", model.getSerialNumber());
        assertEquals("On", model.getCalibrationStatus());
        assertEquals(1, model.getTraceCount());
        Trace trace = model.getTraces().get(0);
        // DESCR ending in PIMvsTime selects this title and a time axis.
        assertEquals("PIM vs. Time", trace.getTitle());
        assertEquals(AxisType.Time, trace.getDomain());
        assertEquals("dBc", trace.getXLabel());
        // -109.80 dBm minus OUTPUT_POWER 43.0 gives -152.8 dBc.
        assertEquals(-152.8, value(trace, 2), 1e-4);               // dBm less the output power
        Marker marker = (Marker) trace.getMarkers().get(0);
        // MKR_PIM_FREQM0=2000000 must land on the point whose x is 2, not on point 0 from
        // MKR_PIM_POINT0.
        assertSame(trace.getPoints().get(2), marker.getPoint());    // placed by its x, 2 s
        assertEquals("Limit: -150.00", ((LimitLine) trace.getLimits().get(0)).getText());
    }

    /** Point lines with only the value and x, a year-end date and a second setup section after the data. */
    @Test
    public void pimFileVariantsLoad() throws Exception {
        // Dropping ", 0.00" leaves each point with only a value and an x. The trailing APP_SETUP
        // section sets TRACE_TOP=-60, which must replace the earlier -50 as the stop value.
        AnritsuModel model = load("y.pim", (PIM.replace(", 0.00\n", "\n").replace("2021-03-05-5", "2019-12-30-1")
                + "<APP_SETUP>\nTRACE_TOP=-60\n").getBytes());
        assertEquals("Monday, December 30, 2019", model.getDate());
        Trace trace = model.getTraces().get(0);
        assertEquals(-152.8, value(trace, 2), 1e-4);
        // The stop value comes from TRACE_TOP of the later setup section.
        assertEquals(-60.0, trace.getStopValue(), 0);
        assertSame(trace.getPoints().get(2), ((Marker) trace.getMarkers().get(0)).getPoint());
    }

    /** A first trace without a point count is passed over and the next trace still loads. */
    @Test
    public void pimTraceWithoutPointCountIsSkipped() throws Exception {
        // Trace A is declared in the setup section without UI_DATA_POINTS and is dropped. Trace B
        // declares 2 points, so B's second point, -125, is read.
        AnritsuModel model = load("n.pim", ("<ANRITSU>\nAPP_NAME=PIM\nDESCR=/usr/DTP\n<APP_SETUP>\nMEASUREMENT_TYPE=1\n"
                + "RF_OUTPUT=1\n# BEGIN TRACE B\nMEASUREMENT_TYPE=1\nUI_DATA_POINTS=2\nTRACE_TOP=-60\nTRACE_BOTTOM=-140\n<APP_DATA>\n# BEGIN TRACE A\n"
                + "P_0=-100.00, 0.00, 0.00\n# DATA DONE\n# BEGIN TRACE B\n"
                + "P_0=-120.00, 0.00, 0.00\nP_1=-125.00, 10.00, 0.00\n# DATA DONE\n").getBytes());
        assertEquals(1, model.getTraceCount());
        assertEquals(-125.0, value(model.getTraces().get(0), 1), 1e-6);
    }

    @Test
    public void tmFileLoads() throws Exception {
        // Frequencies are given in MHz, so the x value 2200.00 must come out as 2.2e9 Hz.
        AnritsuModel model = load("s.tm", ("<ANRITSU>\nAPP_NAME=tm\nDESCR=/x/TM\n<APP_SETUP>\nSTART_FREQ=1700\n"
                + "STOP_FREQ=2200\nUNITS=0\nUI_DATA_POINTS=2\nTRACE_TOP=10\nTRACE_BOTTOM=-40\n<APP_DATA>\n"
                + "# BEGIN TRACE A\nP_0=-1.50, 1700.00, 0.00\nP_1=-2.50, 2200.00, 0.00\n# DATA DONE\n").getBytes());
        assertEquals(MeasurementType.TransMeasurement, model.getMeasurementMode());
        Trace trace = model.getTraces().get(0);
        assertEquals("Transmission Measurement Data", trace.getTitle());
        assertEquals(MeasurementType.TransMeasurement, trace.getDataFormat());
        // The point frequency is in Hz: 2200 MHz reads as 2.2e9.
        assertEquals(2.2e9, ((MeasurePoint) trace.getPoints().get(1)).getFrequency(), 1);
        assertEquals(-2.5, value(trace, 1), 1e-6);
    }

    /** A second PIM trace opened in the setup section is read and becomes the parent its markers read. */
    @Test
    public void pimSecondTraceFromSetupSection() throws Exception {
        // The setup section opens trace A and then, after "# BEGIN TRACE B", trace B with
        // TRACE_BOTTOM=-140. MKR_PIM_TRACE0=2 ties marker 0 to trace B, and the model reaches B as
        // the parent of its main trace.
        AnritsuModel model = load("d.pim", ("<ANRITSU>\nAPP_NAME=PIM\nDESCR=/usr/DTP\n<APP_SETUP>\nMEASUREMENT_TYPE=1\n"
                + "UI_DATA_POINTS=2\nTRACE_TOP=-50\nTRACE_BOTTOM=-150\nRF_OUTPUT=1\n# BEGIN TRACE B\n"
                + "TRACE_BOTTOM=-140\nMEASUREMENT_TYPE=1\nUI_DATA_POINTS=2\nTRACE_TOP=-60\n<APP_CONFIG>\n"
                + "MKR_PIM_FREQN0=1\nMKR_PIM_FREQM0=10000\nMKR_PIM_TRACE0=2\n<APP_DATA>\n# BEGIN TRACE A\n"
                + "P_0=-100.00, 0.00, 0.00\nP_1=-90.00, 10.00, 0.00\n# DATA DONE\n# BEGIN TRACE B\n"
                + "P_0=-120.00, 0.00, 0.00\nP_1=-125.00, 10.00, 0.00\n# DATA DONE\n").getBytes());
        assertEquals(1, model.getTraceCount());
        Trace main = model.getTraces().get(0);
        Trace second = main.getParent();
        // B's start value comes from its own TRACE_BOTTOM, not from trace A's -150.
        assertEquals(-140.0, second.getStartValue(), 0);
        assertEquals(-90.0, value(main, 1), 1e-6);
        Marker marker = (Marker) main.getMarkers().get(0);
        assertSame(second.getPoints().get(1), marker.getPoint());
        // The marker reads its value in trace B's format, giving B's -125 rather than A's -90.
        assertEquals(-125.0, marker.getPositionValue(second.getDataFormat()), 1e-6);
    }

    static String floats(float... values) {
        // Packs the floats as little-endian IEEE 754 and Base64-encodes them, the layout of the
        // Real and Imag elements.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) buffer.putFloat(v);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /** [header][Base64 of the DESede-encrypted XML][9-byte tag][offset of the Base64, little-endian]. */
    static byte[] dat(String xml, String key) throws Exception {
        // Triple DES in ECB mode with PKCS5 padding. Arrays.copyOf cuts the key bytes to 24 or
        // pads them with zero bytes up to 24, the length DESede needs.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 24), "DESede"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("HEAD".getBytes());
        // MIME Base64 breaks lines every 76 characters, so the reader is tested on wrapped text.
        out.write(Base64.getMimeEncoder().encode(cipher.doFinal(xml.getBytes("UTF-8"))));
        out.write("TAG-12345".getBytes());
        // The trailing little-endian int 4 is the offset of the Base64 text, which starts right
        // after the four header bytes.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4).array());
        return out.toByteArray();
    }

    static String reportKey() throws Exception {
        // Reads DataReader's private static key, so the test encrypts with whatever key the reader
        // decrypts with.
        Field key = DataReader.class.getDeclaredField("key");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    /**
     * Real parts 0.1, 0.05 and 0.01 with zero imaginary parts give 20, 26.02 and 40 dB at 1700,
     * 1950 and 2200 MHz. Marker 2 is a delta of 250 MHz from marker 1, which lands it on 2200.
     */
    static final String DAT_XML = "<Measurement><Model>MS2090A/1</Model><SerialNumber>99</SerialNumber>"
            + "<TimeStamp>2021-03-05-14-07-09</TimeStamp><StartFrequency>1700</StartFrequency>"
            + "<StopFrequency>2200</StopFrequency><Trace><Measurement>RL</Measurement><Unit>dB</Unit>"
            + "<Top>0</Top><Bottom>60</Bottom><Real>" + floats(0.1f, 0.05f, 0.01f) + "</Real>"
            + "<Imag>" + floats(0, 0, 0) + "</Imag><Marker number=\"1\" x=\"1950000000\"/>"
            + "<Marker number=\"2\" type=\"Delta\" x=\"250000000\" code=\"0\"/><Limit y=\"-15\"/></Trace></Measurement>";

    @Test
    public void datFileLoads() throws Exception {
        AnritsuModel model = load("s.dat", dat(DAT_XML, reportKey()));
        assertEquals("MS2090A", model.getModel());
        assertEquals("99", model.getSerialNumber());
        // The 14:07:09 timestamp is shown in 12-hour form.
        assertEquals("02:07:09 PM", model.getTime());
        assertEquals("High", model.getPrecision());              // the report's RF immunity
        Trace trace = model.getTraces().get(0);
        assertEquals("Return Loss", trace.getName());
        assertEquals(1950e6, ((MeasurePoint) trace.getPoints().get(1)).getFrequency(), 1);
        assertEquals(20.0, value(trace, 0), 0.01);
        Marker ref = (Marker) trace.getMarkers().get(0);
        Marker delta = (Marker) trace.getMarkers().get(1);
        assertSame(trace.getPoints().get(1), ref.getPoint());
        // The delta marker is placed at 1950 + 250 = 2200 MHz, the last point.
        assertSame(trace.getPoints().get(2), delta.getPoint());     // 1950 + 250 MHz
        assertEquals(-15.0, ((LimitLine) trace.getLimits().get(0)).getPosition(), 0);
    }

    @Test
    public void malformedFilesAreRefused() throws Exception {
        // A wrong key, a missing Real element, a missing Top element and an unknown extension each
        // make the load return null.
        assertNull(load("w.dat", dat(DAT_XML, "another key")));
        assertNull(load("r.dat", dat(DAT_XML.replaceAll("<Real>.*</Real>", ""), reportKey())));
        assertNull(load("t.dat", dat(DAT_XML.replace("<Top>0</Top>", ""), reportKey())));
        assertNull(load("s.txt", VNA.getBytes()));
        // Without a point count the PIM file still loads, but with no traces.
        assertEquals(0, load("p.pim", PIM.replace("UI_DATA_POINTS=3\n", "").getBytes()).getTraceCount());
        // the text parsers stop at the fault and the file is refused too
        assertNull(load("a.pim", PIM.replace("APP_NAME=PIM\n", "").getBytes()));
        // A missing APP_NAME or a non-numeric FREQ_START stops the parser, and the result is null.
        assertNull(load("v.vna", VNA.replace("FREQ_START=1700", "FREQ_START=x").getBytes()));
    }
}
