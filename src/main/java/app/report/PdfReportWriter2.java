/*
 * Collects site records and measurement files, then writes them into one PDF in a reports
 * directory under the app's external files directory, reporting the outcome through a
 * PathCallback. generate hands off to the inner PdfReportGenerator. It creates the file, sets
 * document metadata and fonts, and counts the total pages. It then draws all table pages before
 * all chart pages, sharing the outer pageIndex and totalPages counters. Records with more than
 * four filled fields take two pages, and the same test is used when counting and when drawing.
 * Items must be added before generate is called.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import aligner.site.AnritsuFile;
import aligner.site.AnritsuModel;
import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;
import aligner.site.Trace;
import com.orhanobut.logger.Logger;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import app.pdf.PdfDocument;

public class PdfReportWriter2 {
    /**
     * Raw lists holding SiteRecord and measurement-file objects; the draw loops cast each element
     * back to its type.
     */
    private final List tables = new ArrayList();
    private final List charts = new ArrayList();
    private final ReportTask generator;
    private final Activity activity;
    /**
     * The 1-based number of the next page to draw. It is shared by both draw loops and checked
     * after drawing to tell whether anything was written.
     */
    private int pageIndex;
    /**
     * Computed before any drawing starts and passed to the page writers.
     */
    private int totalPages;
    private String reportFolder;

    public PdfReportWriter2(String path, Activity activity) {
        this.activity = activity;
        this.generator = new PdfReportGenerator(path);
    }

    public void addChart(AnritsuFile measurement) {
        this.charts.add(measurement);
    }

    public void addTable(SiteRecord site) {
        this.tables.add(site);
    }

    /**
     * The path given here replaces the folder set when the generator was constructed.
     */
    public void generate(Context context, String path, PathCallback callback) {
        this.reportFolder = path;
        this.generator.generate(context, path, callback);
    }

    private interface ReportTask {
        void generate(Context context, String path, PathCallback callback);
    }

    private class PdfReportGenerator implements ReportTask {
        public PdfReportGenerator(String path) {
            reportFolder = path;
        }

        private void drawTables(Context context, PdfDocument document, PathCallback callback, Font title, Font header, Font label, Font text) {
            PdfReportWriter writer = new PdfReportWriter(context, reportFolder, document, totalPages);
            for (Object obj : tables) {
                SiteRecord record = (SiteRecord) obj;
                writer.writePageOne(record, pageIndex, title, header, label, text);
                // The page number advances after each page. For example, two records, one of which
                // needs a second page, use pages 1 to 3, and the charts then start at page 4.
                pageIndex++;

                // Records with more than four filled fields continue on a second page.
                if (record.countFilledFields(context) > 4) {
                    writer.drawPageTwo(record, pageIndex, title, header, label, text);
                    ++pageIndex;
                }
            }
        }

        private void drawCharts(Context context, PdfDocument document, PathCallback callback, Font title, Font header, Font label, Font text) {
            app.report.ReportGenerator generator = new app.report.ReportGenerator(context, reportFolder, document, totalPages);

            for (Object obj : charts) {
                AnritsuFile file = (AnritsuFile) obj;
                // A measurement that fails to load is skipped, with no page and no message.
                AnritsuModel model = file.loadMeasurement(context, false);
                if (model != null) {
                    // Only non-Smith models get a page. For a Smith chart, the first trace's
                    // measurement name is reported through onTextChosen and pageIndex does not
                    // advance.
                    if (model.isNotSmith()) {
                        generator.addAnritsu(model, pageIndex, title, header, label, text);
                        pageIndex++;
                    } else {
                        Trace trace = (Trace) model.getTraces().get(0);
                        callback.onTextChosen(String.format("Chart type '%s' not supported.", trace.getMeasurement()));
                    }
                }
            }
        }

        private File createReportFile(Context context, String path) {
            // The file name is built from the path, the current time and the pdf extension.
            String fileName = AppUtils.buildFileName(path, new Date(), "pdf");
            Logger.d("createReportFile(%s)...", fileName);

            try {
                File reportsDir = new File(context.getExternalFilesDir(null), FileSurveyRepository.getInstance(context).getReportsDir(context, path));
                Logger.d("Created report path(%s) file(%s)...", reportsDir.getPath(), fileName);

                // Returns null when the directory cannot be ensured or an exception occurs; both
                // cases are logged.
                if (AppUtils.ensureDirectory(reportsDir))
                    return new File(reportsDir, fileName);
                else
                    Logger.e("Error ensuring folder exists...");

            } catch (Exception ex) {
                Logger.e("Problem creating report file(%s):%s", fileName, ex.getMessage());
                FirebaseCrashlytics.getInstance().log("PDFReportWriter createReportFile() " + ex.getMessage());
            }

            return null;
        }

        @Override
        public void generate(final Context context, final String path, final PathCallback callback) {
            PdfDocument document;
            // A null file makes the FileOutputStream constructor throw, which the catch below
            // handles.
            File file = createReportFile(context, path);
            Font titleFont = null;
            Font headerFont = null;
            Font labelFont = null;
            Font textFont = null;
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                document = new PdfDocument(new BufferedOutputStream(stream));
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String contractor = preferences.getString(context.getString(R.string.pref_key_contractor_info), "");

                // Only the first line of the contractor preference becomes the author, and only
                // when it is not empty.
                if (!contractor.isEmpty()) {
                    String[] lines = contractor.split("\n");
                    if (!lines[0].isEmpty()) {
                        document.setAuthor(lines[0]);
                    }
                }

                document.setTitle(PdfReportWriter2.this.activity.getResources().getString(R.string.report_title));
                document.setSubject(String.format(PdfReportWriter2.this.activity.getResources().getString(R.string.site_name), path));
                document.setProducer(AppUtils.getDeviceInfo());
                document.setCreator(AppUtils.getAppVersionInfo(context));
                String languageTag = AppUtils.getLanguageTag(context);
                final String fontForLanguage = ReportDrawer.fontForLanguage(languageTag);

                // A language-specific asset font is used only if one exists and there are charts
                // or the language tag is vi. Each Font opens its own asset stream.
                if (fontForLanguage != null && (PdfReportWriter2.this.charts.size() != 0 || languageTag.equalsIgnoreCase("vi"))) {
                    titleFont = new Font(document, context.getAssets().open(fontForLanguage), true);
                    headerFont = new Font(document, context.getAssets().open(fontForLanguage), true);
                    labelFont = new Font(document, context.getAssets().open(fontForLanguage), true);
                    textFont = new Font(document, context.getAssets().open(fontForLanguage), true);
                    Logger.d("pdfReportWriter() anritsu:%d langTag:%s loaded font:%s", PdfReportWriter2.this.charts.size(), languageTag, fontForLanguage);
                }

                // titleFont is still null here when no asset font was loaded, so all four fonts
                // fall back to Helvetica Bold.
                if (titleFont == null) {
                    CoreFont font = CoreFont.HELVETICA_BOLD;
                    titleFont = new Font(document, font);
                    headerFont = new Font(document, font);
                    labelFont = new Font(document, font);
                    textFont = new Font(document, font);

                    Logger.d("pdfReportWriter() anritsu:%d langTag:%s loaded font:%s", PdfReportWriter2.this.charts.size(), languageTag, "CoreFont.HELVETICA_BOLD");
                }

                titleFont.setSize(20.0f);
                headerFont.setSize(14.0f);
                labelFont.setSize(7.0f);
                textFont.setSize(8.0f);



                pageIndex = 1;
                // Starts with one page per record and chart, then adds one for each record that
                // needs a second page. For example, 3 records, 2 of them over four filled fields,
                // plus 2 charts give 3 + 2 + 2 = 7.
                totalPages = tables.size() + charts.size();

                for (Object site : tables) {
                    SiteRecord record = (SiteRecord) site;

                    if (record.countFilledFields(context) > 4) {
                        totalPages++;
                    }
                }

                drawTables(context, document, callback, titleFont, headerFont, labelFont, textFont);
                drawCharts(context, document, callback, titleFont, headerFont, labelFont, textFont);

                // Closing the document finishes writing the PDF through the buffered stream.
                document.close();

                // pageIndex starts at 1, so a value above 1 means at least one page was drawn.
                if (pageIndex > 1)
                    callback.onFileChosen(file);
                else
                    callback.onTextChosen("PDF is empty");

            } catch (Exception ex) {
                // On this path the error is logged and the stream is closed, and the callback is
                // not called.
                FirebaseCrashlytics.getInstance().log("gen PDF Report error " + ex.getMessage());
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
