/*
 * Checks the classic Bluetooth path. BluetoothDeviceListActivity lists bonded devices, a tap
 * connects through BluetoothLink over an insecure RFCOMM socket, and bytes from that socket reach
 * a BluetoothListener as sentences. ShadowSppDevice supplies the insecure socket by reusing the
 * shadowed secure one, and it records the UUID and socket in static fields that the test reads
 * afterwards. Because the connection completes asynchronously, waitFor polls with sleeps while
 * idling the main looper. Each test releases the shared BluetoothLink instance.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import app.report.BluetoothLink;
import app.report.PltitFormatter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceListActivityTest.ShadowSppDevice.class)
public class BluetoothDeviceListActivityTest {

    /** Test-only: Robolectric shadows the secure RFCOMM socket but not the insecure one the link opens. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSppDevice extends ShadowBluetoothDevice {
        /**
         * insecureUuid and socket keep the UUID and socket of the last call, for later assertions
         * and for feeding input. createFails makes the next call throw, as a failed socket
         * creation would. Being static, they persist across tests.
         */
        static UUID insecureUuid;
        static BluetoothSocket socket;
        static boolean createFails;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (createFails) throw new IOException("no socket");
            insecureUuid = uuid;
            // Delegating to the shadowed secure method gives a socket with an input stream feeder
            // that the test can write to.
            socket = createRfcommSocketToServiceRecord(uuid);
            return socket;
        }
    }

    /**
     * Polls up to 200 times with a 10 ms sleep, about 2 seconds in all, idling the main looper
     * each time so posted callbacks run. On timeout it simply returns, and the assertion that
     * follows reports the failure.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsBondedRangefindersConnectsOverSppAndDeliversReadings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tp = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tp).setName("TP360");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(other).setName("Headset");
        // Two devices are bonded, but the list must hold one entry: only TP360 passes, shown as
        // its name and address on separate lines.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(tp, other)));

        BluetoothDeviceListActivity activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.paired_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TP360\n00:11:22:33:44:55", list.getAdapter().getItem(0));

        // the link answers a pairing request with the default PIN
        Intent pairing = new Intent("android.bluetooth.device.action.PAIRING_REQUEST").putExtra(BluetoothDevice.EXTRA_DEVICE, tp);
        activity.sendBroadcast(pairing);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast must make the link set the PIN on the device, which the test reads back as
        // UTF-8 bytes.
        assertEquals("1111", new String(shadowOf(tp).getPin(), "UTF-8"));

        // Tapping the only row must show the connecting title with the address; the test then
        // waits until the activity finishes with RESULT_OK and that address.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(activity.getString(R.string.connecting_to, "00:11:22:33:44:55"),
                ((TextView) activity.findViewById(R.id.bt_device_title)).getText().toString());
        waitFor(activity::isFinishing);

        // The insecure socket must be opened with the standard Serial Port Profile UUID.
        assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), ShadowSppDevice.insecureUuid);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(activity).getResultIntent().getStringExtra("device_address"));

        // sentences from the rangefinder reach the listener, '$'..'\r' with line feeds dropped
        List<String> lines = new ArrayList<>();
        // getInstance returns the link that the activity connected, so the listener set here
        // receives data from the socket the shadow captured.
        BluetoothLink link = BluetoothLink.getInstance(activity);
        link.setListener(activity, new BluetoothLink.BluetoothListener() {
            public void onData(String data) { lines.add(data); }
            public void onLinkStateChanged(int state) { }
        });
        shadowOf(ShadowSppDevice.socket).getInputStreamFeeder()
                .write("noise$PLTIT,HV,10.0,F,45.0,D,30.0,D,20.0,F*00\r\n$short\r\n".getBytes("US-ASCII"));
        waitFor(() -> !lines.isEmpty());
        assertEquals(Arrays.asList("$PLTIT,HV,10.0,F,45.0,D,30.0,D,20.0,F*00\r"), lines);
        // The formatter's result for this sentence is its first value after HV, which is 10.0.
        assertEquals("10.0", PltitFormatter.formatPltit(activity, lines.get(0)));
        link.release(activity);
    }

    @Test
    public void aSocketThatCannotBeMadeIsAFailedConnection() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tp = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tp).setName("TP360");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(tp)));
        BluetoothDeviceListActivity activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.paired_devices);

        // the RFCOMM socket cannot be made: the attempt fails, it is not reported as connected
        ShadowSppDevice.createFails = true;
        try {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The failure shows up as a toast with the connection-failed text, and the activity
            // keeps running instead of finishing.
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.bluetooth_connection_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        } finally {
            // Resetting in finally keeps the static flag from leaking into other tests, and the
            // link is released even when an assertion fails.
            ShadowSppDevice.createFails = false;
            BluetoothLink.getInstance(activity).release(activity);
        }
    }
}
