package app.report;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSession {
    // Member fields
    private final BluetoothAdapter adapter;
    private Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;

    private static final UUID secureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID insecureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    // Constructor
    public BluetoothSession(Context context, Handler _handler){
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        handler = _handler;
        connectThread = null;
        connectedThread = null;
    }
    
    /**
     * Starts the Connected thread
     * 
     * @param socket
     *            The BluetoothSocket on which the connection was made
     * @param device
     *            The BluetoothDevice that has been connected
     */
    
    private synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
        Log.d("BluetoothSession", "connected, Socket Type:" + socketType);

        if (connectThread != null) 	{ connectThread.cancel(); connectThread = null;
        }
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null;
        }

        setState(3);

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();

        // Send the name of the connected device back to the UI Activity
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void onConnectionFailed() {
        Log.d("BluetoothSession", "Device connection failed");

        Message msg = handler.obtainMessage(5);
        handler.sendMessage(msg);

        // Start the service over to restart listening mode
        stop();
    }
    
    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void onConnectionLost() {
        Log.d("BluetoothSession", "Device connection was lost");

        Message msg = handler.obtainMessage(6);
        handler.sendMessage(msg);

        // Start the service over to restart listening mode
        stop();
    }
    
    private synchronized void setState(int newState) {
        Log.d("BluetoothSession", "setState() " + state + " -> " + newState);
        
        state = newState;

        // Give the new state to the Handler so the UI Activity can update
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }
    
    /**
     * Start the connect thread to initiate a connection to a remote device.
     * 
     * @param device
     *            The BluetoothDevice to connect
     */

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d("BluetoothSession", "connect("+device+")");

        if (state == 2) {
            if (connectThread != null) { connectThread.cancel(); connectThread = null; }
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
        
        setState(2);

        // Start the thread to connect with the given device
        Log.d("BluetoothSession", "BT connecting to device:" + device.getName() + " bond state:" + device.getBondState());
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
    }
    
    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return state;
    }
    
    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Log.d("BluetoothSession", "stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(0);
    }
    
    /**
     * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the connection either succeeds or fails.
     */
    private class ConnectThread extends Thread {

        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private final String socketType;

        public ConnectThread(BluetoothDevice _device, boolean secure) {
            device = _device;
            BluetoothSocket tmpSocket = null;
            socketType = secure ? "Secure" : "Insecure";
            
            // Get a BluetoothSocket for a connection with the given
            // BluetoothDevice
            setName("ConnectThread" + socketType);

            // Cancel discovery because it will slow down a connection
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            try {
                if (secure) {
                    tmpSocket = device.createRfcommSocketToServiceRecord(secureUuid);
                } else {
                    tmpSocket = device.createInsecureRfcommSocketToServiceRecord(insecureUuid);
                }
            } catch (IOException e) {
                Log.e("BluetoothSession", "Socket Type: " + socketType + "create() failed", e);
            }
            socket = tmpSocket;
            
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("BluetoothSession", "close() of connect " + socketType + " socket failed", e);
            }
        }

        @Override
        public void run() {
            Log.i("BluetoothSession", "BEGIN Connect" + this + " SocketType:" + socketType );
            
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                // Close the socket
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    Log.e("BluetoothSession", "unable to close() " + socketType + " socket during connection failure", e2);
                }
                Log.e("BluetoothSession", "connect(" + socketType + ") failure:", e);
                // A cancelled attempt leaves the session to whatever replaced it.
                synchronized (BluetoothSession.this) {
                    if (connectThread == this) onConnectionFailed();
                }
                return;
            } catch (Exception e) {
                // No socket (creation failed) or a runtime failure: no connection either.
                Log.e("BluetoothSession", "exception:" + e.getMessage());
                synchronized (BluetoothSession.this) {
                    if (connectThread == this) onConnectionFailed();
                }
                return;
            }
            
            Log.d("BluetoothSession", "Socket connectThread connected.");

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSession.this) {
                connectThread = null;
            }
            
            // Start the connected thread
            onConnected(socket, device, socketType);
        }
    }


    
    /**
     * This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private StringBuilder buffer;


        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Log.d("BluetoothSession", "create ConnectedThread: " + socketType);

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                buffer = new StringBuilder();
            } 
            catch (IOException e) {
                Log.e("BluetoothSession", "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void cancel() {
            try {
                if(socket != null){ socket.close(); }
            } catch (IOException e) {
                Log.e("BluetoothSession", "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i("BluetoothSession", "BEGIN Connected" + this);
            byte[] buf = new byte[0x100];
            int bytes;

            // Keep listening to the InputStream while connected
            while (state == 3) {
                try {
                    // Test if our inputStream is not empty
                    if(inputStream.available() > 0) {
                        bytes = inputStream.read(buf, 0, buf.length);

                        // Collect '$'-started, '\r'-terminated lines from the stream
                        for(int i = 0; i < bytes; i++) {

                            char ch = (char)(buf[i] & 0xff);

                            if( ch == '$'){
                                buffer.setLength( 0);
                                buffer.append( ch );
                            }
                            else if (ch == '\r'){
                                buffer.append( ch );
                                if( buffer.length() > 10){

                                    String str = buffer.toString();
                                    if (handler != null) {
                                        // Send the obtained bytes to the UI Activity
                                        handler.obtainMessage(2, buffer.length(), -1, str.getBytes() ).sendToTarget();
                                    }
                                }
                                buffer.setLength(0);
                            }
                            else if ( ch == '\n' ){
                                // Line feeds are ignored
                            }
                            else{
                                buffer.append( ch );
                            }
                        }
                    }
                    else{
                        try{
                            Thread.sleep( 50L);
                        }
                        catch( Exception e ){
                            Log.e("BluetoothSession", "BT Read sleep exception:"+e);
                        }
                    }

                } catch (IOException e) {
                    Log.e("BluetoothSession", "disconnected", e);
                    // Only the current reader reports; one whose socket a newer connect or stop()
                    // closed leaves the session alone.
                    synchronized (BluetoothSession.this) {
                        if (connectedThread == this) onConnectionLost();
                    }
                    break;
                }
            }
        }
    }
}
