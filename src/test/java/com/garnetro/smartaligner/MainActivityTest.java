/*
 * Launches MainActivity the way the launcher does, then checks its home screen, the preference
 * defaults it writes, its runtime permission flow, and what its buttons, menu and back key do.
 * Before every case the USB data cable preference is set off. launch() then runs the activity
 * through setup and drains the main looper, so each case inspects a settled screen. Permission
 * cases read the last request recorded by the activity's shadow and answer it by calling
 * onRequestPermissionsResult directly. The SDK level case changes a static field that every other
 * case shares, so it has to put the field back.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garnetro.smartaligner.utils.AlignerProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noUsbCable() {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before launch() creates the activity
        // that reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.pref_key_usb_data_cable), false).commit();
    }

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The package's own launch intent, so the activity starts from the same intent the
        // launcher would send.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs whatever the activity posted while starting, such as its permission request, before
        // any assertion looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsToTheHomeScreenAndAsksForPermissions() {
        MainActivity activity = launch();

        assertEquals("v1.0", text(activity, R.id.app_version));
        assertEquals("Android:" + Build.VERSION.RELEASE, text(activity, R.id.os_version));
        assertEquals(activity.getString(R.string.quick_measure), text(activity, R.id.home_quick_measure_button));
        assertEquals(activity.getString(R.string.site_survey), text(activity, R.id.home_site_survey_button));
        assertEquals(activity.getString(R.string.settings), text(activity, R.id.home_settings_button));
        // A bare MenuBuilder filled by onCreateOptionsMenu lets the About item's title be read
        // without a window menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getString(R.string.about), menu.findItem(R.id.action_about).getTitle().toString());
        // the preference defaults are written at start
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_key_simulation_mode), false));

        // The shadow keeps only the most recent requestPermissions call; containsAll accepts extra
        // names and any order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)));

        // a denial shows its message
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission is refused, which must bring up the limited-operation toast.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Required permissions denied, operation of this app will be limited.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRationaleComesFirstWhereThePlatformAsksForOne() {
        // With a rationale wanted for BLUETOOTH_SCAN, the activity must first show the explanation
        // dialog and request nothing until its positive button is pressed and the looper idled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        MainActivity activity = launch();

        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_req_msg_blescan), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void belowApi31AStorageDenialForGoodIsNotAskedAgain() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 30 so the storage permission is part of the request; the finally
        // block restores the real level even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            MainActivity activity = launch();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            // location is granted, storage refused with no rationale left to show
            shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = request.requestedPermissions[i].contains("LOCATION") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
            // assertSame shows no new request followed the result: the request just answered is
            // still the latest one.
            assertSame(request, shadowOf(activity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void eachHomeButtonOpensItsScreen() {
        MainActivity activity = launch();
        int[] buttons = {R.id.home_quick_measure_button, R.id.home_site_survey_button, R.id.home_settings_button};
        Class<?>[] screens = {QuickMeasureActivity.class, SiteSurveyActivity.class, SettingsActivity.class};
        // getNextStartedActivity hands out started intents in order, so clicking the buttons in
        // array order pairs each button with its screen.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The menu item carries only the About id and an empty title.
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.action_about, 0, ""));
        assertEquals(AboutPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTearsDownTheAlignerConnection() {
        MainActivity activity = launch();
        AlignerProcessor processor = AlignerProcessor.getInstance(activity);

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        // After back the processor has been torn down, so getInstance builds a new one; that new
        // one is destroyed here so it does not outlive this case.
        assertNotSame(processor, AlignerProcessor.getInstance(activity));
        AlignerProcessor.getInstance(activity).destroy(activity);
    }
}
