/*
 * Opens SettingsActivity from a plain intent and works its preference list the way a user would.
 * tapPreference finds a row by its key in the list adapter and clicks it, and dialogList returns
 * the list of whatever dialog that click opened. Values are then read back through AppUtils and
 * the preference summaries. The logo cases write PNG files to the public Downloads folder for the
 * picker and check the copies made in the app's files directory. The language case changes the JVM
 * default locale, which restoreLocale puts back after each case.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.report.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Captured per instance, and JUnit makes a new instance for each case, so each case restores
     * the locale it started with.
     */
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    /** Opened the way AppNavigator.openSettings starts it. */
    private static SettingsActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
    }

    private static void tap(ListView list, int position) {
        // Builds the row from the adapter rather than from the list's children, so the row need
        // not be laid out; idling then runs whatever the click posted, such as a dialog.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference row of the given key on the settings screen; returns its position. */
    private static int tapPreference(SettingsActivity activity, int keyId) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Scans every adapter entry, and entries that are not Preferences fail the instanceof
        // check. The position is returned because the logo cases reuse it to rebuild that row.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && activity.getString(keyId).equals(((Preference) item).getKey())) {
                tap(list, i);
                return i;
            }
        }
        // Fails the case rather than returning a position when the key is not on the screen.
        throw new AssertionError("no preference " + activity.getString(keyId));
    }

    private static ListView dialogList() {
        // Assumes the latest dialog is an AlertDialog holding a list, as the list preferences here
        // open.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void switchAndListStoreTheirValues() {
        SettingsActivity activity = open();
        // Simulation mode starts on; one tap on its row turns it off.
        assertTrue(AppUtils.isSimulationModeEnabled(activity));

        tapPreference(activity, R.string.pref_key_simulation_mode);
        assertFalse(AppUtils.isSimulationModeEnabled(activity));

        tapPreference(activity, R.string.pref_key_export_format);
        // Position 2 is the third entry, stored as "3"; the summary follows the choice.
        tap(dialogList(), 2);
        assertEquals("3", AppUtils.getExportFormat(activity));
        assertEquals(activity.getString(R.string.export_format_alt2),
                activity.findPreference(activity.getString(R.string.pref_key_export_format)).getSummary().toString());
    }

    @Test
    public void defaultsMatchWhatTheCodeAssumes() {
        Context context = RuntimeEnvironment.getApplication();
        // readAgain true applies the XML defaults even if they were applied before, so the getters
        // see exactly those values.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        assertEquals("1", AppUtils.getExportFormat(context));
        assertTrue(AppUtils.isUsbDataCableEnabled(context));
        assertTrue(AppUtils.shouldShowImportHelp(context));
        assertEquals("", AppUtils.getLogoName(context));
        assertEquals("", AppUtils.getAppLanguageSetting(context));
        assertEquals("192.168.121.1", prefs.getString(context.getString(R.string.pref_key_wifi_address), null));
        assertEquals("23", prefs.getString(context.getString(R.string.pref_key_wifi_port), null));
        assertEquals("smartaligner", prefs.getString(context.getString(R.string.pref_key_wifi_ssid_prefix), null));
    }

    @Test
    public void customLogoIsPickedCopiedAndShown() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "logo.png"))) {
            // A 320 by 180 PNG in Downloads gives the picker a file to offer.
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingsActivity activity = open();
        int row = tapPreference(activity, R.string.pref_key_logo_name);

        ListView logos = dialogList();
        // Three choices, in this order: none, custom and a named logo.
        assertEquals(3, logos.getAdapter().getCount());
        assertEquals(activity.getString(R.string.logo_none), logos.getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.logo_custom), logos.getAdapter().getItem(1).toString());
        assertEquals(activity.getString(R.string.logo_swisscom), logos.getAdapter().getItem(2).toString());
        View saved = logos.getAdapter().getView(0, null, logos);
        // Row 0, none, is checked because nothing has been chosen yet.
        assertTrue(((CheckedTextView) saved.findViewById(R.id.check)).isChecked());
        // a recycled row shows its own choice mark
        assertFalse(((CheckedTextView) logos.getAdapter().getView(2, saved, logos).findViewById(R.id.check)).isChecked());
        TextView choose = logos.getAdapter().getView(1, null, logos).findViewById(R.id.btn_image_set);
        assertEquals(View.VISIBLE, choose.getVisibility());

        choose.performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's content view holds a list as its first child, and its first entry is
        // tapped.
        tap((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0), 0);

        // Picking a file closes the chooser, copies the image to custom_logo.png and
        // contractor_logo.png, stores "custom" and updates the summary and the row icon.
        assertFalse(chooser.isShowing());
        assertTrue(new File(activity.getExternalFilesDir(null), "custom_logo.png").length() > 0);
        assertTrue(new File(activity.getExternalFilesDir(null), "contractor_logo.png").length() > 0);
        assertEquals("custom", AppUtils.getLogoName(activity));
        Preference logo = activity.findPreference(activity.getString(R.string.pref_key_logo_name));
        assertEquals(activity.getString(R.string.logo_custom), logo.getSummary().toString());
        // Rebuilding the row at the position tapPreference returned shows the icon is now set.
        ImageView icon = activity.getListView().getAdapter().getView(row, null, activity.getListView()).findViewById(android.R.id.icon);
        assertNotNull(icon.getDrawable());

        // a second file picked replaces the preview
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "logo.png"))) {
            // Half the first size, so the width tells the new preview from the old one.
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choose.performClick();
        tap((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), 0);
        ImageView preview = logos.getAdapter().getView(1, null, logos).findViewById(R.id.listImage);
        // A width of 160 shows the preview was reloaded from the second file, not kept from the
        // 320 px first one.
        assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void savedLogoStaysWhenPickedAgain() {
        SettingsActivity activity = open();
        String swisscom = activity.getString(R.string.logo_swisscom);
        tapPreference(activity, R.string.pref_key_logo_name);
        tap(dialogList(), 2);
        // The positive button confirms the named logo, which is then stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(swisscom, AppUtils.getLogoName(activity));

        tapPreference(activity, R.string.pref_key_logo_name);
        // Tapping the already saved row again leaves the stored value unchanged.
        tap(dialogList(), 2);
        assertEquals(swisscom, AppUtils.getLogoName(activity));
    }

    @Test
    public void bindingTheLogoRowAsksForNoRedraw() {
        SettingsActivity activity = open();
        ListView list = activity.getListView();
        int row = tapPreference(activity, R.string.pref_key_logo_name);
        ShadowDialog.getLatestDialog().dismiss();
        // An array, so the anonymous observer can count into it.
        final int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Binding the logo row must not notify observers, so the count stays at zero.
        list.getAdapter().getView(row, null, list);
        assertEquals(0, changes[0]);
    }

    @Test
    public void choosingALanguageAppliesIt() {
        SettingsActivity activity = open();
        tapPreference(activity, R.string.pref_key_app_language);
        // Position 2 stores "it", and the choice also changes the default Locale and the
        // activity's resource configuration.
        tap(dialogList(), 2);

        assertEquals("it", AppUtils.getAppLanguageSetting(activity));
        assertEquals("it", Locale.getDefault().getLanguage());
        assertEquals("it", activity.getResources().getConfiguration().locale.getLanguage());
    }
}
