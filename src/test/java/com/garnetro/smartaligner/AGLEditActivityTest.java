/*
 * Robolectric tests of AGLEditActivity, which edits the antenna height above ground and hands it
 * back with its source as the activity result. Each test opens the screen through start with the
 * same extras Quick Measure sends. It then types a value, feeds rangefinder sentences over a
 * shadowed Bluetooth socket, or presses back, and reads the result the shadow recorded. setUp
 * switches the aligner off through QuickMeasureActivityTest.useAligner(false). tearDown destroys
 * the AlignerProcessor and releases the BluetoothLink singletons, which outlive any one activity
 * and would otherwise carry state into the next test.
 */
package com.garnetro.smartaligner;

import static com.garnetro.smartaligner.BluetoothDeviceListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garnetro.smartaligner.utils.AlignerProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;

import app.report.BluetoothLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceListActivityTest.ShadowSppDevice.class)
public class AGLEditActivityTest {
    /**
     * Set by start and read by the helpers and by tearDown, so it always refers to the activity
     * the test opened last.
     */
    private AGLEditActivity activity;

    @Before
    public void setUp() {
        QuickMeasureActivityTest.useAligner(false);
    }

    @After
    public void tearDown() {
        // Both singletons are fetched with the activity the test opened last and shut down, so a
        // link opened by one test does not stay connected into the next.
        AlignerProcessor.getInstance(activity).destroy(activity);
        BluetoothLink.getInstance(activity).release(activity);
    }

    /** Opened as Quick Measure's AGL text opens it. */
    private AGLEditActivity start(String value, String source) {
        // AGL_VALUE and AGL_SOURCE are both the extras the screen starts from and the keys of the
        // result intent, as the assertions below read them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AGLEditActivity.class)
                .putExtra("AGL_VALUE", value).putExtra("AGL_SOURCE", source);
        // setup() runs the activity through create, start and resume, so its views exist when it
        // is returned. The assignment also records it for tearDown.
        return activity = Robolectric.buildActivity(AGLEditActivity.class, intent).setup().get();
    }

    private EditText value() {
        return activity.findViewById(R.id.agl_update_value);
    }

    @Test
    public void typedHeightComesBackWithItsSource() {
        start("0.0", "User");
        assertEquals("0.0", value().getText().toString());
        activity.onMessageReceived("$SMALN,2,0,123.4,T,-2.5");       // a partial message is ignored
        value().setText("12.5");
        // Enter on the value field saves and finishes at once. The source stays "User" because the
        // height was typed and the partial sentence above changed nothing.
        value().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("12.5", shadowOf(activity).getResultIntent().getStringExtra("AGL_VALUE"));
        assertEquals("User", shadowOf(activity).getResultIntent().getStringExtra("AGL_SOURCE"));
    }

    @Test
    public void rangefinderSentenceOverBluetoothFillsTheHeight() throws Exception {
        // The rangefinder preference, the Bluetooth connect permission and the enabled adapter are
        // all set before start, so they are already in place when the activity builds its
        // Bluetooth button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_bt_rangefinder), true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice tp = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tp).setName("TP360");
        start("0.0", "User");

        Button button = activity.findViewById(R.id.agle_bluetooth_status);
        assertEquals(activity.getString(R.string.bluetooth_select_device), button.getText().toString());
        button.performClick();
        assertEquals(BluetoothDeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click only starts the device picker. The test then connects through the
        // BluetoothLink singleton with the shadow device, as the picker would, and polls until the
        // button names "TP360".
        BluetoothLink.getInstance(activity).connectDevice(activity, tp, tp.getAddress(), false);   // as the picker does
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.connected_to, "TP360")));

        // Bytes written to this feeder arrive as input on the shadowed device's socket. Each
        // sentence ends in CR LF, as the device sends it.
        OutputStream peer = shadowOf(BluetoothDeviceListActivityTest.ShadowSppDevice.socket).getInputStreamFeeder();
        peer.write("$PLTIT,HV,10.0,F,45.0,D,30.0,D,20.0,F*00\r\n".getBytes("US-ASCII"));
        // The sentence is read on another thread, so the test polls until the field changes. With
        // the default feet display, "10.0 F" shows as "10.0", the laser radio button is checked
        // and the field no longer takes typing.
        waitFor(() -> value().getText().toString().equals("10.0"));
        assertEquals("10.0", value().getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.agl_laser)).isChecked());
        assertFalse(value().isEnabled());
        // A second sentence replaces the height, so the value saved below is the newest reading,
        // 12.3.
        peer.write("$PLTIT,HT,12.3,F*00\r\n".getBytes("US-ASCII"));
        waitFor(() -> value().getText().toString().equals("12.3"));

        // Saving from the menu returns the source "Laser" and stores the connected device's
        // address under last_rangefinder_bt_addr in the default preferences.
        shadowOf(activity).clickMenuItem(R.id.action_save_antenna);
        assertEquals("12.3", shadowOf(activity).getResultIntent().getStringExtra("AGL_VALUE"));
        assertEquals("Laser", shadowOf(activity).getResultIntent().getStringExtra("AGL_SOURCE"));
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_rangefinder_bt_addr", null));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        // With the value as it came in, back finishes without asking.
        start("12.5", "User").onBackPressed();                  // unchanged: leaves at once
        assertTrue(activity.isFinishing());

        start("12.5", "User");
        value().setText("13");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.save_changes), shadowOf(dialog).getMessage().toString());
        // The negative button discards the edit. Idling the main looper lets the click's posted
        // work finish the activity with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
