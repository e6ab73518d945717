/*
 * Wraps one instrument file, known by its name and path, and turns it into a measurement model
 * when asked. The constructor marks the file parsable when its name ends in one of four
 * extensions. loadMeasurement picks a parser by the extension of the path. That parser fills a new
 * model that already holds the file's path and name. The method returns null for any other
 * extension, or when reading or parsing throws. For "dat" files the content is decrypted and its
 * tags are spaced before parsing, and a copy can be written first.
 */
package aligner.site;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import app.navigation.PimFileParser;
import app.navigation.SetupFileParser;
import app.navigation.TraceParser;
import app.report.DataReader;
import app.report.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class AnritsuFile extends Survey
{
    /**
     * Lower-case list; the constructor lower-cases the suffix before the lookup, so "DAT" also
     * matches.
     */
    private static List parsableExtensions = Arrays.asList("dat", "pim", "vna", "tm");

    private String name;
    private String path;
    private boolean parsable;

    AnritsuFile(String name, String path)
    {
        this.name = name;
        this.path = path;
        selected = false;
        parsable = false;
        String ext = AppUtils.getSuffixAfterDot(name);
        // A name with no suffix or an empty one leaves parsable false.
        if (ext != null && !ext.isEmpty())
        {
            parsable = parsableExtensions.contains(ext.toLowerCase());
        }
    }

    /**
     * saveCopy only has an effect for "dat" files, and callers must handle a null result.
     */
    public AnritsuModel loadMeasurement(Context context, boolean saveCopy)
    {
        AnritsuModel am = new AnritsuModel();
        am.setFilePath(path);
        am.setFileName(name);

        try
        {
            String ext = AppUtils.getFileExtension(path);
            // If getFileExtension returned null this call would throw, and the catch below turns
            // that into a null result.
            if (ext.equalsIgnoreCase("dat"))
            {
                DataReader dr = new DataReader();
                byte[] bytes = dr.decryptReport(context, path);

                // separate adjacent opening tags with a space
                String xml = new String(bytes).replaceAll("><([^/!])", "> <$1");
                // The text is encoded in the platform charset, decoded as UTF-8 and encoded again
                // before parsing.
                bytes = xml.getBytes();
                String utf8 = new String(bytes, "UTF-8");
                bytes = utf8.getBytes();

                TraceParser tp = new TraceParser();
                // The copy holds the spaced bytes the parser is about to read, and it is skipped
                // when decryption yields nothing.
                if (saveCopy && bytes.length > 0) { saveTestCopy(context, bytes); }

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                tp.parse(bais, am);

            } else if (ext.equalsIgnoreCase("pim"))
            {
                PimFileParser pfp = new PimFileParser();
                Path target = Paths.get(path);
                ByteArrayInputStream bais = new ByteArrayInputStream(Files.readAllBytes(target));
                pfp.read(bais, am);

            } else if (ext.equalsIgnoreCase("vna"))
            {
                SetupFileParser sfp = new SetupFileParser();
                Path target = Paths.get(path);
                InputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(target));
                sfp.parse(inputStream, am);

            } else if (ext.equalsIgnoreCase("tm"))
            {
                PimFileParser pfp = new PimFileParser();
                Path target = Paths.get(path);
                InputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(target));
                // "tm" files use the pim parser, with both values zeroed first so any value it
                // leaves unset reads 0.0.
                am.setPrimaryValue(0.0); am.setSecondaryValue(0.0);
                pfp.read(inputStream, am);
            } else { return null; }
            return am;
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Swaps the path's next-to-last segment for "test" and its extension for ".xml", so
     * /data/site/a.dat becomes /data/test/a.xml, then asks the media scanner to index that file. A
     * path with fewer than two segments makes the index negative, and the outer catch absorbs it.
     */
    private void saveTestCopy(Context context, byte[] bytes)
    {
        try {
            String[] parts = path.split(File.separator);
            parts[parts.length - 2] = "test";
            String tpath = AppUtils.removeExtension(TextUtils.join(File.separator, parts)) + ".xml";
            try (FileOutputStream stream = new FileOutputStream(tpath)) {
                stream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaScannerConnection.scanFile(
                    context,
                    new String[] { tpath },
                    null,
                    null);
        } catch (Exception e) { }
    }
}
