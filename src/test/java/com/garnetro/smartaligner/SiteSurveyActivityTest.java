/*
 * Tests SiteSurveyActivity by driving its add dialog, list clicks and edit, delete and report
 * buttons, then checking the results in a FileSurveyRepository and in files under the external
 * files folder. The repository shows what the activity wrote, so both use the same store. setUp
 * adds North and South before the activity is built, so list positions 0 and 1 are North and South
 * in every test. The helpers share the activity and list fields, and check only works after layOut
 * has made the list create its rows.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import aligner.site.AntennaSite;
import aligner.site.FileSurveyRepository;
import aligner.site.FileSurveyRepositoryTest;

@RunWith(RobolectricTestRunner.class)
public class SiteSurveyActivityTest {
    private SiteSurveyActivity activity;
    private FileSurveyRepository repository;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // the defaults MainActivity writes at start (export format 1, ...)
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, true);
        // Each test starts from a repository made by FileSurveyRepositoryTest.freshRepository. The
        // site folders the assertions look for lie under the activity's external files folder.
        repository = FileSurveyRepositoryTest.freshRepository(RuntimeEnvironment.getApplication());
        // FileProvider caches its roots, which lie in the previous test's folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Both sites are stored before the activity starts, so its list shows them when it first
        // loads.
        repository.addSite(new AntennaSite("North"), RuntimeEnvironment.getApplication());
        repository.addSite(new AntennaSite("South"), RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SiteSurveyActivity.class).setup().get();
        list = activity.findViewById(R.id.site_list);
    }

    /**
     * Runs the main-looper work the activity posted, then measures the list and lays it out at 480
     * by 800. ListView creates child rows only during layout, so getChildAt returns nothing before
     * this runs.
     */
    private void layOut() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /**
     * The list is never scrolled, so the child index is the same as the adapter position. Position
     * 0 is North and position 1 is South.
     */
    private void check(int position) {
        layOut();
        ((CheckBox) list.getChildAt(position).findViewById(R.id.site_list_item_delete_check)).setChecked(true);
    }

    /**
     * Opens the add dialog from the menu item and types the name into the dialog's view, which
     * must be an EditText. It confirms with the positive button and then idles the looper so the
     * add and the list refresh run.
     */
    private void addSite(String name) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_site));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsSitesRefusingBadAndExistingNames() {
        // Spaces and parentheses are accepted, and the site gets a folder named exactly as the
        // site, holding its survey CSV.
        addSite("East (2)");
        assertTrue(repository.hasSite("East (2)"));
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(new File(activity.getExternalFilesDir(null), "antennaSitesDB/East (2)/antennaSurveysDB.csv").exists());

        // A slash is refused with the site_name_invalid toast and no site is stored.
        addSite("West/1");
        assertFalse(repository.hasSite("West/1"));
        assertEquals(activity.getString(R.string.site_name_invalid), ShadowToast.getTextOfLatestToast());

        // A duplicate name gets the site_name_exists toast, so the count stays at 3: North, South
        // and East (2).
        addSite("North");
        assertEquals(activity.getString(R.string.site_name_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(3, repository.getSiteCount());
    }

    @Test
    public void opensASite() {
        layOut();
        // Position 1 is South. Tapping it starts AntennasActivity with the site name in the
        // SITE_NAME extra.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AntennasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("South", next.getStringExtra("SITE_NAME"));
    }

    @Test
    public void deletesTheSelectedSites() {
        // The edit button turns on select mode. check(0) marks North, delete asks for
        // confirmation, the positive button confirms it, and idling runs the deletion.
        activity.findViewById(R.id.list_edit_button).performClick();
        check(0);
        activity.findViewById(R.id.list_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, repository.getSiteCount());
        assertEquals("South", repository.getSite(0).name);
        // Deleting removes the site's folder from disk as well as its entry in the repository.
        assertFalse(new File(activity.getExternalFilesDir(null), "antennaSitesDB/North").exists());
    }

    @Test
    public void exportsAndSharesTheSelectedSites() {
        // The first press of the report button turns on select mode. The second press, with South
        // checked, exports and shares the checked sites.
        activity.findViewById(R.id.list_report_button).performClick();
        check(1);
        activity.findViewById(R.id.list_report_button).performClick();

        // The started intent is a chooser whose EXTRA_INTENT holds the ACTION_SEND_MULTIPLE share.
        // Its one stream URI goes through the app's FileProvider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString().startsWith("content://com.garnetro.smartaligner.provider/"));
        assertTrue(new File(repository.getSite(1).getExportPath()).exists());
        // After sharing, the adapter leaves select mode.
        assertFalse(activity.getListAdapter().isSelectMode());
    }
}
