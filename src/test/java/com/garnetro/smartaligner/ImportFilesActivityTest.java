/*
 * Checks ImportFilesActivity end to end: started with a site folder path, it opens the document
 * picker for several files, copies each picked content URI into that folder and reports how many
 * it copied. startImport builds the start intent by asking FileSurveyRepository for the site's
 * folder, and register makes the shadow content resolver serve fixed text for a URI. The picker
 * result is fed back through receiveResult, covering a multi-file ClipData, a single data URI and
 * a cancelled pick.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aligner.site.FileSurveyRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportFilesActivityTest {
    /**
     * These URIs name no real files; their content comes only from register, and the last path
     * segment becomes the name of the copied file.
     */
    private static final Uri TRACE = Uri.parse("content://docs.test/document/trace1.dat");
    private static final Uri NOTES = Uri.parse("content://docs.test/document/notes.txt");

    /** Starts the import as AntennasActivity does and returns the picker request it makes. */
    private Activity startImport(String site) {
        // A plain activity serves only as the Context for FileSurveyRepository, and the path it
        // returns is passed on as IMPORT_FILES_PATH.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        String path = FileSurveyRepository.getInstance(app).getAnritsuDir(app, site);
        Intent start = new Intent(app, ImportFilesActivity.class).putExtra("IMPORT_FILES_PATH", path);
        return Robolectric.buildActivity(ImportFilesActivity.class, start).setup().get();
    }

    private void register(Uri uri, String content) {
        // The stream is registered on the application's content resolver, which the import
        // activity opens the URI through.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
    }

    @Test
    public void copiesThePickedFilesIntoTheSiteFolder() throws Exception {
        register(TRACE, "trace data");
        register(NOTES, "notes");
        Activity activity = startImport("Hill");

        // The activity must start the picker straight away, with ACTION_OPEN_DOCUMENT and multiple
        // selection allowed.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The two picks arrive as ClipData items, with newRawUri holding the first and addItem
        // appending the second, so the expected count is 2.
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("files", TRACE);
        clip.addItem(new ClipData.Item(NOTES));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);

        // The files are expected in antennaSitesDB/Hill/anritsu under the external files
        // directory, the folder that FileSurveyRepository gave for site Hill.
        File dir = new File(activity.getExternalFilesDir(null), "antennaSitesDB/Hill/anritsu");
        assertEquals("trace data", new String(Files.readAllBytes(new File(dir, "trace1.dat").toPath())));
        assertEquals("notes", new String(Files.readAllBytes(new File(dir, "notes.txt").toPath())));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("IMPORTED_FILE_COUNT", 0));
    }

    @Test
    public void aSinglePickCountsOneAndNoPickCancels() throws Exception {
        register(TRACE, "one");
        Activity single = startImport("Dale");
        Intent pick = shadowOf(single).getNextStartedActivityForResult().intent;
        // A single pick arrives in the intent data rather than in ClipData and must still count as
        // one copied file.
        shadowOf(single).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TRACE));
        assertEquals(1, shadowOf(single).getResultIntent().getIntExtra("IMPORTED_FILE_COUNT", 0));
        assertTrue(new File(single.getExternalFilesDir(null), "antennaSitesDB/Dale/anritsu/trace1.dat").exists());

        Activity none = startImport("Dale");
        // A cancelled result with no intent copies nothing, and the activity finishes with
        // RESULT_CANCELED.
        shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }
}
