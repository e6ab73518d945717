/*
 * Drives the BLE side of the app under Robolectric, using shadowed Bluetooth adapter, device and
 * GATT objects. Two tests start BLEDeviceListActivity. The first feeds fake LE scan hits into the
 * scan callback and checks the filtered, ordered list and the address returned on a tap. The
 * second starts without permissions and checks that granting the requested set starts a scan. The
 * third wires BleSmartAlignerDevice to an AlignerProcessor handler and walks it from scan to GATT
 * connection to a dropped link, recording the handler's messages. After each step that posts work,
 * the main looper is idled so the posted callbacks have run before anything is asserted.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.garnetro.smartaligner.utils.AlignerProcessor;
import com.garnetro.smartaligner.utils.BleSmartAlignerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListActivityTest {

    @Test
    public void listsTheSaDevicesFoundAndReturnsTheTappedAddress() {
        // Permissions, an enabled adapter and the Bluetooth feature are all in place before the
        // activity is built, so setup can go straight to scanning; the second test shows that
        // without them the activity asks for permissions instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BLEDeviceListActivity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        // Idling here makes sure the work the activity posted while starting up has run before any
        // scan results are injected.
        shadowOf(Looper.getMainLooper()).idle();

        // Three hits are given out of order: two names with the SA- prefix in different case and
        // one without it, so both the filter and the sort are exercised.
        String[][] found = {{"SA-2002", "00:00:00:00:00:02"}, {"XY-1", "00:00:00:00:00:03"}, {"sa-1001", "00:00:00:00:00:01"}};
        for (String[] d : found) {
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(d[1]);
            shadowOf(device).setName(d[0]);
            // Each hit goes through the single LE scan callback the activity registered, with an
            // RSSI of -50 and an empty scan record.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        }
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("devices")).getListView();
        assertEquals(3, list.getCount());   // the header and the two SA- devices, sorted by name
        // Row 0 is the header, so row 1 is the first device. The expected order puts SA-2002 above
        // sa-1001, which matches a plain character comparison in which 'S' (83) sorts before 's'
        // (115).
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.text1);
        assertEquals("SA-2002", name.getText().toString());

        // Position 2 is the second device row, sa-1001, so its address must come back under
        // device_address and the activity must finish.
        list.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:00:00:00:00:01", shadowOf(activity).getResultIntent().getStringExtra("device_address"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scansOnceThePermissionsAskedForOnTheFirstScanAreGranted() {
        // No permissions are granted in this test, so building the activity leads to a permission
        // request instead of a scan.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BLEDeviceListActivity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The request is answered with exactly the permissions the activity asked for and with its
        // own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        // A registered single LE scan callback shows that the scan started once the grant arrived.
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
    }

    @Test
    public void bleDeviceReadsUartLinesAndSeeksAgainWhenTheLinkDrops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // received collects the "data" strings of what-3002 messages, and states collects the arg1
        // of each what-1 message so its last entry can be compared with getState().
        List<String> received = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        // A bare activity is built only to pass to getInstance; AlignerHandler is an inner class,
        // so it is created through that processor instance.
        AlignerProcessor processor = AlignerProcessor.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        AlignerProcessor.AlignerHandler handler = processor.new AlignerHandler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) states.add(message.arg1);
                if (message.what == 3002) received.add(message.getData().getString("data"));
            }
        };
        BleSmartAlignerDevice aligner = new BleSmartAlignerDevice(RuntimeEnvironment.getApplication(), handler);
        aligner.setAddress("00:00:00:00:00:01");
        // The test expects connect() to register a scanner callback; a scan result for the same
        // address is what should make the device open the GATT that is fetched later.
        aligner.connect();
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(device).setName("SA-1001");
        // The first registered scanner callback is taken to be the aligner's, and it is given
        // callback type 1 and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(device, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Nordic UART: the peripheral sends on TX (notify) and the host writes to RX.
        UUID cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), 0);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // TX carries the standard client characteristic configuration descriptor (0x2902), so that
        // notifications can be switched on by writing to it.
        tx.addDescriptor(new BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        // Index 0 is the GATT that the aligner opened after the scan result. The shadow needs the
        // service registered for discovery and notification explicitly allowed on TX.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        // Reporting the link as connected lets the device discover services and enable TX
        // notifications; after idling, the state must be 8 and the descriptor must hold the
        // enable-notification value.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, aligner.getState());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(cccd).getValue());

        // The UART line arrives ending in CR LF and must reach the handler as $GPGGA,1,2,3, so the
        // line ending is stripped before the message is sent.
        tx.setValue("$GPGGA,1,2,3\r\n".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        // A notification too short for a UBX header on the custom characteristic is dropped.
        BluetoothGattCharacteristic custom = new BluetoothGattCharacteristic(UUID.fromString("391b98e1-d48d-4fba-a81d-49bfc4884b36"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        custom.setValue(new byte[]{(byte) 0xB5, 0x62, 1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, custom);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the UART line is expected, which shows that the short custom notification produced
        // no message.
        assertEquals(List.of("$GPGGA,1,2,3"), received);

        // A disconnect with status 8 must move the device to state 5, and the last state message
        // the handler saw must carry that same value.
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, aligner.getState());
        assertEquals(5, (int) states.get(states.size() - 1));
        // The device is disconnected at the end so its connection is not left running after the
        // test.
        aligner.disconnect();
    }
}
