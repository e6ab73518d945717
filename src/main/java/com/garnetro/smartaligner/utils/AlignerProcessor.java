/*
 * Connects the app to an aligner device through a simulated device, a BLE device or a WiFi
 * session, optionally alongside a bound USB serial service, and forwards everything it receives to
 * one registered listener. attach with a listener calls startDriver, which builds the shared
 * handler, a 2.5 s startup delay, the connection, a silence watchdog and, if enabled, the USB
 * service. Connection and USB data both arrive as messages on AlignerHandler, which passes text or
 * bytes to the listener, restarts the watchdog and turns connection states into listener state
 * codes. showStatus maps a state code to a blocking progress dialog. attach with null or destroy
 * tears all of this down again, and most state lives in static fields shared by the nested
 * classes.
 */
package com.garnetro.smartaligner.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.BLEDeviceListActivity;
import com.garnetro.smartaligner.R;

import aligner.site.Device;

import app.report.AppUtils;
import app.report.WifiSession;

import com.orhanobut.logger.Logger;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * getInstance creates the only instance lazily and destroy clears it, so the next getInstance
 * builds a new one that reloads the last BLE address.
 */
public class AlignerProcessor {
    /**
     * True from startDriver until the 2.5 s timer fires or cancelDelayTimer runs; while set, most
     * state messages and most showStatus calls are ignored so the dialog does not flicker during
     * connection setup.
     */
    private static boolean delayPending;
    private static AlignerProcessor instance;
    private static AlignerListener listener;
    private static boolean simulationMode;
    protected static boolean usbReady = false;
    /**
     * Set when a complete USB frame has been parsed; while true, AlignerHandler drops 2002 read
     * messages so they do not reach the listener alongside USB data. Every change goes through
     * setExpectingReply or unregisterAll.
     */
    protected static boolean expectingReply = false;
    private static Context appContext = null;
    private static Timer delayTimer;
    private static AlignerHandler handler;
    private static ProgressDialog progressDialog;
    private static MessageWatchdog watchdog;
    private static UsbService usbService;
    /**
     * Last state shown by showStatus, or 7 after any data read and 99 after a watchdog trip with
     * USB ready; AlignerHandler reads it to decide whether a lost connection is reported.
     */
    private static int displayState;
    private static String statusText;
    private boolean enabled = true;
    /**
     * Text of the dialog last built; compared in showStatus so an unchanged message does not
     * rebuild the dialog, and reset to "" whenever the dialog is dismissed.
     */
    private static String lastStatusText;
    private String deviceAddress;
    public Device connection;
    private UsbMessageHandler messageHandler;
    private WifiSession driver = null;

    /**
     * Starts at 99 and only notifyState changes it.
     */
    private static int alignmentState = 99;
    private int connectionState = 2;

    /**
     * Callbacks run on whatever thread delivers the message; AlignerHandler and UsbMessageHandler
     * are created without a Looper argument, so they use the looper of the thread that creates
     * them.
     */
    public interface AlignerListener {
        void onBusyChanged(boolean isBusy);

        void onStateChanged(int state);

        void onDialogCancelled();

        void onMessageReceived(String message);

        void onBinaryReceived(byte[] data);
    }

    /**
     * what 1 carries a connection state in arg1, 3 echoes written bytes, 4 to 6 are only logged,
     * and 1002, 2002, 3002 and 4002 carry received data in the message Bundle.
     */
    public class AlignerHandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    Log.i("AlignerProcessor", "mHandler() STATE CHANGE:" + message.arg1 + " dly:" + AlignerProcessor.delayPending);
                    // Connection states map to listener states: 2, 4 and 9 become 2; 5, 6 and 7
                    // become 5; 8 becomes 6; anything else is ignored.
                    switch (message.arg1) {
                        case 2:
                        case 4:
                        case 9:
                            // While a location prompt (display state 8 or 9) is showing, a
                            // lost-connection report is suppressed so the location dialog stays
                            // up.
                            if (!(displayState == 8 || displayState == 9)) {
                                notifyState(2);
                                return;
                            }
                            return;
                        case 5:
                        case 6:
                        case 7:
                            // During the startup delay intermediate states are dropped; the delay
                            // timer posts the current state again when it ends, so nothing is
                            // lost.
                            if (!AlignerProcessor.delayPending) {
                                notifyState(5);
                                return;
                            }
                            return;
                        case 8:
                            if (!AlignerProcessor.delayPending) {
                                notifyState(6);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 3:
                    byte[] writeBuf = (byte[]) message.obj;
                    if (writeBuf != null) {
                        Log.d("AlignerProcessor", "mHandler.WRITE:(" + new String(writeBuf) + ")");
                        return;
                    }
                    return;
                case 4:
                    Log.d("AlignerProcessor", "mHandler() DEV_NAME:");
                    return;
                case 5:
                    Log.d("AlignerProcessor", "mHandler() CON_FAILED:");
                    return;
                case 6:
                    Log.d("AlignerProcessor", "mHandler() CON_LOST:");
                    return;
                case 1002:
                case 2002:
                case 3002:
                case 4002:
                    // Data is first read as the "data" string; only if that path throws is the
                    // "msgBin" byte array tried instead.
                    try {
                        String text = message.getData().getString("data");
                        if (text != null && !text.isEmpty()) {
                            Log.d("AlignerProcessor", "mHandler.READ(" + text.length() + "):[" + text + "]");
                            // Any received data ends the startup delay, removes the dialog, and
                            // pushes the watchdog deadline 1.9 s further out.
                            AlignerProcessor.dismissDialog();
                            if (AlignerProcessor.watchdog != null) {
                                AlignerProcessor.watchdog.restart();
                            }
                            // Marks the display as streaming so a later showStatus(7) sees no
                            // change in state.
                            displayState = 7;
                            // A 2002 message is withheld only while a USB frame is pending; other
                            // read codes always reach the listener if one is set.
                            if (!(AlignerProcessor.expectingReply && message.what == 2002) && AlignerProcessor.listener != null) {
                                AlignerProcessor.listener.onMessageReceived(text);
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        Log.e("AlignerProcessor", "byte array conversion exception:" + e.toString());
                        // Fallback for binary payloads; the log line reads the first four bytes of
                        // the array.
                        try {
                            byte[] msgBin = message.getData().getByteArray("msgBin");
                            if (msgBin != null && msgBin.length != 0) {
                                Logger.d("mHandler.READ(%d):%2.2X.%2.2X.%2.2X.%2.2X", msgBin.length, msgBin[0], msgBin[1], msgBin[2], msgBin[3]);
                                AlignerProcessor.dismissDialog();
                                if (AlignerProcessor.watchdog != null) {
                                    AlignerProcessor.watchdog.restart();
                                }
                                displayState = 7;
                                if (!(AlignerProcessor.expectingReply && message.what == 2002) && AlignerProcessor.listener != null) {
                                    AlignerProcessor.listener.onBinaryReceived(msgBin);
                                    return;
                                }
                                return;
                            } else {
                                return;
                            }
                        } catch (Exception e2) {
                            Log.e("AlignerProcessor", "byte array conversion exception(2):" + e2.toString());
                            return;
                        }
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Fires when no data has arrived for one period; AlignerHandler calls restart on every read,
     * so in normal streaming the task never runs.
     */
    public class MessageWatchdog {
        private final ScheduledExecutorService executor;
        Runnable task;
        private ScheduledFuture future;
        private final long periodMs;
        private final TimeUnit unit;
        private long trippedCount;

        public MessageWatchdog(long periodMs, TimeUnit unit) {
            this.future = null;
            // A single worker thread runs the task; cancel shuts it down.
            this.executor = Executors.newScheduledThreadPool(1);
            this.task = new Runnable() {
                public void run() {
                    // When the USB link is up, the timeout sends the same command string that the
                    // USB_READY broadcast and an already connected service receive, and resets
                    // displayState to 99 so the next showStatus call rebuilds the dialog.
                    if (AlignerProcessor.usbReady) {
                        if (AlignerProcessor.usbService != null) {
                            AlignerProcessor.usbService.wr("$dlog1\r\n".getBytes());
                        }
                        AlignerProcessor.displayState = 99;
                    }
                    // A timeout also ends any pending USB reply, so 2002 messages flow to the
                    // listener again.
                    AlignerProcessor.setExpectingReply(false);
                    // Only connections at state 4 or higher are re-reported: the current state is
                    // posted as a what-1 message, which AlignerHandler turns into a listener
                    // state; the counter only feeds the log.
                    if (AlignerProcessor.this.connection.getState() >= 4) {
                        Logger.d("msgWatchdog ___TRIPPED___ :%s", MessageWatchdog.this.trippedCount++);
                        if (AlignerProcessor.handler != null) {
                            AlignerProcessor.handler.obtainMessage(1, AlignerProcessor.this.connection.getState(), -1).sendToTarget();
                        }
                    }
                }
            };
            Logger.d("msgWatchdog(%d,%s)", periodMs, unit.toString());
            this.periodMs = periodMs;
            this.unit = unit;
            this.trippedCount = 0;
        }

        /**
         * Cancelling the previous schedule before rescheduling means the first run is always a
         * full period after the latest data, e.g. data at t and t+1.0 s puts the next trip at
         * t+2.9 s.
         */
        public synchronized void restart() {
            if (this.future != null) {
                this.future.cancel(true);
            }
            this.future = this.executor.scheduleAtFixedRate(this.task, this.periodMs, this.periodMs, this.unit);
        }

        /**
         * Schedules without cancelling, so it is meant for the first start of a new watchdog;
         * later resets go through restart.
         */
        public synchronized void start() {
            Logger.d("msgWatchdog.start(%d,%s)", this.periodMs, this.unit.toString());
            this.future = this.executor.scheduleAtFixedRate(this.task, this.periodMs, this.periodMs, this.unit);
        }

        public synchronized void cancel() {
            if (this.future != null) {
                this.future.cancel(true);
            }
            // The watchdog is dropped after this, so its worker thread ends too.
            this.executor.shutdown();
        }
    }

    /**
     * Receives raw USB serial input from UsbService, rebuilds text frames across chunks in buffer,
     * and reposts each complete frame to AlignerHandler as a 4002 message.
     */
    private static class UsbMessageHandler extends Handler {
        /**
         * Persists between calls, so a frame split over two USB reads is joined before being
         * forwarded.
         */
        private StringBuilder buffer = new StringBuilder();
        private int count = 3;

        public UsbMessageHandler() {
        }

        // Frames start with '$' and end with '\r'; complete frames are forwarded as 4002 messages.
        private void parseData(byte[] data, int len) {
            boolean completeData = false;
            for (int i = 0; i < len; i++) {
                // Masking to 0..255 maps each byte to one char, so non-ASCII bytes never become
                // negative chars.
                char ch = (char) (data[i] & 255);
                if (ch == '$') {
                    this.buffer.setLength(0);
                    this.buffer.append(ch);
                } else if (ch == '\r') {
                    if (this.buffer.length() > 10 && this.buffer.charAt(0) == '$') {
                        completeData = true;
                    } else {
                        this.buffer.setLength(0);
                    }
                } else if (ch != '\n') {
                    this.buffer.append(ch);
                }
                if (completeData) {
                    completeData = false;
                    String msg = this.buffer.toString();
                    Logger.d("usb.msg(" + len + "," + (len - i) + "):[" + msg + "]");
                    // Set before posting, so AlignerHandler already holds back 2002 messages when
                    // this frame arrives.
                    AlignerProcessor.setExpectingReply(true);
                    // handler is static and is null after shutdown, so this depends on the driver
                    // still running when USB data arrives.
                    Message outMsg = AlignerProcessor.handler.obtainMessage(4002);
                    Bundle bd = new Bundle();
                    bd.putString("data", msg);
                    outMsg.setData(bd);
                    outMsg.sendToTarget();
                    this.buffer.setLength(0);
                }
            }
        }

        /**
         * what 0 carries received text in obj; 1 and 2 are line-state changes that are only
         * logged.
         */
        public void handleMessage(Message msg) {
            // Any message from the service, even a line-state change, marks USB as ready.
            AlignerProcessor.usbReady = true;
            switch (msg.what) {
                case 0:
                    // Input is discarded while no listener is attached, so no frames queue up
                    // between detach and the next attach.
                    if (AlignerProcessor.listener != null) {
                        String data = (String) msg.obj;
                        byte[] dataBytes = data.getBytes();
                        if (dataBytes == null || dataBytes.length <= 0) {
                            Logger.d("handleUSBMsg( null )");
                            return;
                        }
                        Logger.d("handleUSBMsg(%s)", data);
                        parseData(dataBytes, dataBytes.length);
                        return;
                    }
                    Logger.d("handleUSBMsg() mListener == null");
                    return;
                case 1:
                    Logger.d("CTS_CHANGE");
                    return;
                case 2:
                    Logger.d("DSR_CHANGE");
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Every change of the busy flag is mirrored to the listener as onBusyChanged.
     */
    private static void setExpectingReply(boolean state) {
        expectingReply = state;
        if (listener != null) {
            listener.onBusyChanged(state);
        }
    }

    /**
     * Turns a state code into the matching progress dialog; any code other than 2, 6, 7, 8 or 9
     * shows the seeking-connection text. On API 28+ a request for state 2 is first rewritten to 9
     * if fine location permission is missing, or to 8 if no location provider is enabled.
     * displayState is updated on every call that is not ignored, even without a listener.
     */
    public static void showStatus(final Context ctx, int state) {
        if (listener != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                if (state == 2) {
                    if (ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        state = 9;
                    } else if (!isLocationEnabled(ctx)) {
                        state = 8;
                    }
                }
                // The condition reduces to "state is neither 8 nor 9", so during the startup delay
                // only the location prompts get through; below API 28 every call is ignored while
                // the delay runs.
                if ((state == 2 || state == 6 || (state != 9 && state != 8)) && delayPending) {
                    return;
                }
            } else if (delayPending) {
                return;
            }
            // The dialog is rebuilt only when none exists or the state changed, and is skipped too
            // when the text would be the same.
            if (progressDialog == null || state != displayState) {
                switch (state) {
                    case 2:
                        statusText = ctx.getResources().getString(R.string.check_connection);
                        break;
                    case 6:
                        statusText = ctx.getResources().getString(R.string.waiting_for_data_stream);
                        break;
                    case 7:
                        statusText = ctx.getResources().getString(R.string.streaming);
                        break;
                    case 8:
                        statusText = ctx.getResources().getString(R.string.check_locn_settings);
                        break;
                    case 9:
                        statusText = ctx.getResources().getString(R.string.check_locn_permissions);
                        break;
                    default:
                        statusText = ctx.getResources().getString(R.string.seeking_connection);
                        break;
                }
                // Different codes can share a text (every unknown code uses the seeking-connection
                // string), and then the showing dialog is left as is.
                if (!statusText.equals(lastStatusText)) {
                    if (progressDialog != null) {
                        dismissDialog();
                    }
                    // Streaming (7) only removes the old dialog and shows none, yet lastStatusText
                    // still records the streaming text.
                    if (state != 7) {
                        progressDialog = new ProgressDialog(ctx);
                        progressDialog.setCanceledOnTouchOutside(false);
                        // Back or cancel on the dialog is reported to the listener; touches
                        // outside are ignored.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                listener.onDialogCancelled();
                            }
                        });
                        // State 2 offers a way to pick a device: the BLE list when wireless mode
                        // is on, otherwise the system WiFi picker.
                        if (state == 2) {
                            boolean bleAligner = AppUtils.isWirelessNetworkEnabled(appContext);
                            try {
                                View btn;
                                if (bleAligner) {
                                    progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.ble_device_list), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                            // The click handler casts ctx to Activity, so
                                            // showStatus must be given an Activity context in BLE
                                            // mode; the list result returns with request code
                                            // 9993. With the adapter off it is only turned on when
                                            // BLUETOOTH_CONNECT is granted, and the user must tap
                                            // again afterwards.
                                            if (mBluetoothAdapter.isEnabled()) {
                                                ((Activity) ctx).startActivityForResult(new Intent(ctx, BLEDeviceListActivity.class), 9993);
                                            } else if (ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                                                mBluetoothAdapter.enable();
                                            }
                                        }
                                    });
                                    // The button view may not exist before the dialog is shown,
                                    // hence the null check; setButton alone is enough for the
                                    // button to appear.
                                    btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (btn != null) {
                                        btn.setEnabled(true);
                                        btn.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.wifi_settings), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ctx.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                        }
                                    });
                                    btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (btn != null) {
                                        btn.setEnabled(true);
                                        btn.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            try {
                                if (state == 8) {
                                    progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.locn_settings), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ctx.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                        }
                                    });
                                    View btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (btn != null) {
                                        btn.setEnabled(true);
                                        btn.setVisibility(View.VISIBLE);
                                    }
                                } else if (state == 9) {
                                    progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.locn_permissions), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                                            ctx.startActivity(intent);
                                        }
                                    });
                                    View btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (btn != null) {
                                        btn.setEnabled(true);
                                        btn.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // For every other state the neutral button is hidden and
                                    // disabled, if the view already exists.
                                    View btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (btn != null) {
                                        btn.setEnabled(false);
                                        btn.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        progressDialog.setMessage(statusText);
                        progressDialog.show();
                    }
                    lastStatusText = statusText;
                }
            }
        }
        displayState = state;
    }

    /**
     * Must run after attach has set appContext and listener. The connection is created only when
     * none exists, except in simulation mode, where a new SimulatedDevice replaces it on every
     * call.
     */
    private void startDriver() {
        simulationMode = AppUtils.isSimulationModeEnabled(appContext);
        if (handler == null) {
            handler = new AlignerHandler();
        }
        if (delayTimer == null) {
            delayTimer = new Timer();
        }
        // Starts the 2.5 s quiet period; when it ends, the timer posts the connection's current
        // state so the state suppressed meanwhile is reported.
        delayPending = true;
        delayTimer.schedule(new TimerTask() {
            public void run() {
                AlignerProcessor.delayPending = false;
                if (AlignerProcessor.handler != null && AlignerProcessor.this.connection != null) {
                    int state = AlignerProcessor.this.connection.getState();
                    AlignerProcessor.handler.obtainMessage(1, state, -1).sendToTarget();
                }
            }
        }, 2500);
        if (simulationMode) {
            this.connection = new SimulatedDevice(appContext, handler);
            // enabled only ever goes from true to false, so isEnabled reports false for the rest
            // of this instance once simulation has run.
            this.enabled = false;
        } else if (this.connection == null) {
            boolean bleAligner = AppUtils.isWirelessNetworkEnabled(appContext);
            if (bleAligner) {
                this.connection = new BleSmartAlignerDevice(appContext, handler);
                this.connection.setAddress(this.deviceAddress);
            } else {
                this.connection = new WifiSession(appContext, handler);
            }
            // The watchdog is created only for a new real connection: with a 1.9 s period it trips
            // after 1.9 s of silence, and simulation mode gets none.
            watchdog = new MessageWatchdog(1900, TimeUnit.MILLISECONDS);
            watchdog.start();
        }
        // open() runs before connect() so that a reused connection restarts from a stopped state
        // rather than connecting twice.
        if (this.connection != null) {
            this.connection.open();
            this.connection.connect();
        }
        // Without the USB cable option the busy indicator is cleared here; with it,
        // startUsbService clears the busy flag itself.
        if (AppUtils.isUsbDataCableEnabled(appContext)) {
            startUsbService(appContext);
        } else if (listener != null) {
            listener.onBusyChanged(false);
        }
    }

    /**
     * Starts the service only if it is not yet connected, copying each extra as a string; if it is
     * already connected, the command string is written to it at once. Binding happens in both
     * cases, and serviceConnection then hands messageHandler to the service.
     */
    private void startAndBindService(Context ctx, Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // Created once per instance and reused, so a frame half-received before a rebind keeps its
        // buffer.
        if (this.messageHandler == null) {
            this.messageHandler = new UsbMessageHandler();
        }
        setExpectingReply(false);
        if (!UsbService.serviceConnected) {
            Intent startService = new Intent(ctx, service);
            if (!(extras == null || extras.isEmpty())) {
                Set<String> keys = extras.keySet();
                if (!(keys == null || keys.isEmpty())) {
                    for (String key : keys) {
                        startService.putExtra(key, extras.getString(key));
                    }
                }
            }
            ctx.startService(startService);
        } else if (usbService != null) {
            usbService.wr("$dlog1\r\n".getBytes());
        }
        ctx.bindService(new Intent(ctx, service), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Order matters: the delay timer is cancelled first so its task does not post later; the
     * watchdog is stopped after the connection closes; handler is emptied and nulled last, so
     * queued reads are discarded and the next startDriver creates a fresh one.
     */
    private void shutdown(Context ctx) {
        cancelDelayTimer();
        if (this.connection != null) {
            // disconnect() runs before close(), and the connection is dropped afterwards, so the
            // next startDriver builds a new one.
            this.connection.disconnect();
            this.connection.close();
            this.connection = null;
        }
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
        unregisterAll(ctx);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private static void notifyState(int newState) {
        alignmentState = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    private static void cancelDelayTimer() {
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        delayTimer = null;
        delayPending = false;
    }

    /**
     * Receiver and binding exist only when the USB cable option started the service, so the
     * exceptions thrown for an unregistered receiver or an unbound service are swallowed here.
     */
    private void unregisterAll(Context ctx) {
        setExpectingReply(false);
        try {
            ctx.unregisterReceiver(this.usbReceiver);
        } catch (Exception e1) {
        }
        try {
            ctx.unbindService(this.serviceConnection);
        } catch (Exception e) {
        }
        expectingReply = false;
    }

    /**
     * Also ends the startup delay, so the first received data stops state suppression immediately.
     */
    private static void dismissDialog() {
        cancelDelayTimer();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Resetting the text means the next showStatus always rebuilds a dialog, even for the
            // same message.
            lastStatusText = "";
            progressDialog = null;
        }
    }

    /**
     * The activity is used only on first creation, to read the last BLE address; later calls
     * ignore it.
     */
    public static AlignerProcessor getInstance(Activity activity) {
        if (instance == null) {
            instance = new AlignerProcessor(activity);
        }
        return instance;
    }

    /**
     * displayState and usbReady are static, so each new instance resets them for every user of the
     * class.
     */
    private AlignerProcessor(Activity activity) {
        displayState = 2;
        usbReady = false;
        this.deviceAddress = AppUtils.getLastBleAddress(activity);
    }

    /**
     * The receiver is registered before the service starts, so the service's status broadcasts are
     * not missed.
     */
    private void startUsbService(Context context) {
        setExpectingReply(false);
        registerUsbReceiver(context);
        startAndBindService(context, UsbService.class, this.serviceConnection, null);
    }

    /**
     * Location counts as on when any provider is enabled; an exception from the location service
     * counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            if (((LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).getProviders(true).size() == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void registerUsbReceiver(final Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("sas.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("sas.usbservice.NO_USB");
        filter.addAction("sas.USB_READY");
        filter.addAction("sas.usbservice.USB_DISCONNECTED");
        filter.addAction("sas.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("sas.usbservice.USB_PERMISSION_NOT_GRANTED");
        filter.addAction("sas.ACTION_CDC_DRIVER_NOT_WORKING");
        filter.addAction("sas.ACTION_USB_DEVICE_NOT_WORKING");
        // Only senders holding this permission are delivered, and RECEIVER_NOT_EXPORTED keeps the
        // receiver from other apps.
        ctx.registerReceiver(this.usbReceiver, filter,
                "com.garnetro.smartaligner.permission.USB_DEVICES", null, Context.RECEIVER_NOT_EXPORTED);
    }

    public Boolean isEnabled() {
        return this.enabled;
    }

    /**
     * After this the next getInstance builds a new object; static fields such as listener and the
     * dialog are left as they were.
     */
    public void destroy(Context ctx) {
        shutdown(ctx);
        instance = null;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public Device getConnection() {
        return this.connection;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * A non-null listener starts the driver; null detaches: the dialog and display state are
     * reset, everything is shut down, and the listener is cleared last so shutdown's busy
     * callbacks still reach it.
     */
    public void attach(Activity activity, AlignerListener l) {
        appContext = activity;
        if (l != null) {
            listener = l;
            startDriver();
            return;
        }
        dismissDialog();
        progressDialog = null;
        this.connectionState = 2;
        displayState = 2;
        lastStatusText = "";
        shutdown(activity);
        listener = null;
    }

    /**
     * Links the bound UsbService to this instance's UsbMessageHandler, which is how USB input
     * reaches parseData.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AlignerProcessor.usbService = ((UsbService.UsbBinder) iBinder).getService();
            AlignerProcessor.usbService.setHandler(AlignerProcessor.this.messageHandler);
        }

        // Also clears the busy flag so the listener stops waiting on a USB reply.
        public void onServiceDisconnected(ComponentName componentName) {
            AlignerProcessor.usbService = null;
            AlignerProcessor.setExpectingReply(false);
        }
    };

    /**
     * Shows a toast for each USB status broadcast and tracks whether the serial link is usable;
     * usbReady gates the watchdog's USB write.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Any USB broadcast clears a pending USB reply before its action is handled.
            setExpectingReply(false);
            switch (intent.getAction()) {
                // When the link becomes ready, the command string is sent right away if the
                // service is already bound.
                case "sas.USB_READY":
                    usbReady = true;
                    if (usbService != null) {
                        usbService.wr("$dlog1\r\n".getBytes());
                    }
                    Toast.makeText(context, "USB-Serial connected", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_READY)");
                    return;
                case "sas.usbservice.USB_NOT_SUPPORTED":
                    usbReady = false;
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_NOT_SUPPORTED)");
                    return;
                // No USB and permission granted change no state; only READY sets usbReady, while
                // every other action clears it.
                case "sas.usbservice.NO_USB":
                    Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_NO_USB)");
                    return;
                case "sas.usbservice.USB_DISCONNECTED":
                    usbReady = false;
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_DISCONNECTED)");
                    return;
                case "sas.usbservice.USB_PERMISSION_NOT_GRANTED":
                    usbReady = false;
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_PERMISSION_NOT_GRANTED)");
                    return;
                case "sas.usbservice.USB_PERMISSION_GRANTED":
                    Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_PERMISSION_GRANTED)");
                    return;
                case "sas.ACTION_CDC_DRIVER_NOT_WORKING":
                    usbReady = false;
                    Toast.makeText(context, "USB Serial driver fault", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_CDC_DRIVER_NOT_WORKING)");
                    return;
                case "sas.ACTION_USB_DEVICE_NOT_WORKING":
                    usbReady = false;
                    Toast.makeText(context, "USB device not working", Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(ACTION_USB_DEVICE_NOT_WORKING)");
                    return;
                // Any unknown action marks USB as not ready.
                default:
                    usbReady = false;
                    Toast.makeText(context, String.format("USB Serial driver error(%s)", intent.getAction()), Toast.LENGTH_SHORT).show();
                    Logger.d("mUSBReceiver(%s:unknown)", intent.getAction());
                    return;
            }
        }
    };
}
