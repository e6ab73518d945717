package app.report;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for BLE peripherals by name prefix and connects to them. Scan results, connection events
 * and adapter state changes go to the BleScanCallback on the given handler, or on the main looper
 * when it is null.
 */
public class BleScanner {

    private final Context context;
    private final BleScanCallback scanCallback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    private String[] prefixes = new String[0];
    private boolean scanning;
    /**
     * Peripherals connected through this scanner, disconnected by close().
     */
    private final Set<BleGatt> gatts = new HashSet<>();

    public BleScanner(Context context, BleScanCallback scanCallback, Handler handler) {
        this.context = context;
        this.scanCallback = scanCallback;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        prepareScan();
    }

    /**
     * Takes the adapter's LE scanner again, which is needed after Bluetooth was turned back on.
     */
    public void prepareScan() {
        leScanner = adapter.getBluetoothLeScanner();
    }

    /**
     * Scans until stopScan() for peripherals whose names start with one of the prefixes. Nothing
     * happens while Bluetooth is off.
     */
    public void scanForNames(String[] prefixes) {
        this.prefixes = prefixes;
        if (leScanner == null) {
            prepareScan();
        }
        if (leScanner != null) {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            leScanner.startScan(null, settings, leScanCallback);
            scanning = true;
        }
    }

    public void stopScan() {
        // The LE scanner throws once the adapter is off, and then the scan has ended anyway.
        if (scanning && leScanner != null && adapter.isEnabled()) {
            leScanner.stopScan(leScanCallback);
        }
        scanning = false;
    }

    public void connect(BleGatt gatt, BleGattCallback callback) {
        gatts.add(gatt);
        gatt.connect(false, callback);
    }

    /**
     * Connects whenever the peripheral is next in range.
     */
    public void autoConnect(BleGatt gatt, BleGattCallback callback) {
        gatts.add(gatt);
        gatt.connect(true, callback);
    }

    /**
     * Stops scanning, disconnects every peripheral and stops reporting adapter changes.
     */
    public void close() {
        stopScan();
        for (BleGatt gatt : gatts) {
            gatt.close();
        }
        gatts.clear();
        context.unregisterReceiver(adapterStateReceiver);
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            final BleGatt gatt = new BleGatt(context, result.getDevice(), scanCallback, handler);
            String name = gatt.getName();
            for (String prefix : prefixes) {
                if (name != null && name.startsWith(prefix)) {
                    handler.post(() -> scanCallback.onPeripheralFound(gatt, result));
                    return;
                }
            }
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            handler.post(() -> scanCallback.onAdapterStateChanged(state));
        }
    };
}
