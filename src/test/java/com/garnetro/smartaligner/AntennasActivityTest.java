/*
 * Robolectric tests of AntennasActivity, the list of one site's antenna records followed by its
 * imported trace files, and of the screens it opens for details, import, PDF viewing and report
 * mailing. setUp builds site "Hill" on disk with one record, a VNA return-loss trace and a text
 * file. It then opens the list through AppNavigator, as a parent screen would. next and started
 * take each child screen from the shadow's start-for-result queue and keep its intent, and
 * giveBack returns the child's result under that intent, so the two calls pair up per screen.
 * Records are checked in antennaSurveysDB.csv, whose first row is a header, and deleted ones in a
 * date-named archive file.
 */
package com.garnetro.smartaligner;

import static com.garnetro.smartaligner.QuickMeasureActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.opencsv.CSVReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import aligner.site.FileSurveyRepository;
import aligner.site.FileSurveyRepositoryTest;
import aligner.site.SiteRecord;
import app.navigation.AppNavigator;
import app.report.AppUtils;
import app.report.PdfReportTest;
import app.view.AntennaEditableField;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PDFViewActivityTest.ShadowPdfProcessor.class, PDFViewActivityTest.ShadowOpenPfd.class})
public class AntennasActivityTest {
    private Application app;
    private File site;
    private AntennasActivity activity;
    private ListView list;
    // The intent of the last child screen taken by started. giveBack and the result deliveries
    // reuse it, so it must belong to the screen being answered.
    private Intent request;

    /** Site "Hill": one record (sector S1, position P1, azimuth 120, tolerance 5), a trace and a text file. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it resolved in a static cache; each test has its own files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        site = new File(app.getExternalFilesDir(null), "antennaSitesDB/Hill");
        new File(site, "anritsu").mkdirs();
        Files.write(new File(site, "anritsu/rl.vna").toPath(),
                String.format(PdfReportTest.VNA, "RETURNLOSS", "RL", PdfReportTest.RL_DATA).getBytes());
        Files.write(new File(site, "anritsu/notes.txt").toPath(), "notes".getBytes());
        SiteRecord record = new SiteRecord("Hill");
        String[] values = {"S1", "P1", "120", "5", "-2"};
        // The values fill fields 2 to 6 in order, so field 2 holds the sector "S1" and field 4 the
        // azimuth "120".
        for (int i = 0; i < values.length; i++) record.fields.get(i + 2).value = values[i];
        // Written with one fresh repository and read with another, so the list sees only what
        // reached the disk.
        FileSurveyRepositoryTest.freshRepository(app).saveSurvey(record, app);
        FileSurveyRepository store = FileSurveyRepositoryTest.freshRepository(app);     // as the app finds it on disk

        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        AppNavigator.openAntennas(parent, store.getSite(0));
        // openAntennas only starts an intent from parent. That intent is taken and built into the
        // list screen under test.
        activity = Robolectric.buildActivity(AntennasActivity.class, shadowOf(parent).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.antenna_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen `from` asked for under `code`; kept for {@link #giveBack}. */
    private Intent started(Activity from, Class<?> screen, int code) {
        // Takes the next start-for-result off the shadow's queue, so each call consumes one start
        // and fails if the code or target screen differs.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return request = started.intent;
    }

    private <T extends Activity> T next(Activity from, Class<T> screen, int code) {
        return Robolectric.buildActivity(screen, started(from, screen, code)).setup().get();
    }

    private void giveBack(Activity to, Activity screen) {
        // Hands the child's own result code and intent to the caller under the stored request, as
        // when the child finishes.
        shadowOf(to).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private int rows() {
        return list.getAdapter().getCount();
    }

    private View row(int position) {
        // No convertView is given, so each call inflates a new view. title and check work on these
        // throwaway views, whose listeners still act on the list for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.antenna_list_item_title)).getText().toString();
    }

    private void check(int position) {
        row(position).findViewById(R.id.antenna_list_item_delete_check).performClick();
    }

    private void longPress(int position, int menuItem) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
    }

    private static void answer(int button) {
        // Idling afterwards runs the work the click posts, such as finishing a screen or
        // refreshing the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static AntennaEditableField field(Activity details, int row) {
        // Children of antenna_details_fields in order: 0 is the sector, 2 the azimuth, 3 the
        // azimuth tolerance, 4 the tilt, 5 the roll and 6 the electrical tilt.
        return (AntennaEditableField) ((ViewGroup) details.findViewById(R.id.antenna_details_fields)).getChildAt(row);
    }

    private List<String[]> surveys() throws Exception {
        return csv(new File(site, "antennaSurveysDB.csv"));
    }

    private static List<String[]> csv(File file) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    @Test
    public void listShowsRecordsThenFilesAndAnAddedAntennaIsSavedWithItsSignedValues() throws Exception {
        assertEquals("Site Hill", activity.getActionBar().getTitle().toString());
        // The record comes first, then the files in name order: notes.txt before rl.vna.
        assertEquals(3, rows());
        assertEquals("Sector S1, position P1", title(0));
        assertEquals("No measurement data", ((TextView) row(0).findViewById(R.id.antenna_list_item_timestamp)).getText().toString());
        assertEquals("notes.txt", title(1));
        assertEquals("rl.vna", title(2));

        shadowOf(activity).clickMenuItem(R.id.action_add_antenna);
        // Adding starts the details screen with request code 1002, and an existing record opens
        // with 1001. Sixteen field rows are shown.
        AntennaDetailsActivity details = next(activity, AntennaDetailsActivity.class, 1002);
        assertEquals(16, ((ViewGroup) details.findViewById(R.id.antenna_details_fields)).getChildCount());
        String[] typed = {"S2", "P2", "200", null, "3", "2", "4"};
        // The null entry skips field 3, the tolerance, which cannot be edited.
        for (int i = 0; i < typed.length; i++) if (typed[i] != null) field(details, i).setText(typed[i]);
        assertFalse(field(details, 3).isEditEnabled());                          // azimuth tolerance is shown only
        field(details, 4).findViewById(R.id.btn_dir_right).performClick();       // tilt down
        field(details, 5).findViewById(R.id.btn_dir_left).performClick();        // roll counter-clockwise
        field(details, 6).findViewById(R.id.btn_dir_right).performClick();       // electrical tilt down
        assertEquals("3", field(details, 4).getText());
        shadowOf(details).clickMenuItem(R.id.action_save_antenna);
        giveBack(activity, details);
        assertEquals(4, rows());
        assertEquals("Sector S2, position P2", title(1));
        // Row 2 of the CSV is the new record, after the header and the first record. The direction
        // buttons set the sign: tilt down gives "-3.0", the roll stays "2", electrical tilt down
        // gives "-4.0", and the unset tolerance stays empty.
        assertArrayEquals(new String[] {"Hill", "S2", "P2", "200", "", "-3.0", "2", "-4.0"},
                Arrays.copyOfRange(surveys().get(2), 1, 9));

        // leaving with changes asks first; No keeps the record as it was
        list.performItemClick(null, 1, 0);
        details = next(activity, AntennaDetailsActivity.class, 1001);
        // The stored "-3.0" is shown as its magnitude, "3.0", with the direction kept by the
        // buttons.
        assertEquals("3.0", field(details, 4).getText());
        field(details, 0).setText("S3");
        details.onBackPressed();
        assertEquals(app.getString(R.string.save_changes),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No discards the edit, so record 1 still has "S2" in field 2 on disk.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(details.isFinishing());
        assertEquals("S2", FileSurveyRepository.getInstance(app).getSurvey("Hill", 1).fields.get(2).value);
    }

    @Test
    public void alignTargetCalcAndPhotosWriteTheirResultsIntoTheRecord() throws Exception {
        list.performItemClick(null, 0, 0);
        AntennaDetailsActivity details = next(activity, AntennaDetailsActivity.class, 1001);
        SiteRecord record = FileSurveyRepository.getInstance(app).getSurvey("Hill", 0);

        field(details, 2).findViewById(R.id.btn_dir_right).performClick();
        // The azimuth's right button starts the target calculator with code 1006 and the current
        // azimuth, 120.
        assertEquals("120", started(details, TargetCalcActivity.class, 1006).getStringExtra("TARGET_AZIMUTH"));
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("ANTENNA_DETAILS_TARGET_AZIMUTH", "90.0").putExtra("ANTENNA_DETAILS_TARGET_TILT", "-0.5"));
        assertEquals("90.0", field(details, 2).getText());
        // The returned tilt "-0.5" shows as its magnitude "0.5", while the align request below
        // still carries the signed value.
        assertEquals("0.5", field(details, 4).getText());

        details.findViewById(R.id.antenna_details_align_button).performClick();
        // Align starts Quick Measure with code 1003, passing the target azimuth and the signed
        // tilt.
        Intent align = started(details, QuickMeasureActivity.class, 1003);
        assertEquals("90.0", align.getStringExtra("ANTENNA_DETAILS_TARGET_AZIMUTH"));
        assertEquals("-0.5", align.getStringExtra("ANTENNA_DETAILS_TARGET_TILT"));
        // Quick Measure fills the record it loads by site and index, then returns OK
        record.fields.get(18).value = "2024y03m05d";
        record.fields.get(20).value = "91.0";
        shadowOf(details).receiveResult(align, Activity.RESULT_OK, null);
        // Once a measurement is stored, twelve measurement rows appear and the azimuth field is
        // locked. The row saved to the CSV holds the new azimuth, tolerance and tilt in columns 4
        // to 6, and "91.0" in column 20.
        assertEquals(12, ((ViewGroup) details.findViewById(R.id.antenna_details_measurements)).getChildCount());
        assertFalse(field(details, 2).isEditEnabled());
        String[] stored = surveys().get(1);
        assertArrayEquals(new String[] {"90.0", "5", "-0.5"}, Arrays.copyOfRange(stored, 4, 7));
        assertEquals("91.0", stored[20]);

        details.findViewById(R.id.antenna_details_photo_button).performClick();
        // The photos screen starts with code 1004 and record index 0.
        assertEquals(0, started(details, AntennaPhotosActivity.class, 1004).getIntExtra("ANTENNA_DETAILS_INDEX_IN_LIST", -1));
        record.fields.get(34).value = "a.jpg";                                   // a picture taken there
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, null);
        // The button counts the photo and map fields, so one a.jpg gives "photos(1);maps(0)".
        assertEquals("photos(1);maps(0)", text(details, R.id.antenna_details_photo_button));
    }

    @Test
    public void longPressDuplicatesAndDeletesAndEditModeDeletesSeveral() throws Exception {
        longPress(1, R.id.antenna_list_item_duplicate_menu);                     // a file row has no copy
        assertEquals(3, rows());
        // The copy is placed right after its original, at row 1, and saved, so the CSV has a
        // header plus two records.
        longPress(0, R.id.antenna_list_item_duplicate_menu);
        assertEquals(4, rows());
        assertEquals("Sector S1, position P1", title(1));
        assertEquals(3, surveys().size());

        longPress(1, R.id.antenna_list_item_delete_menu);
        // Yes removes the copy from the list and the CSV and appends it to today's archive file,
        // which then holds a header and one row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, rows());
        File archive = new File(app.getExternalFilesDir(null),
                "archivedSurveysDB/" + AppUtils.formatDateYmd(new Date()) + "/deletedSurveysDB.csv");
        assertEquals(2, csv(archive).size());

        // In edit mode, select all switches the delete label to "Delete all". Clear all turns it
        // back to "Delete" and swaps which of the two select buttons is shown.
        activity.findViewById(R.id.list_edit_button).performClick();
        activity.findViewById(R.id.list_select_all_button).performClick();
        assertEquals("Delete all", text(activity, R.id.list_delete_button));
        activity.findViewById(R.id.list_clear_all_button).performClick();
        idle();
        assertEquals("Delete", text(activity, R.id.list_delete_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_select_all_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_clear_all_button).getVisibility());
        check(0);
        check(2);
        assertEquals("Delete (2)", text(activity, R.id.list_delete_button));
        // The checked record and rl.vna are deleted together: the trace file leaves the disk, the
        // record goes to the archive (3 rows), and the CSV keeps only its header.
        activity.findViewById(R.id.list_delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertEquals("notes.txt", title(0));
        assertFalse(new File(site, "anritsu/rl.vna").exists());
        assertEquals(3, csv(archive).size());
        assertEquals(1, surveys().size());
    }

    @Test
    public void importedFilesAreListedAndATappedFileShowsItsReportOrAMessage() throws Exception {
        activity.findViewById(R.id.list_anritsu_button).performClick();
        // The import button first shows a help dialog. Its neutral button turns the help off in
        // the stored settings.
        answer(AlertDialog.BUTTON_NEUTRAL);                                      // help: don't show again
        assertFalse(AppUtils.shouldShowImportHelp(app));
        // The importer starts with code 4001 and opens a document picker. Returning the registered
        // content Uri copies trace.pim into the site, so a fourth row appears.
        ImportFilesActivity importer = next(activity, ImportFilesActivity.class, 4001);
        Uri picked = Uri.parse("content://docs.test/document/trace.pim");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PdfReportTest.PIM.getBytes()));
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        giveBack(activity, importer);
        assertEquals(4, rows());
        assertEquals("trace.pim", title(3));

        // the report is shown and then removed; with a test folder it is made there and kept
        File[] pdfs = {new File(site, "anritsu/trace_SA.pdf"), new File(site, "test/trace_SA.pdf")};
        for (File pdf : pdfs) {
            list.performItemClick(null, 3, 0);
            PDFViewActivity viewer = next(activity, PDFViewActivity.class, 5001);
            assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.pdf_view_pages)).getChildCount());
            viewer.onBackPressed();
            giveBack(activity, viewer);
            assertEquals(pdf == pdfs[1], pdf.exists());
            new File(site, "test").mkdir();
        }

        // notes.txt, at row 1, has no report type, so a snackbar message appears instead of a
        // viewer.
        list.performItemClick(null, 1, 0);
        idle();
        assertEquals("Filetype not supported.", text(activity, com.google.android.material.R.id.snackbar_text));
    }

    /** Selects the rows in report mode, asks for the report and waits for what follows it. */
    private void report(int... positions) throws InterruptedException {
        // The first click enters report mode and the second asks for the report for the checked
        // rows.
        activity.findViewById(R.id.list_report_button).performClick();
        for (int position : positions) check(position);
        activity.findViewById(R.id.list_report_button).performClick();
        // The report is built off the main thread, so the loop idles and waits up to 200 × 50 ms =
        // 10 s for the next started activity, then leaves it on the queue for the caller.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void assertEmailed(File pdf) {
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, which is unpacked here
        // to check the subject and the provider Uri of the attachment.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("[Smart Aligner] Alignment report " + pdf.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.garnetro.smartaligner.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void combinedReportIsEmailedOrPreviewedThenEmailed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_report_backup), true).commit();
        // Rows 0 and 2 give a two-page PDF in the site's reports folder, and blank contractor
        // details bring up a toast. With the backup preference on, a copy also goes under the
        // public Documents folder.
        report(0, 2);
        assertEquals(app.getString(R.string.contractor_info_blank), ShadowToast.getTextOfLatestToast());
        File[] reports = new File(site, "reports").listFiles();
        try (PDDocument doc = PDDocument.load(reports[0])) {
            assertEquals(2, doc.getNumberOfPages());                             // the record and the trace
        }
        assertEmailed(reports[0]);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "antenna alignment/reports/" + reports[0].getName()).exists());     // the backup copy

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_report_preview), true).commit();
        // With preview on, the viewer opens first with code 5002. Its email item returns to the
        // list, which then mails the file named in the viewer's PDF_VIEW_FILE_NAME extra.
        report(0);
        PDFViewActivity viewer = next(activity, PDFViewActivity.class, 5002);
        shadowOf(viewer).clickMenuItem(R.id.action_pdf_email);
        giveBack(activity, viewer);
        assertEmailed(new File(request.getStringExtra("PDF_VIEW_FILE_NAME")));
    }
}
