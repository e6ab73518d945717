/*
 * Wraps the platform's asynchronous GATT calls so that each request becomes an Operation lambda in
 * queue. enqueue starts a request at once when nothing is in flight; otherwise gattCallback's
 * result handler calls complete(), which posts the result to the handler and then calls
 * nextOperation(). busy marks a request in flight, notifying records characteristics whose CCCD
 * write succeeded, and connected tells a dropped link from a failed attempt. connect() has to come
 * first, since it sets callback and bluetoothGatt. A disconnect drops every queued request and
 * clears the notification state.
 */
package app.report;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * One peripheral found by BleScanner and its GATT connection. Reads, notification changes and MTU
 * requests are queued and run one at a time, each after the previous one's result. Results go to
 * the BleGattCallback on the scanner's handler: reads and incoming notifications to
 * onCharacteristicRead, the result of turning notification on or off to onCharacteristicChanged,
 * MTU results to onMtuChanged, and an operation that could not be started to onError.
 * Connection events go to the scanner's BleScanCallback.
 */
public class BleGatt {

    /**
     * The standard Client Characteristic Configuration Descriptor (0x2902), which setNotify writes
     * to turn notification on or off in the peripheral.
     */
    private static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A request that is checked and issued only when its turn comes. A true start() means
     * gattCallback will later call complete().
     */
    private interface Operation {
        /**
         * Returns false when the operation could not be started, so no result will come.
         */
        boolean start();
    }

    private final Context context;
    private final BluetoothDevice device;
    private final BleScanCallback scanCallback;
    private final Handler handler;

    /**
     * Set by connect() and used by every result handler and by nextOperation().
     */
    private BleGattCallback callback;
    private BluetoothGatt bluetoothGatt;
    /**
     * True only after a successful connect, so a later disconnect is reported as a drop and not as
     * a failed attempt.
     */
    private boolean connected;

    private final Queue<Operation> queue = new LinkedList<>();
    /**
     * True while a started request still awaits its result; nextOperation() resets it, and a
     * disconnect clears it.
     */
    private boolean busy;
    /**
     * Keyed by UUID alone, so characteristics with the same UUID in different services share one
     * entry.
     */
    private final Set<UUID> notifying = new HashSet<>();

    /**
     * Package-private; BleScanner creates one for each scan result and hands over its handler so
     * that every event is posted there.
     */
    BleGatt(Context context, BluetoothDevice device, BleScanCallback scanCallback, Handler handler) {
        this.context = context;
        this.device = device;
        this.scanCallback = scanCallback;
        this.handler = handler;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    void connect(boolean autoConnect, BleGattCallback callback) {
        this.callback = callback;
        // A null bluetoothGatt makes every queued request fail to start until this call.
        bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * Disconnects and releases the connection. No reconnect follows.
     */
    void close() {
        BluetoothGatt gatt = bluetoothGatt;
        // The field is cleared before disconnecting, so requests queued afterwards fail to start
        // and a later disconnect event no longer matches bluetoothGatt.
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean requestConnectionPriority(int priority) {
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(priority);
    }

    /**
     * Null until services are discovered, or when the peripheral has no such service.
     */
    public BluetoothGattService getService(UUID service) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(service);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // The null checks run when the request starts, not when it is queued, so a read queued
        // before a disconnect fails cleanly.
        enqueue(() -> bluetoothGatt != null && characteristic != null
                && bluetoothGatt.readCharacteristic(characteristic));
    }

    /**
     * Turns notification on or off, locally and in the peripheral's CCCD descriptor.
     */
    public void setNotify(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        enqueue(() -> {
            // Notification is enabled locally before the descriptor write, and a false from either
            // step goes to onError. The outcome arrives in onDescriptorWrite.
            if (bluetoothGatt == null || characteristic == null
                    || !bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(cccdUuid);
            if (cccd == null) {
                return false;
            }
            cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return bluetoothGatt.writeDescriptor(cccd);
        });
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic.getUuid());
    }

    public void requestMtu(final int mtu) {
        // The negotiated MTU, which may differ from the one requested, comes back through
        // onMtuChanged.
        enqueue(() -> bluetoothGatt != null && bluetoothGatt.requestMtu(mtu));
    }

    private void enqueue(Operation operation) {
        queue.add(operation);
        // While busy, the request waits until complete() reaches nextOperation().
        if (!busy) {
            nextOperation();
        }
    }

    /**
     * Starts the next queued operation. One that cannot start is reported to onError and skipped.
     */
    private void nextOperation() {
        // busy is reset first, so if every remaining request fails to start, the queue ends idle.
        // For example, with [a failing read, an MTU request] queued, onError fires once, the MTU
        // request starts, and busy is true again.
        busy = false;
        while (!queue.isEmpty()) {
            if (queue.poll().start()) {
                busy = true;
                return;
            }
            callback.onError(this);
        }
    }

    /**
     * Runs on the handler: the result of the current operation, then the next operation.
     */
    private void complete(final Runnable result) {
        // The result runs before the next request starts, so the callback sees results in request
        // order.
        handler.post(() -> {
            result.run();
            nextOperation();
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // All state changes happen on the handler, in the same order as the result handlers
            // post theirs.
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    scanCallback.onPeripheralConnected(BleGatt.this);
                    // Discovery starts right away, and its outcome goes to onServicesDiscovered or
                    // onError.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    // bluetoothGatt is cleared only if it is still this connection, so a newer one
                    // from connect() is kept.
                    if (bluetoothGatt == gatt) {
                        bluetoothGatt = null;
                    }
                    // Requests still queued are dropped without onError.
                    queue.clear();
                    busy = false;
                    notifying.clear();
                    if (connected) {
                        connected = false;
                        scanCallback.onPeripheralDisconnected(BleGatt.this, status);
                    } else {
                        scanCallback.onConnectionFailed(BleGatt.this, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onServicesDiscovered(BleGatt.this);
                } else {
                    callback.onError(BleGatt.this);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is taken when the platform reports the result, not later when the handler
            // runs the post.
            final byte[] value = characteristic.getValue();
            complete(() -> callback.onCharacteristicRead(BleGatt.this, value, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            // A notification is not a queued request, so it is posted directly and does not
            // advance the queue.
            handler.post(() -> callback.onCharacteristicRead(BleGatt.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // Any value other than DISABLE_NOTIFICATION_VALUE counts as enabled.
            final boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            complete(() -> {
                // notifying changes only on success, but the callback hears the status either way.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (enabled) {
                        notifying.add(characteristic.getUuid());
                    } else {
                        notifying.remove(characteristic.getUuid());
                    }
                }
                callback.onCharacteristicChanged(BleGatt.this, characteristic, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            complete(() -> callback.onMtuChanged(BleGatt.this, mtu, status));
        }
    };
}
