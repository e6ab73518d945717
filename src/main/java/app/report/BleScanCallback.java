package app.report;

import android.bluetooth.le.ScanResult;

/**
 * Scan and connection events from BleScanner, delivered on the scanner's handler.
 */
public abstract class BleScanCallback {

    /**
     * The Bluetooth adapter changed state, one of BluetoothAdapter.STATE_*.
     */
    public void onAdapterStateChanged(int state) {
    }

    /**
     * A peripheral whose name starts with one of the scanned prefixes was seen.
     */
    public void onPeripheralFound(BleGatt gatt, ScanResult result) {
    }

    public void onPeripheralConnected(BleGatt gatt) {
    }

    /**
     * A connected peripheral dropped, with the GATT status.
     */
    public void onPeripheralDisconnected(BleGatt gatt, int status) {
    }

    /**
     * A connection attempt ended without connecting, with the GATT status.
     */
    public void onConnectionFailed(BleGatt gatt, int status) {
    }
}
