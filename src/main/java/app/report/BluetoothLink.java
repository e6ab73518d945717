/*
 * Keeps one process-wide Bluetooth serial link to a chosen device and reports its state and
 * incoming lines to a single listener. The caller gets the shared instance, whose start() reads
 * the default adapter and sets an initial state. The user then picks a device through the
 * device-list activity and the caller passes it to connectDevice. A BluetoothSession does the
 * socket work and posts messages to LinkHandler, which turns them into link states through
 * setState and into text through notifyData. All link data lives in static fields, so every
 * instance and the handler share the same device, session, state and listener. While a listener is
 * set, a pairing receiver answers PIN requests, and when the session stops with a remembered
 * address the handler reconnects after a short delay.
 */
package app.report;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.garnetro.smartaligner.BluetoothDeviceListActivity;
import com.garnetro.smartaligner.R;

public class BluetoothLink {
    private  static BluetoothAdapter adapter;
    private static BluetoothDevice device;
    private static String deviceAddress = "";
    private static String lastDeviceAddress = "";
    private static String deviceName;
    private static BluetoothSession session;
    private static BluetoothListener listener;
    private static Activity activity;
    /**
     * start() sets 0 when there is no adapter, 1 when it is off and 2 when it is on. 3 is set when
     * there is no usable device, 4 while connecting and 5 once the session reports connected. 99
     * is only the value before the first start() runs.
     */
    private static int state = 99;
    /**
     * Cleared by release(), after which the next getInstance call builds a new object and runs
     * start() again.
     */
    private static BluetoothLink instance;

    /**
     * Registered against the activity passed to setListener, and it must be unregistered with that
     * same activity, because Context.unregisterReceiver rejects a receiver that context did not
     * register.
     */
    private BroadcastReceiver pairingReceiver = null;

    /**
     * Gets the Singleton instance.
     * @param activity
     * @return
     */
    public static BluetoothLink getInstance(Activity activity){
        // The activity only matters on the first call or the first call after release(). Later
        // calls return the existing instance and keep the activity stored by start().
        if( instance == null ) {
            instance = new BluetoothLink(activity);
        }
        return instance;
    }

    // Constructor
    private BluetoothLink(Activity _activity){
        start(_activity);
    }

    /**
     * Interface for the link state changes.
     */
    public interface BluetoothListener {
        void onData(String data);

        void onLinkStateChanged(int state);
    }

    /**
     * Notifies the consumer (listener) of available data
     * @param data
     */
    private  static void notifyData(final String data) {
        if (listener != null) {
            listener.onData(data);
        }
    }

    /**
     * Gets the Bluetooth adapter and sets the initial link state.
     * @param _activity
     */
    private void start(Activity _activity){
        Log.d("BluetoothLink", "BluetoothLink.start()");
        activity = _activity;
        // Get Bluetooth adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the link stays at state 0, and connectToDevice and openDeviceList
        // return without acting because both check the adapter first.
        if (adapter == null) {
            Toast.makeText(_activity, _activity.getResources().getString(R.string.bluetooth_not_supported), Toast.LENGTH_LONG).show();
            setState(0);
        } else {
            if (adapter.isEnabled()) {
                setState(2);
            } else {
                setState(1);
            }
        }
    }

    /**
     * Unregisters the pairing receiver and stops the session.
     * @param _activity
     */
    private void disconnectAll(Activity _activity) {
        if (pairingReceiver != null) {
            _activity.unregisterReceiver(pairingReceiver);
            pairingReceiver = null;
        }
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    /**
     * Sets the connection state and notifies the listener.
     * @param _state
     */
    public static void setState(int _state){
        // The state is stored even when no listener is set, so setListener can replay it later.
        // The callback runs on whichever thread calls setState, which for session updates is the
        // LinkHandler's thread.
        state = _state;
        if( listener != null ) {
            listener.onLinkStateChanged( _state);
        }
    }

    public void connectToDevice(Activity _activity){

        if( adapter != null && adapter.isEnabled()) {

            // Raises states 0 and 1 to 2 but leaves 3, 4 and 5 alone, so a connect started by
            // connectDevice keeps state 4.
            if (state < 2) setState(2);

            // Initialize the BluetoothSession to perform bluetooth connections
            if (session == null) {
                // The session is created once and then reused. Its LinkHandler binds to the looper
                // of the calling thread, so this must run on a thread that has a looper, since new
                // Handler() throws without one.
                session = new BluetoothSession(_activity, new LinkHandler() );
            }

            if (null != device) {
                // Recording the address is what lets LinkHandler reconnect after the session
                // stops; openDeviceList clears it to prevent that.
                deviceAddress = device.getAddress();
                session.connect( device, false);
            }
        }
    }

    /**
     *Connects the BLUETOOTH Device
     * @param _activity
     * @param _device
     * @param _address
     * @param _showErrors
     */
    public void connectDevice(Activity _activity, BluetoothDevice _device, String _address, boolean _showErrors) {
        // _device must not be null, because it is read here before the try block. Only
        // IllegalArgumentException is caught, and it is reported with _address in a toast.
        Log.d("BluetoothLink", "connectDevice [" + _device.getAddress() + "] '" + _device.getName() + "'");
            try{

                // Stopping an active session first closes its sockets before the new connect.
                // stop() also posts a stopped message that LinkHandler handles later, by which
                // time device and deviceAddress already name the new device.
                if( session != null && session.getState() > 0 ) {
                    Log.e("BluetoothLink", "Stopping current connection");
                    session.stop();
                }

                device = _device;

                // State 4 is set before connecting, so the listener sees the attempt even if the
                // adapter is off and connectToDevice then does nothing.
                BluetoothLink.setState(4);
                connectToDevice( _activity);
            }
            catch( IllegalArgumentException e ){
                String message = String.format( _activity.getResources().getString( R.string.bluetooth_device_invalid), _address);
                Log.e("BluetoothLink", "Unable to connect. "+ message);
                Toast.makeText( _activity, message, Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Disconnects the BLUETOOTH Device.
     */
    public void disconnect(){
        // Nulling session after stop() matters: when LinkHandler later gets the stopped message,
        // it finds no session and neither reconnects nor changes state.
        if( adapter != null && adapter.isEnabled() ) {
            if (session != null) {
                Log.e("BluetoothLink", "Stopping current connection");
                if (null != session) {
                    session.stop();
                    session = null;
                }
            }
        }
    }

    /**
     * Releases the singleton instance.
     * @param _activity
     */
    public void release(Activity _activity){
        // Only the instance reference is dropped; the static device, address, listener, adapter
        // and state keep their values for the next instance.
        disconnectAll( _activity);
        instance = null;
    }

    /**
     * Gets the device address.
     * @return String device address
     */
    public  String getDeviceAddress(){

        // Reads the selected device rather than deviceAddress, so it still returns an address
        // after openDeviceList has cleared deviceAddress.
        if( device != null ){
            return device.getAddress();
        }
        return null;
    }

    /**
     * Gets the device name.
     * @return String device name.
     */
    public  String getDeviceName(){

        if( device != null ){
            return device.getName();
        }

        return null;
    }

    /**
     * Opens the device list for the user to make a selection.
     * @param _activity
     */
    public  void openDeviceList(Activity _activity){
        // Without Bluetooth there is nothing to list or enable.
        if( adapter == null ) return;
        // If BT is not on, request that it be enabled.
        if( adapter.isEnabled()  ) {
            Log.d("BluetoothLink", "onClick -> device list");
            AppUtils.hideKeyboard( _activity );
            // Stopping and then clearing deviceAddress means the stopped message, once handled,
            // finds no address and sets state 3 instead of scheduling a reconnect.
            if( session != null ) {
                session.stop();
                deviceAddress = "";
                Log.d("BluetoothLink", "onClick() devAddr:" + deviceAddress);
            }
            Intent serverIntent = new Intent( _activity, BluetoothDeviceListActivity.class);
            // The activity's onActivityResult receives 2002 for the device list and 2003 for the
            // enable request.
            _activity.startActivityForResult(serverIntent, 2002);
        }
        else{
            Log.d("BluetoothLink", "onClick -> request BT enable");
            Intent enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            _activity.startActivityForResult(enableIntent, 2003 );
        }
    }

    /**
     * Saves reference to the device address.
     * @param _activity
     */
    public void saveDeviceAddress(Activity _activity){
        // Compared case-insensitively, so an address that differs only in letter case is not
        // stored again. lastDeviceAddress only tracks what was written in this process.
        if(!deviceAddress.equalsIgnoreCase(lastDeviceAddress)) {
            AppUtils.setRangefinderBtAddress(_activity, deviceAddress);
            lastDeviceAddress = deviceAddress;
        }
    }

    /**
     * Sets the BLUETOOTH Device listener.
     * @param _activity
     * @param _listener
     */
    public void setListener(Activity _activity, BluetoothListener _listener){

        listener = _listener;

        if( listener != null ){
            // Replays the current state so a newly set listener learns it at once instead of
            // waiting for the next change.
            setState( state); // Force a state update.
            // Removing any earlier receiver before registering keeps at most one registration,
            // however often setListener is called.
            if (pairingReceiver != null) {
                _activity.unregisterReceiver(pairingReceiver);
                pairingReceiver = null;
            }
            IntentFilter filter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
            if (pairingReceiver == null) {
                pairingReceiver = new PairingReceiver();
                _activity.registerReceiver(pairingReceiver, filter);
            }
        }
        else{
            if( pairingReceiver != null ) {
                _activity.unregisterReceiver(pairingReceiver);
                pairingReceiver = null;
            }
        }
    }

    /**
     * Broadcast receiver for BLUETOOTH pairing.
     */
    public static class PairingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("BluetoothLink", "Pairing.onReceive() action:[" + action + "]");

            if( action.equals( "android.bluetooth.device.action.PAIRING_REQUEST" )){
                final int PIN_TYPE_INT 	= 0;
                // A missing extra yields 0, which selects the fixed PIN below. Otherwise the key's
                // decimal digits are used, e.g. key 4821 becomes the UTF-8 bytes of "4821".
                int pairingKey 				= intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", 0);
                Log.d("BluetoothLink", "Pairing.onReceive() pin:[" + pairingKey + "]");
                // CURRENT_SETTING is always PIN_TYPE_INT, so the switch only ever takes that one
                // case.
                int CURRENT_SETTING = PIN_TYPE_INT;
                try {

                    BluetoothDevice bondedDevice 		= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("BluetoothLink", "Bonded Device:" + bondedDevice.getName());

                    switch(CURRENT_SETTING) {
                        case PIN_TYPE_INT:
                        {
                            byte[] pin;
                            if( pairingKey == 0 ){
                                // No key supplied: fall back to the default PIN
                                pin = "1111".getBytes( "UTF-8");
                            }
                            else {
                                pin = (pairingKey + "").getBytes( "UTF-8");
                            }
                            Log.d("BluetoothLink", String.format("PIN_PAIRING_KEY: %d:["+pin.toString()+"]", pairingKey ));
                            bondedDevice.setPin(pin);
                        }
                        break;
                    }

                } catch (Exception e) {
                    // Any failure, including a missing device extra, is only printed, and no PIN
                    // is set.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The Handler that gets information back from the BluetoothSession
     */

    private static final class LinkHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1: // session state changed
                    Log.d("BluetoothLink", "mHandler() STATE CHANGE:" + msg.arg1);
                    // Session states 3, 2 and 0 come from BluetoothSession.setState. They become
                    // link states 5 and 4 directly, while 0 leads, after the checks below, to 3, 4
                    // or 1.
                    switch (msg.arg1) {

                        case 3: // session connected
                            setState(5);
                            break;

                        case 2: // session connecting
                            setState(4);
                            break;

                        // Resolves the remembered address through the adapter again and reports
                        // connecting only if a device comes back; an empty address gives state 3.
                        case 1:
                            if (session != null) {
                                if( deviceAddress == null || deviceAddress.isEmpty()  ) {
                                    setState(3);
                                }
                                else {
                                    device = adapter.getRemoteDevice(deviceAddress);
                                    if (device != null) {
                                        setState(4);
                                    } else {
                                        setState(3);
                                    }
                                }
                            }
                            break;

                        case 0: // session stopped

                            // With the adapter off no reconnect is tried, and the link drops to
                            // state 1.
                            if( adapter.isEnabled() ) {
                                // A null session means disconnect() ended it, so nothing happens.
                                // An empty address means openDeviceList cleared it, which gives
                                // state 3.
                                if (session != null) {
                                    if( deviceAddress == null || deviceAddress.isEmpty()  ) {
                                        setState(3);
                                    }
                                    else {
                                        Log.d("BluetoothLink", "mHandler() STATE_NONE devAdd:" + deviceAddress);
                                        device = adapter.getRemoteDevice(deviceAddress);
                                        if (device != null) {
                                            // Schedules a retry only while the session is still
                                            // stopped, so a connect that has already started again
                                            // is not repeated.
                                            if (session.getState() == 0) {
                                                // This Handler binds to the looper handling this
                                                // message, so the retry runs on the same thread 500
                                                // ms later. It reads device and session again at
                                                // that point, so a disconnect() in between leads to
                                                // state 3 instead of a connect.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Wait 500ms then ...
                                                        if (device != null) {
                                                            if (session != null) {
                                                                Log.d("BluetoothLink", "mHandler() STATE_NONE restarting connection:" + device);
                                                                session.connect(device, false);
                                                                // The session's own state-2 message for this connect
                                                                // also maps to 4.
                                                                setState(4);
                                                            } else {
                                                                setState(3);
                                                            }
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        } else {
                                            setState(3);
                                        }
                                    }
                                }
                            }
                            else{
                                Log.d("BluetoothLink", "mHandler() BT Adapter Disabled. Disabling re-connect.");
                                setState(1);
                            }
                            break;
                    }
                    break;

                case 3: // data written
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    // construct a string from the buffer
                    Log.d("BluetoothLink", "mHandler.WRITE:(" + writeMessage + ")");
                    break;

                // arg1 is the line length from ConnectedThread, which only posts '$'-started,
                // '\r'-ended lines longer than 10 characters. The same length test is repeated
                // here, e.g. an 8-character line "$A,1.25\r" never reaches the listener.
                case 2: // data read
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = null;
                    try {
                        // Only the first arg1 bytes are decoded; a failure is logged and the
                        // message is dropped.
                        readMessage = new String(readBuf, 0, msg.arg1);
                        if (readMessage.length() > 10) {
                            notifyData( readMessage );
                        }
                    }
                    catch( Exception e ){
                        Log.e("BluetoothLink", "byte array conversion exception:"+e.toString());
                        return;
                    }
                    break;

                case 4: // connected device name
                    deviceName = msg.getData().getString("device_name");
                    Log.d("BluetoothLink", "mHandler() DEV_NAME:" + deviceName);
                    break;

                case 5: // connection failed
                    Log.d("BluetoothLink", "mHandler() CON_FAILED:" + device.getAddress());
                    // Uses the activity saved by start(), through its application context, because
                    // the handler holds no activity of its own.
                    Toast.makeText(activity.getApplicationContext(), R.string.bluetooth_connection_failed, Toast.LENGTH_SHORT).show();
                    break;

                case 6: // connection lost
                    // Only logged here; the session follows a lost or failed connection with
                    // stop(), whose state-0 message drives the reconnect above.
                    Log.d("BluetoothLink", "mHandler() CON_LOST:" + device.getAddress());
                    break;
            }
        }
    }
}
