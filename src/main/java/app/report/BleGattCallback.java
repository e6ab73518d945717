package app.report;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleGattCallback {

    /**
     * Indicates whether the Client has been connected to the GATT server.
     * @param gatt
     */
    public void onConnected(BleGatt gatt) {
    }

    /**
     * Indicates whether the Client has been disconnected from the GATT server.
     * @param gatt
     */
    public void onDisconnected(BleGatt gatt) {
    }

    /**
     * Callback reporting the result of a characteristic read operation.
     * @param gatt
     * @param characteristic
     * @param status
     */
    public abstract void onCharacteristicRead(BleGatt gatt, byte[] data, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback indicating the result of a characteristic write operation.
     * @param gatt
     * @param characteristic
     * @param status
     */
    public abstract void onCharacteristicWrite(BleGatt gatt, byte[] data, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback indicating the result of a descriptor read operation.
     * @param gatt
     * @param status
     * @param descriptor
     */
    public void onDescriptorRead(BleGatt gatt, byte[] data, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Callback indicating the result of a descriptor write operation.
     * @param gatt
     * @param status
     * @param descriptor
     */
    public void onDescriptorWrite(BleGatt gatt, byte[] data, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Callback indicating that any service discovery operation was successful.
     * @param gatt
     */
    public void onServicesDiscovered(BleGatt gatt) {
    }

    /**
     * Callback indicating when the MTU for an established connection has changed.
     * @param gatt
     * @param mtu
     * @param status
     */
    public void onMtuChanged(BleGatt gatt, int mtu, int status) {
    }

    /**
     * Callback reporting that the remote device's characteristic has changed.
     * @param gatt
     * @param characteristic
     * @param status
     */
    public abstract void onCharacteristicChanged(BleGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Callback reporting the RSSI for a remote device connection.
     * @param gatt
     * @param rssi
     * @param status
     */
    public void onReadRemoteRssi(BleGatt gatt, int rssi, int status) {
    }

    /**
     * Callback indicating that the remote device is ready for transactions.
     * @param gatt
     */
    public void onDeviceReady(BleGatt gatt) {
    }

    /**
     * Callback indicating an error condition.
     * @param gatt
     */
    public abstract void onError(BleGatt gatt);
}
