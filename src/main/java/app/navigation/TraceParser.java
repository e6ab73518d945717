package app.navigation;

import android.util.Base64;
import android.util.Xml;

import aligner.site.AnritsuModel;
import aligner.site.LimitLine;
import aligner.site.Marker;
import aligner.site.Trace;
import app.report.AppUtils;
import app.report.ByteReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the decrypted payload of a .dat file into the model. The payload is XML:
 * <pre>
 * &lt;Measurement&gt;
 *   &lt;BSPVersion/&gt; &lt;Description/&gt; &lt;SerialNumber/&gt; &lt;FileType/&gt; &lt;GPSState&gt;true|false&lt;/GPSState&gt;
 *   &lt;Model/&gt; &lt;OptionsInstalled/&gt; &lt;PackageInfo/&gt; &lt;TimeStamp&gt;yyyy-MM-dd-HH-mm-ss&lt;/TimeStamp&gt;
 *   &lt;FileCreationInfo/&gt; &lt;DisallowUpload/&gt;
 *   &lt;StartFrequency/&gt; &lt;StopFrequency/&gt; (MHz)  &lt;StartDistance/&gt; &lt;StopDistance/&gt;  &lt;DistanceUnits/&gt; (1 = ft)
 *   &lt;Trace&gt;                                 one or more
 *     &lt;TraceNumber/&gt; &lt;Title/&gt; &lt;Description/&gt; &lt;Comment/&gt; &lt;Note/&gt; &lt;Visible/&gt;
 *     &lt;Measurement/&gt;                        chart name, e.g. RL, DTF_RL, PIMvsTime
 *     &lt;Unit/&gt;                               y unit, e.g. dB
 *     &lt;Top/&gt; &lt;Bottom/&gt; &lt;ReferenceValue/&gt; &lt;PeakLevel/&gt;
 *     &lt;Real/&gt; &lt;Imag/&gt; &lt;Time/&gt; &lt;Frequency/&gt; (Hz) &lt;Distance/&gt;
 *                                          Base64 of little-endian 4-byte floats; a missing
 *                                          Frequency or Distance is spread over the model's range
 *     &lt;Marker number="1" type="Ref|Delta" index="2" x="1950000000" y="-20" code="0" kind="0"/&gt;
 *                                          index 0 or less: placed at x (Hz, m or ms); a Delta's x
 *                                          is added to the x of the code-th marker (from 0)
 *     &lt;Limit y="-15" visible="true"/&gt;       a limit line at level y
 *   &lt;/Trace&gt;
 * &lt;/Measurement&gt;
 * </pre>
 * Measurement, Top, Bottom and Real are required in each trace, and Imag too unless the
 * measurement is a PIM or TM one; a trace without them fails the whole parse.
 */
public class TraceParser {
    private Trace trace;
    private float[][] arrays;

    public void parse(InputStream stream, AnritsuModel model) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.END_TAG && tag.equals("Trace")) {
                endTrace(model);
            } else if (event == XmlPullParser.START_TAG) {
                if (tag.equals("Trace")) {
                    trace = new Trace();
                    arrays = new float[5][];
                } else if (tag.equals("Marker")) {
                    trace.addMarker(readMarker(parser));
                } else if (tag.equals("Limit")) {
                    trace.addLimit(readLimit(parser));
                } else if (trace != null) {
                    readTraceValue(tag, parser.nextText().trim());
                } else if (!tag.equals("Measurement")) {
                    readModelValue(model, tag, parser.nextText().trim());
                }
            }
        }
        model.setPrecision("High");
        model.loadTraces();
    }

    private void readModelValue(AnritsuModel model, String tag, String text) {
        switch (tag) {
            case "BSPVersion": model.setBSPVersion(text); break;
            case "Description": model.setDescription(text); break;
            case "SerialNumber": model.setSerialNumber(text); break;
            case "FileType": model.setFileType(text); break;
            case "GPSState": model.setGPSState(Boolean.valueOf(text)); break;
            case "Model": model.setModel(text); break;
            case "OptionsInstalled": model.setOptionsInstalled(text); break;
            case "PackageInfo": model.setPackageInfo(text); break;
            case "TimeStamp": model.setTimeStamp(text); break;
            case "FileCreationInfo": model.setFileCreationInfo(text); break;
            case "DisallowUpload": model.setDisallowUpload(text); break;
            case "StartFrequency": model.setStartFrequency(Double.parseDouble(text)); break;
            case "StopFrequency": model.setStopFrequency(Double.parseDouble(text)); break;
            case "StartDistance": model.setStartDistance(Double.parseDouble(text)); break;
            case "StopDistance": model.setStopDistance(Double.parseDouble(text)); break;
            case "DistanceUnits": model.setDistanceUnits(Integer.parseInt(text)); break;
            default: break;
        }
    }

    private void readTraceValue(String tag, String text) throws Exception {
        switch (tag) {
            case "TraceNumber": trace.setTraceNumber(text); break;
            case "Title": trace.setTitle(text); break;
            case "Description": trace.setDescription(text); break;
            case "Comment": trace.setComment(text); break;
            case "Note": trace.setNote(text); break;
            case "Visible": trace.setVisible(Boolean.parseBoolean(text)); break;
            case "Measurement":
                trace.setMeasurement(text);
                trace.setName(AppUtils.toChartTitle(text));
                trace.setDataFormat(AppUtils.toMeasurementType(AppUtils.toChartName(text)));
                trace.setDomain(AppUtils.getAxisTypeFor(trace.getDataFormat()));
                break;
            case "Unit": trace.setXLabel(text); break;
            case "Top": trace.setStopValue(Double.valueOf(text)); break;
            case "Bottom": trace.setStartValue(Double.valueOf(text)); break;
            case "ReferenceValue": trace.setReferenceValue(Double.valueOf(text)); break;
            case "PeakLevel": trace.setPeakLevel(Double.valueOf(text)); break;
            case "Real": arrays[0] = readFloats(text); break;
            case "Imag": arrays[1] = readFloats(text); break;
            case "Time": arrays[2] = readFloats(text); break;
            case "Frequency": arrays[3] = readFloats(text); break;
            case "Distance": arrays[4] = readFloats(text); break;
            default: break;
        }
    }

    private static float[] readFloats(String base64) throws Exception {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        float[] values = new float[bytes.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = ByteReader.readFloat(bytes, i * 4);
        }
        return values;
    }

    private static Marker readMarker(XmlPullParser parser) {
        Marker marker = new Marker();
        marker.setMarkerNumber(Integer.parseInt(parser.getAttributeValue(null, "number")));
        marker.setMarkerType("Delta".equals(parser.getAttributeValue(null, "type"))
                ? Marker.MarkerType.Delta : Marker.MarkerType.Ref);
        marker.setIndex(intAttribute(parser, "index"));
        marker.setBaseMarkerIndex(intAttribute(parser, "code"));
        marker.setTraceGeneration(intAttribute(parser, "kind"));
        marker.setDistanceValue(doubleAttribute(parser, "x"));
        marker.setFallbackValue(doubleAttribute(parser, "y"));
        return marker;
    }

    private static LimitLine readLimit(XmlPullParser parser) {
        LimitLine limit = new LimitLine();
        double y = doubleAttribute(parser, "y");
        limit.setMode(LimitLine.LineMode.PointBased);
        limit.setVisible(!"false".equals(parser.getAttributeValue(null, "visible")));
        limit.setPosition(y);
        limit.setText(String.format(Locale.US, "Limit: %.2f", y));
        return limit;
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static double doubleAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? 0 : Double.parseDouble(value);
    }

    private void endTrace(AnritsuModel model) {
        trace.setStation(model);
        trace.setPointCount(arrays[0].length);
        model.addTrace(trace);
        trace.loadFromArrays(model, arrays[0], arrays[1], arrays[2], arrays[3], arrays[4]);
        trace.validateMarkers();
        trace = null;
    }
}
