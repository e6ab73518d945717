package com.garnetro.smartaligner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garnetro.smartaligner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.report.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AlignerProcessorTest {
    /**
     * The permission the USB test sends its broadcasts with.
     */
    private static final String USB_DEVICES = "com.garnetro.smartaligner.permission.USB_DEVICES";
    /**
     * A complete sentence used as valid input. The Wi-Fi test wraps it with a short line and a
     * cut-off fragment, and the BLE test splits it in two.
     */
    private static final String LINE = "$SMALN,2,0,123.4,T,-2.5,1.3,4916.4500,N,12311.1200,W,35.2,12.5,95,0,4,1,2024y03m05d,14:07:09,1.2,3D,OK*3C";

    private Activity activity;
    /**
     * Filled by the listener. Only sentences the processor accepted reach this list.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Each state the processor reports, in order. The Wi-Fi test checks the last one.
     */
    private final List<Integer> states = new ArrayList<>();

    // Does what QuickMeasureActivity does with the states: hands them to showStatus.
    private final AlignerProcessor.AlignerListener listener = new AlignerProcessor.AlignerListener() {
        public void onBusyChanged(boolean isBusy) { }
        public void onStateChanged(int state) { states.add(state); AlignerProcessor.showStatus(activity, state); }
        public void onDialogCancelled() { }
        public void onMessageReceived(String message) { messages.add(message); }
        public void onBinaryReceived(byte[] data) { }
    };

    @Before
    public void setUp() {
        // A plain Activity is enough as host. The granted permissions let the location, Bluetooth
        // and internet paths run without a prompt.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.INTERNET);
        // Robolectric binds no service by itself: hand out the USB stand-in's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, UsbService.class), Robolectric.setupService(UsbService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // Attaching null first ends the worker thread the watchdog test checks for. destroy runs
        // after that.
        AlignerProcessor.getInstance(activity).attach(activity, null);
        AlignerProcessor.getInstance(activity).destroy(activity);
    }

    /**
     * The sleep lets the socket, BLE and timer threads do their work. The idle that follows runs
     * whatever they posted to the main looper. Idling first would miss those posts.
     */
    private static void runFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The wireless flag selects the path. The BLE test sets it to true, while the Wi-Fi tests set
     * it to false and rely on the SSID and port.
     */
    private void setPrefs(boolean wireless, String ssid, int port) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_simulation_mode), false)
                .putBoolean(activity.getString(R.string.pref_key_wireless_network), wireless)
                .putString(activity.getString(R.string.pref_key_wifi_address), "127.0.0.1")
                .putString(activity.getString(R.string.pref_key_wifi_port), String.valueOf(port)).commit();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiManager reports the SSID in quotes, and the COMPLETED supplicant state marks the
        // link as connected.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Returns the message of the latest dialog only while it shows. It returns null when no dialog
     * was made or the last one has closed, which lets a test check that a dialog was dismissed.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void simulationPlaysTheSentencesAndDataEndsTheStatusDialog() throws Exception {
        AlignerProcessor processor = AlignerProcessor.getInstance(activity);
        processor.attach(activity, listener);
        // After 700 ms at least two lines have arrived. They must match the first lines of the
        // simulation resource, in the same order.
        runFor(700);
        List<?> lines = AppUtils.readResponseLines(activity.getResources().openRawResource(R.raw.simulation_data));
        assertTrue(messages.size() >= 2);
        assertEquals(lines.subList(0, messages.size()), messages);
        // The processor is not enabled in simulation.
        assertFalse(processor.isEnabled());

        // State 6 opens the waiting_for_data_stream dialog. The next simulated line, within 300
        // ms, closes it.
        AlignerProcessor.showStatus(activity, 6);
        assertEquals(activity.getString(R.string.waiting_for_data_stream), dialogText());
        runFor(300);
        assertEquals(null, dialogText());
    }

    @Test
    public void wifiLinesReachTheListenerAndAClosedPeerIsReported() throws Exception {
        // Port 0 picks a free port, with a backlog of 1, on loopback only. The 5 s timeout makes a
        // missing connection fail the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // This SSID is longer than the 12-character one in the next test and is treated as
            // being on the aligner network.
            setPrefs(false, "SmartAligner-Test", server.getLocalPort());
            AlignerProcessor.getInstance(activity).attach(activity, listener);
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            // Works on a copy of the callback list because the callbacks may change it. Calling
            // onAvailable fakes the network coming up, which starts the connection that accept
            // waits for.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // Sends a short line, a full sentence, and then a fragment joined directly to a
                // second copy. The assertion shows that the short line is dropped and the fragment
                // in front of the second copy is cut off, leaving exactly two copies.
                out.write(("$short\r\n" + LINE + "\r\n$SMALN,part" + LINE + "\r\n").getBytes());
                out.flush();
                runFor(300);
                assertEquals(List.of(LINE, LINE), messages);
            }
            // Once the peer has closed, 2.1 s is enough for the processor to report state 6, and
            // the listener then shows the waiting dialog.
            runFor(2100);
            assertEquals(Integer.valueOf(6), states.get(states.size() - 1));
            assertEquals(activity.getString(R.string.waiting_for_data_stream), dialogText());
        }
    }

    @Test
    public void wifiOffTheAlignerNetworkAsksToCheckTheConnection() throws Exception {
        // A snapshot of the live threads, so a new worker thread can be found later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        setPrefs(false, "SmartAligner", 9);   // the prefix, but not longer than 12 characters
        AlignerProcessor.getInstance(activity).attach(activity, listener);
        // Off the aligner network, the check_connection dialog is showing after 2.7 s.
        runFor(2700);
        assertEquals(activity.getString(R.string.check_connection), dialogText());
        // The neutral button opens the system Wi-Fi picker with the PICK_WIFI_NETWORK action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());

        // detaching ends the watchdog's worker thread (an executor's "pool-" thread)
        AlignerProcessor.getInstance(activity).attach(activity, null);
        runFor(100);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void usbDriverFaultsMarkUsbNotReadyAndAreShown() throws Exception {
        setPrefs(false, "SmartAligner", 9);
        AlignerProcessor.getInstance(activity).attach(activity, listener);
        // Each pair holds a fault action and the toast text it must show.
        String[][] faults = {{"sas.ACTION_CDC_DRIVER_NOT_WORKING", "USB Serial driver fault"},
                {"sas.ACTION_USB_DEVICE_NOT_WORKING", "USB device not working"}};
        for (String[] fault : faults) {
            // USB_READY sets usbReady before each fault, so every fault is seen clearing it from
            // the ready state.
            activity.sendBroadcast(new Intent("sas.USB_READY"), USB_DEVICES);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AlignerProcessor.usbReady);
            activity.sendBroadcast(new Intent(fault[0]), USB_DEVICES);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AlignerProcessor.usbReady);
            assertEquals(fault[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aReplacedWifiAttemptLeavesTheNewerConnectionAlone() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int port;
        // The probe takes a free port and closes at once, so the first attempt on that port is
        // refused.
        try (ServerSocket probe = new ServerSocket(0, 1, local)) {
            port = probe.getLocalPort();
        }
        setPrefs(false, "SmartAligner-Test", port);
        AlignerProcessor.getInstance(activity).attach(activity, listener);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onAvailable(ShadowNetwork.newInstance(1));   // refused: this attempt gives up 1.5 s later
        }
        // The server now listens on the same port. onLost followed by onAvailable replaces the
        // refused attempt with a new one that accept receives.
        try (ServerSocket server = new ServerSocket(port, 1, local)) {
            server.setSoTimeout(5000);
            for (ConnectivityManager.NetworkCallback callback : callbacks) {
                callback.onLost(ShadowNetwork.newInstance(1));   // cancels that attempt
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            try (Socket peer = server.accept()) {
                // Waiting 1.8 s passes the point where the old attempt gives up. The line sent
                // afterwards still arrives, which shows the old give-up left the newer link open.
                runFor(1800);
                peer.getOutputStream().write((LINE + "\r\n").getBytes());
                runFor(300);
                assertEquals(List.of(LINE), messages);
            }
        }
    }

    @Test
    public void bleNotificationsReachTheListenerAsSentences() throws Exception {
        // The GATT built below offers this service, its notify characteristic and the descriptor,
        // so that notifications can reach the processor.
        UUID service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        UUID tx = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        String address = "AA:BB:CC:DD:EE:FF";
        // Wireless on, with no SSID or port.
        setPrefs(true, "", 0);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(device).setName("SA-1234");
        shadowOf(other).setName("SA-9999");
        // Both devices are found in the scan, and the other one comes first. Only the device whose
        // address was set gets a GATT connection.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -50, 0L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));

        AlignerProcessor.getInstance(activity).setDeviceAddress(address);
        AlignerProcessor.getInstance(activity).attach(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(tx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        // The sentence is split at character 40 across two notifications, with CRLF only at the
        // end. The processor joins the parts into one message.
        for (String part : new String[]{LINE.substring(0, 40), LINE.substring(40) + "\r\n"}) {
            ch.setValue(part.getBytes());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, part.getBytes());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(LINE), messages);
        // A connected device's address is stored as the last BLE address.
        assertEquals(address, AppUtils.getLastBleAddress(activity));

        // A dropped link is connected again 5 s later.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Idling 5 s runs the reconnect, which opens a second GATT on the same device.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }
}
