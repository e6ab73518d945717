/*
 * Exercises the file-backed survey store against real CSV files in the app's external files
 * directory. setUp writes one site folder holding a one-row survey CSV and two instrument files.
 * Each test then clears the store's static singleton by reflection, so getInstance rereads that
 * folder. The tests drive saving, duplicating, updating, archiving, adding and removing sites,
 * exporting in three formats and the parsing rules of readSurveys. They check both the in-memory
 * records and what is written back to disk.
 */
package aligner.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garnetro.smartaligner.R;
import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FileSurveyRepositoryTest {
    /**
     * One fully quoted survey row. The tests address its fields by position: 2 holds S1, 20 holds
     * 121.46, 24 the latitude, 26 the longitude, 28 the height 300.9 and 42 the CRC text.
     */
    static final String ROW = "\"\",\"SiteA\",\"S1\",\"P1\",\"120\",\"5\",\"2\",\"0\",\"4\",\"CarrierX\",\"ContractorY\",\"AntType\",\"SN-1\",\"\",\"\",\"\",\"\",\"\",\"2024-03-05\",\"14:07:09\",\"121.46\",\"T\",\"2.54\",\"0.1\",\"40.4461\",\"N\",\"79.9820\",\"W\",\"300.9\",\"m\",\"\",\"\",\"\",\"20\",\"\",\"\",\"\",\"\",\"1\",\"\",\"\",\"\",\"0x83e2b779\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"0\"";

    private Context ctx;
    private File root;

    /** The store is a process-wide singleton: forget it so the next getInstance reads the disk. */
    public static FileSurveyRepository freshRepository(Context ctx) throws Exception {
        // Reflection reaches the private static field named instance. Setting it to null makes the
        // next getInstance build a new store from the files.
        java.lang.reflect.Field instance = FileSurveyRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return FileSurveyRepository.getInstance(ctx);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates the site and instrument folders on first use; when they already exist the false
        // result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private List<String[]> rows(File file) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            // readAll returns every line including the header, so in the counts below row 0 is the
            // header.
            return reader.readAll();
        }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The store works under this directory, in its antennaSitesDB and archivedSurveysDB
        // folders.
        root = ctx.getExternalFilesDir(null);
        // A '#' header line followed by the one survey row.
        write(new File(root, "antennaSitesDB/SiteA/antennaSurveysDB.csv"), ("#HEADER\n" + ROW + "\n").getBytes());
        // Two one-byte instrument files. By the asserts below, a.pim is listed first and is the
        // only one reported parsable.
        write(new File(root, "antennaSitesDB/SiteA/anritsu/b.txt"), new byte[1]);
        write(new File(root, "antennaSitesDB/SiteA/anritsu/a.pim"), new byte[1]);
    }

    @Test
    public void siteIsLoadedAndSurveysAreSavedUpdatedDuplicatedAndArchived() throws Exception {
        FileSurveyRepository repo = freshRepository(ctx);
        assertEquals(1, repo.getSiteCount());
        assertEquals("SiteA", repo.getSite(0).name);
        // surveyCount is 3: the one survey row plus the two instrument files, the same total
        // countEntries returns.
        assertEquals(3, repo.getSite(0).surveyCount);
        assertEquals(3, repo.countEntries("SiteA"));
        assertEquals(2, repo.countAnritsuFiles("SiteA"));
        assertTrue(repo.getAnritsuFile("SiteA", 0).isParsable());
        assertFalse(repo.getAnritsuFile("SiteA", 1).isParsable());
        // Entries list the surveys first and the files after them, so entry 1 is the first
        // instrument file.
        assertTrue(repo.getEntry("SiteA", 1) instanceof AnritsuFile);
        SiteRecord rec = repo.getSurvey("SiteA", 0);
        // Values are normalised on load: 121.46 is rounded to one decimal, the latitude gets six
        // decimals and 300.9 becomes 300.
        assertEquals("121.5", rec.fields.get(20).value);
        assertEquals("40.446100", rec.fields.get(24).value);
        assertEquals("300", rec.fields.get(28).value);

        // Saving a copy of a loaded record appends it to the same site as survey 1.
        repo.saveSurvey(new SiteRecord(rec), ctx);                 // duplicate
        SiteRecord copy = repo.getSurvey("SiteA", 1);
        // The duplicate does not keep field 20; it comes back empty.
        assertEquals("", copy.fields.get(20).value);
        copy.fields.get(2).value = "S2";
        // The update rewrites the whole site CSV, and the original header line is replaced by the
        // standard header resource.
        repo.updateSurvey(1, copy, ctx);
        File siteCsv = new File(root, "antennaSitesDB/SiteA/antennaSurveysDB.csv");
        List<String[]> saved = rows(siteCsv);
        // Three rows: the header, the original survey and the renamed duplicate.
        assertEquals(3, saved.size());
        assertEquals(ctx.getString(R.string.csv_header_standard), String.join(",", saved.get(0)));
        assertEquals(51, saved.get(2).length);
        assertEquals("S2", saved.get(2)[2]);
        // Reads the raw bytes to confirm the fields are written quoted, not only parsed back
        // equal.
        assertTrue(new String(Files.readAllBytes(siteCsv.toPath())).contains("\"S2\""));

        // The flag is set on the object returned by getSurvey, so archiveSelected only sees it if
        // the store hands out its own instances.
        rec.selected = true;
        repo.archiveSelected("SiteA", ctx);                             // delete
        assertEquals(1, repo.countSurveys("SiteA"));
        // The archive folder is named after today's date, as year, month and day each followed by
        // a letter, so the test builds the same name.
        String day = new SimpleDateFormat("yyyy'y'MM'm'dd'd'", Locale.US).format(new Date());
        List<String[]> archived = rows(new File(root, "archivedSurveysDB/" + day + "/deletedSurveysDB.csv"));
        // The archive holds a header plus the one archived row, which is the original S1 survey.
        assertEquals(2, archived.size());
        assertEquals("S1", archived.get(1)[2]);

        // A fresh store proves that both the archive and the update reached the file.
        repo = freshRepository(ctx);                               // read back from disk
        assertEquals(1, repo.countSurveys("SiteA"));
        assertEquals("S2", repo.getSurvey("SiteA", 0).fields.get(2).value);
    }

    @Test
    public void siteIsAddedAndRemoved() throws Exception {
        FileSurveyRepository repo = freshRepository(ctx);
        repo.addSite(new AntennaSite("SiteB"), ctx);
        File siteB = new File(root, "antennaSitesDB/SiteB");
        // A newly added site gets a CSV holding only the header row.
        assertEquals(1, rows(new File(siteB, "antennaSurveysDB.csv")).size());
        // Saving a record under an unknown site name creates that site, which brings the count to
        // three.
        repo.saveSurvey(new SiteRecord("SiteC"), ctx);               // a new name makes a new site
        assertEquals(3, repo.getSiteCount());
        assertTrue(repo.hasSite("SiteC"));

        // By the asserts that follow, index 1 is SiteB: its folder is deleted while SiteA's CSV
        // stays.
        repo.getSite(1).pendingRemoval = true;
        repo.removeMarkedSites(ctx);
        assertEquals(2, repo.getSiteCount());
        assertFalse(siteB.exists());
        assertTrue(new File(root, "antennaSitesDB/SiteA/antennaSurveysDB.csv").exists());
    }

    private List<String[]> export(FileSurveyRepository repo, String format, String language) throws Exception {
        // exportSite reads the format and the language from the default shared preferences, so
        // both are committed synchronously before it runs.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_key_export_format), format)
                .putString(ctx.getString(R.string.pref_key_app_language), language).commit();
        File file = new File(repo.exportSite(0, ctx));
        // Italian output is separated by ';', so the reader must be given that separator.
        try (CSVReader reader = new CSVReader(new FileReader(file), language.equals("it") ? ';' : ',')) {
            List<String[]> rows = reader.readAll();
            file.delete();
            return rows;
        }
    }

    @Test
    public void siteIsExportedInEachFormat() throws Exception {
        FileSurveyRepository repo = freshRepository(ctx);
        // Format 1 writes the full record, with the CRC text in field 42 carried over unchanged.
        List<String[]> f1 = export(repo, "1", "");
        assertEquals(51, f1.get(1).length);
        assertEquals("0x83e2b779", f1.get(1)[42]);

        List<String[]> f2 = export(repo, "2", "");
        assertEquals(ctx.getString(R.string.csv_header_alt1), String.join(",", f2.get(0)));
        // Format 2 is a 14-column row. The date is month first, the W longitude is negated, the
        // height is cut to an integer, 2.54 becomes -2.5 and 121.46 becomes 121.5.
        assertArrayEquals(new String[]{"SiteA", "S1", "P1", "03/05/2024", "14:07:09", "40.446100", "-79.982000",
                "300", "m", "AMSL", "-2.5", "121.5", "0.1", "A"}, f2.get(1));

        // Format 3 in Italian: -4.0 in column 7, the negated longitude in column 13 and a
        // day-first date in column 15.
        List<String[]> f3 = export(repo, "3", "it");              // Italian: ';' separated
        assertEquals(ctx.getString(R.string.csv_header_alt2), String.join(",", f3.get(0)));
        String[] row = f3.get(1);
        assertEquals("-4.0", row[7]);
        assertEquals("-79.982000", row[13]);
        assertEquals("<1m", row[14]);
        assertEquals("05/03/2024", row[15]);
        assertEquals("Smart Aligner", row[17]);
        SiteRecord rec = repo.getSurvey("SiteA", 0);                // no height and no elevation
        rec.fields.get(28).value = "";
        repo.updateSurvey(0, rec, ctx);
        f3 = export(repo, "3", "");
        // With the height blank the row must still have as many cells as the header, so latitude
        // stays in column 12 instead of shifting left.
        assertEquals(f3.get(0).length, f3.get(1).length);
        assertEquals("40.446100", f3.get(1)[12]);                  // Latitude under Latitude

        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_key_export_format), "").commit();
        // With an empty format exportSite still returns a path, but no file is written there.
        assertFalse(new File(repo.exportSite(0, ctx)).exists());   // no format: no file
    }

    @Test
    public void recordRules() throws Exception {
        // A second row with the latitude in degrees, minutes and seconds and azimuth 122. It keeps
        // the CRC of the original row, so the check must fail for it. The doubled quote is the CSV
        // escape for the seconds sign.
        String dms = ROW.replace("40.4461", "40° 26' 46.3\"\"").replace("121.46", "122");
        // The last argument is the language, which selects the separator. The '#' line is not
        // returned as a record.
        List<SiteRecord> recs = FileSurveyRepository.readSurveys(ctx,
                new StringReader("#x\n" + ROW + "\n" + dms), "");
        assertEquals(2, recs.size());
        assertTrue(recs.get(0).checkCrc());
        assertFalse(recs.get(1).checkCrc());                        // azimuth changed
        // The DMS latitude is converted to decimal degrees: 40 + 26/60 + 46.3/3600 = 40.446194.
        assertEquals("40.446194", recs.get(1).fields.get(24).value);
        // With language "it" a ';'-separated row parses to one record.
        assertEquals(1, FileSurveyRepository.readSurveys(ctx, new StringReader(ROW.replace(',', ';')), "it").size());
        // The blank line yields no record, while the three-field row still becomes one, so three
        // records result.
        recs = FileSurveyRepository.readSurveys(ctx,                // a blank line and a short row
                new StringReader(ROW + "\n\n\"\",\"SiteA\",\"S9\"\n" + dms), "");
        assertEquals(3, recs.size());
        assertEquals("S9", recs.get(1).fields.get(2).value);

        // Each field carries name and hint string resources chosen by its position.
        SiteRecord.Field sector = recs.get(0).fields.get(2);
        assertEquals(R.string.sector, sector.nameRes);
        assertEquals(R.string.sector_hint, sector.hintRes);
        assertEquals(R.string.date, recs.get(0).fields.get(18).nameRes);

        SiteRecord rec = recs.get(0);
        // Three map values and two photo names make five filled fields, which the record splits
        // into 3 high and 2 low.
        for (int i : new int[]{34, 35, 44}) rec.fields.get(i).value = "map_" + i;
        for (int i : new int[]{36, 49}) rec.fields.get(i).value = "p.jpg";
        assertEquals(5, rec.countFilledFields(ctx));
        assertEquals(3, rec.getCountHigh());
        assertEquals(2, rec.getCountLow());
    }
}
