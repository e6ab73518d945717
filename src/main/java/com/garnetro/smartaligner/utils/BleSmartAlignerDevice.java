/*
 * Drives one BLE aligner through a scan, connect and subscribe cycle. connect starts a BleScanner
 * search for names beginning "SA-". scanCallback ignores every peripheral except the one whose
 * address equals targetAddress; for that one it stops scanning and connects with gattCallback.
 * After service discovery, notifications are enabled on the custom and UART characteristics.
 * Values that reach onCharacteristicRead are routed by UUID to handleUbxBytes or onUartBytes,
 * which post message 3002 to the listener. lastResult and the numeric state posted by setState
 * move together through Pending (5), True (8) and False (4). setAddress must be called before
 * connect, or no peripheral can match.
 */
package com.garnetro.smartaligner.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garnetro.smartaligner.R;

import aligner.site.Device;

import app.report.BleGatt;
import app.report.BleGattCallback;
import app.report.BleScanCallback;
import app.report.BleScanner;
import app.report.BytesUtil;
import app.report.AppUtils;

import com.orhanobut.logger.Logger;

import java.util.UUID;

/**
 * BLE-backed aligner device. It scans for peripherals named with the "SA-" prefix, connects only
 * to the one whose address equals targetAddress, and forwards parsed data and state changes to the
 * listener as handler messages.
 */
public class BleSmartAlignerDevice extends Device {

    private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    private static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    private static final UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");

    private static final UUID batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * When this service is present, its notify characteristic is subscribed and a 600-byte MTU is
     * requested; values from that characteristic are parsed as binary frames.
     */
    private static final UUID customServiceUuid = UUID.fromString("391b98e0-d48d-4fba-a81d-49bfc4884b36");
    private static final UUID customNotifyUuid = UUID.fromString("391b98e1-d48d-4fba-a81d-49bfc4884b36");

    // Nordic's NUS (Nordic UART Service (NUS) is an example implementation of a Proprietary Service)
    private static final UUID uartServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID uartRxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Tx is the UART characteristic that gets subscribed; its values are text handled by
     * onUartBytes.
     */
    private static final UUID uartTxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");


    /**
     * Taken from the matched peripheral; getDeviceName shows it only while lastResult is Pending
     * or True.
     */
    private String deviceName;
    /**
     * Set by setAddress; the scan callback connects only to a peripheral with this address,
     * compared case-insensitively.
     */
    private String targetAddress;
    private String savedAddress;
    private Context context;
    private AlignerProcessor.AlignerHandler listener = null;

    private BleScanner scanner;
    private BleGatt gatt;

    /**
     * Runs the delayed reconnect scheduled in onPeripheralDisconnected.
     */
    private Handler handler = new Handler();
    /**
     * Only shutdown sets this, and nothing in this class clears it; once true, disconnects no
     * longer schedule a reconnect.
     */
    private boolean closing = false;

    public BleSmartAlignerDevice(Context context, AlignerProcessor.AlignerHandler listener) {
        this.context = context;
        this.listener = listener;
        // Remembered address from an earlier session. Once a line is received it is compared with
        // targetAddress, to avoid rewriting the same address.
        this.savedAddress = AppUtils.getLastBleAddress(context);
    }

    // disconnect device, scanner and close Gatt
    private void shutdown() {
        // closing is set before the scanner is closed, so a disconnect reported after this point
        // does not schedule a reconnect.
        closing = true;
        this.scanner.close();
        this.scanner = null;
        this.lastResult = Device.TriState.False;
        setState(4);
    }

    @Override
    public void close() {
    }

    @Override
    public int getIconId(Context context) {
        // The icon reflects only whether the adapter is enabled, not whether a device is
        // connected.
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.isEnabled() ? R.drawable.ic_bluetooth_black_24dp : R.drawable.ic_bluetooth_disabled_black_24dp;
    }

    @Override
    public String getDeviceName(Context context) {
        String name = "<Unknown>";
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if( bluetoothAdapter.isEnabled()) {
            // With the adapter on, only Pending and True show deviceName; False and any other
            // value keep "<Unknown>".
            switch (this.lastResult) {
                case Pending:
                case True:
                    name = this.deviceName;
                    break;
                default:
                    break;
            }
        }
        else {
            name = "BT DISABLED...";
        }
        Logger.d("getname():"+name+" connected:"+this.lastResult);
        return name;
    }

    @Override
    public int getState() {
        // Maps the tri-state to the numeric states also sent through setState: Pending is 5, True
        // is 8, False is 4. Any other value gives 0.
        int state = 0;
        switch (this.lastResult) {
            case Pending:
                state = 5;
                break;
            case True:
                state = 8;
                break;
            case False:
                state = 4;
                break;
            default:
                break;
        }
        return state;
    }

    @Override
    public String getStatusText(Context context) {
        String version = "NOT Connected";
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            // Pending gives "Connecting...", True gives "Connected.", and any other value keeps
            // "NOT Connected".
            switch (this.lastResult) {
                case Pending:
                    version = "Connecting...";
                    break;
                case True:
                    version = "Connected.";
                default:
                    break;
            }
        } else {
            version = "Please Enable Bluetooth";
        }
        return version;
    }

    @Override
    public void open() {

    }

    @Override
    public void setAddress(String deviceaddress){
        this.targetAddress = deviceaddress;
    }

    @Override
    public void connect() {
        // The scanner is reused across calls and is created only when absent: on the first connect
        // or after shutdown has cleared it.
        if(scanner == null){
            this.scanner = new BleScanner(this.context, this.scanCallback, null);
        }
        Logger.d("Connecting to Device:@%s, scanning...", this.targetAddress);
        // Scanning matches on the name prefix. The address check against targetAddress happens later,
        // in onPeripheralFound.
        this.scanner.scanForNames(new String[]{"SA-"});
        // The state becomes Pending before any peripheral is found, so getState returns 5 until
        // onPeripheralConnected moves it to True (8).
        this.lastResult = Device.TriState.Pending;
        setState(5);
    }

    @Override
    public void disconnect() {
        // shutdown sets False, so a second disconnect skips it and only re-sends state 4; from an
        // active state, 4 is posted twice, once in shutdown and once below.
        if( this.lastResult != Device.TriState.False) {
            shutdown();
        }
        setState(4);
    }

    /**
     * Receiver for scan results. Not really used in this one...
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScanResult scanResult = intent.getParcelableExtra("SmartAligner");
        }
    };

    /**
     * Kept across calls because one notification may hold part of a line or several lines.
     */
    private StringBuilder lineBuffer = new StringBuilder();



    /**
     * Each byte is read as one character. '$' clears the buffer and starts a new line, '\r' ends
     * it, '\n' is dropped and anything else is appended. Only lines longer than 10 characters,
     * counting the '$', go to the listener as 3002 under "data". Example: "$ABC\r\n" leaves a
     * 4-character buffer at '\r', so nothing is sent, but the buffer is still cleared.
     */
    private void onUartBytes(byte[] answer, int bytes){
        for(int i = 0 ; i < bytes ; i++) {
            char ch = (char) (answer[i] & 0xff);
            if (ch == '$') {
                this.lineBuffer.setLength(0);
                this.lineBuffer.append(ch);
            } else if (ch == '\r') {
                if (this.lineBuffer.length() > 10) {
                    String line = this.lineBuffer.toString();
                    Message msg = this.listener.obtainMessage(3002);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", line);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
                this.lineBuffer.setLength(0);
                // Runs on every '\r', whether or not a line was sent; the address is stored only
                // when it differs from savedAddress, so storage is written once per new device
                // rather than once per line.
                if(!targetAddress.equalsIgnoreCase(savedAddress)) {
                    AppUtils.setSmartAlignerBleAddress(context, targetAddress);
                    savedAddress = targetAddress;
                }
            } else if (ch != '\n') {
                this.lineBuffer.append(ch);
            }
        }
    }

    /**
     * A frame is forwarded only when it starts with the 0xB5 0x62 header. Bytes 4 and 5 are read
     * as a little-endian length and only logged. Frames shorter than 6 bytes are dropped.
     */
    private void handleUbxBytes(byte[] answer, int bytes){
        if (bytes < 6) return;

        if((answer[0] == (byte)0xB5) && answer[1] == (byte)0x62 ){
            int len = (answer[5] << 8) + (answer[4]);
            Logger.d("msgParseUBX(bytes:%d,len:%d):%2.2X.%2.2X.%2.2X.%2.2X", bytes, len, answer[0], answer[1], answer[2], answer[3]);
            Message msg = this.listener.obtainMessage(3002);
            Bundle bundle = new Bundle();
            // The whole array, header included, goes out under the same code 3002 as text lines;
            // the two kinds differ only by bundle key, "msgBin" here and "data" for text.
            bundle.putByteArray("msgBin", answer);
            msg.setData(bundle);
            msg.sendToTarget();
        }
        else {
            Logger.d("msgParseUBX(bytes:%d):%2.2X.%2.2X.%2.2X.%2.2X", bytes, answer[0], answer[1], answer[2], answer[3]);
        }
    }

    /**
     * Keep track of the state
     * @param state new connection state
     */
    private synchronized void setState(int state) {
        // The listener receives what=1 with the new state in arg1 and -1 in arg2; the previous
        // state is only logged.
        Logger.d("setState() " + this.state + " -> " + state);
        this.state = state;

        // Pass the new state to the handler
        if (this.listener != null) {
            this.listener.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onAdapterStateChanged(int state) {
            Logger.i("bluetooth adapter changed state to %d", state);
            // When the adapter turns on, the scan is prepared again and restarted with the same
            // "SA-" filter, so scanning continues after Bluetooth is re-enabled.
            if (state == BluetoothAdapter.STATE_ON) {
                scanner.prepareScan();
                scanner.scanForNames(new String[]{"SA-"});
            }
        }

        @Override
        public void onPeripheralFound(final BleGatt gatt, ScanResult result) {
            String address = gatt.getAddress();
            Logger.i("Found peripheral '%s' @%s, last @%s", gatt.getName(), address, savedAddress);
            // Every "SA-" peripheral reaches this point, but only the one whose address equals
            // targetAddress (ignoring case) leads to a connection; with a null targetAddress, none
            // matches.
            if (address != null && targetAddress != null && targetAddress.equalsIgnoreCase(address)) {
                Logger.i("Dev @:%s, last dev @%s. Connecting...", targetAddress, savedAddress);
                BleSmartAlignerDevice.this.gatt = gatt;
                BleSmartAlignerDevice.this.deviceName = gatt.getName();
                // From here on the peripheral's own spelling of the address is used, and
                // onUartBytes saves that spelling.
                targetAddress = address;
                if (scanner != null) {
                    // Scanning stops before the connect; if shutdown has already cleared the
                    // scanner, no connection is made.
                    scanner.stopScan();
                    scanner.connect(gatt, gattCallback);
                }
            }
        }

        @Override
        public void onPeripheralConnected(BleGatt gatt) {
            Logger.i("connected to '%s'", gatt.getName());
            lastResult = Device.TriState.True;
            setState(8);
        }

        @Override
        public void onPeripheralDisconnected(final BleGatt gatt, int status) {
            // No reconnect is scheduled when the gatt is unknown or after shutdown has set
            // closing.
            if (gatt == null || closing) {
                Logger.i("disconnected '%s' with status %d, NOT reconnecting.", gatt == null ? null : gatt.getName(), status);
            }
            else {
            // Back to seeking until the reconnect succeeds.
            lastResult = Device.TriState.Pending;
            setState(5);
            // After 5000 ms, autoConnect is tried with the same gatt; if the scanner was cleared
            // in the meantime, the runnable does nothing.
            final int interval = 5000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanner != null) {
                        scanner.autoConnect(gatt, gattCallback);
                    }
                    }
                }, interval);
            Logger.i("disconnected with status %d, attempting reconnect in %d seconds...", status, 5);
            }
        }

        @Override
        public void onConnectionFailed(BleGatt gatt, int status) {
            Logger.e("connection '%s' failed with status %d", gatt.getName(), status);
            // disconnect may post state 4 twice through shutdown and its own call, and this line
            // posts it again, so the listener can receive 4 up to three times for one failure.
            disconnect();
            setState(4);
        }

    };

    /**
     * Interact with a disconnected or connected Peripheral GATT service.
     */

    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onServicesDiscovered(BleGatt gatt) {
            Logger.i("discovered services");
            // Each service is handled only if present, so a peripheral with just one of the custom
            // or UART services still gets notifications on it; when both exist, MTU 600 is
            // requested and then 512.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            if (gatt.getService(deviceInfoServiceUuid) != null) {
                gatt.readCharacteristic(gatt.getCharacteristic(deviceInfoServiceUuid, manufacturerNameUuid));
                gatt.readCharacteristic(gatt.getCharacteristic(deviceInfoServiceUuid, modelNumberUuid));
            }
            if(gatt.getService(customServiceUuid) != null) {
                gatt.setNotify(gatt.getCharacteristic(customServiceUuid, customNotifyUuid), true);
                gatt.requestMtu(600);
            }
            if(gatt.getService(uartServiceUuid) != null) {
                gatt.setNotify(gatt.getCharacteristic(uartServiceUuid, uartTxUuid), true);
                gatt.requestMtu(512);
            }
        }

        @Override
        public void onCharacteristicRead(BleGatt gatt, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped; the manufacturer and model reads issued at discovery
            // arrive here as well but match neither UUID, so their values are not used.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            UUID uuid = characteristic.getUuid();

            if( uuid.equals(customNotifyUuid)) handleUbxBytes(value, value.length);
            if (uuid.equals(uartTxUuid)) onUartBytes(value, value.length);
        }

        @Override
        public void onCharacteristicWrite(BleGatt gatt, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.i("SUCCESS: Writing <%s> to <%s>", BytesUtil.toHex(value), characteristic.getUuid().toString());
            } else {
                Logger.i("ERROR: Failed writing <%s> to <%s>", BytesUtil.toHex(value), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicChanged(BleGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is read as the result of a notification change; the current setting is
            // checked with isNotifying and only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt.isNotifying(characteristic)) {
                    Logger.i("SUCCESS: Notify set to 'on' for %s", characteristic.getUuid());
                } else {
                    Logger.i("SUCCESS: Notify set to 'off' for %s", characteristic.getUuid());
                }
            } else {
                Logger.e("ERROR: Changing notification state failed for %s", characteristic.getUuid());
            }
        }

        @Override
        public void onError(BleGatt gatt) {
            Logger.e("ERROR: GATT operation failed on '%s'", gatt.getName());
        }
    };
}
