/*
 * Keeps a TCP link to a configured address over a Wi-Fi network whose SSID starts with a
 * configured prefix, and posts the text sentences it receives to a Handler. open() reads prefix,
 * address and port from preferences, takes a Wi-Fi lock and, when allowed, requests a Wi-Fi
 * network whose callback binds the process to a matching network and calls openSocket. openSocket
 * starts a ConnectThread; once its socket connects, serviceSocket starts a ServiceThread that
 * splits incoming bytes into '$'...'\r' sentences and posts each one as message 2002. State
 * changes go out as message 1 with the state in arg1; a failed connect posts 5 and a lost link
 * posts 6. The thread fields and state are changed under the instance lock.
 */
package app.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.R;

import aligner.site.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Talks over TCP to the set address on a Wi-Fi network whose SSID starts with the set prefix. States
 * used are 0 initially, 4, 7 while connecting, 8 while serviced and 9 after disconnect().
 */
public class WifiSession extends Device {
    private static final String TAG = "WIFISession";
    /**
     * Set once open() has requested the network; connect() then leaves opening the socket to the
     * network callback instead of doing it itself.
     */
    boolean networkRequested;
    /**
     * Cleared at the start of every isConnectedToTargetWifi call and set only on a match, so it
     * holds an SSID only after a successful check; connect() sends it as "name".
     */
    private String ssid;
    private String lastSsid;

    private final WifiManager wifiManager;
    /**
     * Null until requestWifiNetwork runs; binding, unbinding and callback removal all do nothing
     * while it is null.
     */
    private ConnectivityManager connectivityManager=null;

    /**
     * Acquired in open() and released in close().
     */
    private WifiManager.WifiLock wifiLock = null;
    private final Context context;
    private final Handler handler;

    // 7 while connecting, 8 while the socket is serviced, 9 after disconnect()
    private volatile int connectionState;
    /**
     * Each of these is non-null only while its thread is current; they are replaced under the
     * WifiSession lock, so a thread that compares itself with the field can tell it has been
     * superseded.
     */
    private ConnectThread connectThread;
    private ServiceThread serviceThread;

    /**
     * Compared with the lowercased SSID through startsWith, so a prefix containing capitals never
     * matches.
     */
    private String ssidPrefix;
    private SocketAddress serverAddress;
    private boolean useNetworkBinding;//Use Android device WIFI Binding when calling socket.connect()

    /**
     * Cleared by every unregisterCallback call, whether or not removal succeeded.
     */
    private ConnectivityManager.NetworkCallback networkCallback =null;
    private ConnectivityReceiver connectivityReceiver;


    /**
     * One connection attempt: the socket is created up front so cancel() can close it from another
     * thread while connect() is blocking.
     */
    private class ConnectThread extends Thread {
        private final Socket socket;
        SocketAddress address;
        int connectTimeout;
        int readTimeout;

        public ConnectThread(SocketAddress socketAddress, int connectTimeout, int readTimeout) {
            address = socketAddress;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            Socket tmp = null;
            // Create a new socket
            try {
                tmp = new Socket();
            } catch (Exception e) {
                Log.e(TAG, "Socket create() failed", e);
            }
            socket = tmp;
        }

        /**
         * Closing the socket makes a blocking connect() fail, so the attempt ends at the
         * isConnected checks in run().
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i(TAG, "BEGIN SocketOpen " + this);
            setName("SocketOpenThread");

            int ix=0;
            try {
                socket.setSoTimeout(readTimeout);
                socket.setTcpNoDelay(true);
                // Any exception here is swallowed; whether the attempt worked is decided only by
                // isConnected() below.
                socket.connect(address, connectTimeout);
            } catch (Exception e) {  }

            // Gives the socket up to five more 300 ms checks; ix records where the loop stopped,
            // e.g. 5 if already connected, 4 if it connected after one wait, 0 if all five checks
            // failed.
            for(ix=5;ix>0;--ix) {
                if(!socket.isConnected()) {
                    try {
                        Thread.sleep(300);//just wait....
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if(!socket.isConnected()) continue;
                }
                break;
            }

            if (socket.isConnected()) {
                Log.d(TAG,"Socket open successful("+ix+") skt:" +socket.toString());
                // The field is cleared before serviceSocket runs, because serviceSocket cancels
                // any connectThread it still sees, and cancelling this one would close the socket
                // about to be serviced.
                synchronized (WifiSession.this)
                {
                    connectThread = null;
                }
                serviceSocket(socket);
                Log.i(TAG, "END SocketOpen " + this);
            } else {
                Log.d(TAG,"Socket open failed("+ix+") skt:" +socket.toString());
                Log.e(TAG, "connect() failure:");
                // A cancelled attempt leaves the session to whatever replaced it.
                synchronized (WifiSession.this) {
                    if (connectThread == this) onConnectFailed();
                }
            }
        }
    }

    /**
     * Reads the connected socket for as long as the session state stays 8 and turns the byte
     * stream into sentences.
     */
    private class ServiceThread extends Thread {
        private final Socket socket;
        private final InputStream inputStream;
        @SuppressWarnings("FieldCanBeLocal")
        private final OutputStream outputStream;

        public ServiceThread(Socket connectedSocket) {
                Log.d(TAG,"SocketServiceThread()");
            socket = connectedSocket;
            Log.d(TAG,"Socket:["+socket.toString()+"]");

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

	        int retries=5;

	        // Get the socket input and output streams
            while(tmpIn==null && retries>0) {
	            try {
	                tmpIn = socket.getInputStream();
		            tmpOut = socket.getOutputStream();
	            } catch (IOException e) {
		            Log.d(TAG, "Can't get I/O streams from socket", e);
		            try {
			            Thread.sleep(200);
		            } catch (InterruptedException e1) {
			            Log.e(TAG, "Bummer. Can't sleep:" + e1);
		            }
		            retries--;
	            }
            }
            if(retries>0) {
	            inputStream = tmpIn;
	            outputStream = tmpOut;
            } else {
                // This constructor runs inside serviceSocket after setState(8); disconnect() sets
                // 9 here, so the new thread's run loop exits at once without using the null
                // streams.
                inputStream=null;
                outputStream=null;
	            Log.e(TAG, "Can't proceed. Aborting.");
                disconnect();
            }
        }

        /**
         * Closing the socket makes a blocked read in run() throw; callers then clear serviceThread
         * while still holding the lock, so run() finds it is no longer current and reports no
         * loss.
         */
        public void close() {
            try {
                if (inputStream != null) inputStream.close();
                if(outputStream!=null) outputStream.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i(TAG, "BEGIN SocketService " + this);
            // The buffer holds at most 530 bytes, so available() is capped to that size before
            // each read.
            byte[] data = new byte[530];
            int available;
            int rd;
            char b;
            long idle=0;
            StringBuilder sb = new StringBuilder();
            int timeOut = 3;

            // A state change away from 8, made by any thread, ends the loop at its next check.
            while (WifiSession.this.getState() == 8) {
                try {
                    available=inputStream.available();
                    if(available>530) available=530;
                    // available() does not block, so read() is only called when bytes are waiting;
                    // with none the loop goes straight back to the state check.
                    if(available==0) {
                        continue;
                    }
                    idle++;
                    rd = inputStream.read(data, 0, available);

                    for (int i = 0; i < rd; i++) {
                        // Masking turns each byte into a char from 0 to 255, so every byte becomes
                        // exactly one character.
                        b=(char) (data[i] & 0xff);

                        // A '$' throws away any unfinished text, so a sentence always starts at
                        // its last '$'.
                        if (b=='$') { //Start of new sentence
                            sb.setLength(0);
                            sb.append(b);
                        } else if (b=='\r') { //end of sentence
                            // Sentences of ten characters or fewer are dropped: "$PLTIT,HT,5" has
                            // 11 and is posted, "$PLTIT,HT" has 9 and is not; the '\r' itself is
                            // never included.
                            if(sb.length()>10) {
                                String s = sb.toString(); {
                                    Message msg = handler.obtainMessage(2002);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", s);
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }
                            sb.setLength(0);
                        } else if (b=='\n') {
                            //ignore linefeed
                        } else {//other char
                            sb.append(b);
                        }
                    }
                    // a successful read resets the retry count
                    timeOut = 3;
                } catch (IOException e) {

                    // While the session is active, up to three consecutive read failures are
                    // tolerated. After that the socket is reopened if the phone is still on the
                    // target Wi-Fi; otherwise the state drops to 4 and the socket closes. If the
                    // socket was closed or stopped on purpose, the loss is reported instead, but
                    // only by the current service thread, so a replaced one leaves the newer
                    // connection alone.
                    if (!(WifiSession.this.getState() == 9 || socket.isClosed() ||
                                    socket.isInputShutdown())) {
                        timeOut--;
                        if(timeOut>0) continue;
                        if (isConnectedToTargetWifi()) {
                            // openSocket closes this thread's socket and clears serviceThread
                            // before starting a new ConnectThread, so the break below ends this
                            // thread while the new attempt takes over.
                            openSocket(serverAddress);
                        } else {
                            setState(4);
                            close();
                        }
                    } else {
                        synchronized (WifiSession.this) {
                            if (serviceThread == this) onConnectionLost();
                        }
                    }
                    // Every failure that is not retried above ends the thread.
                    break;
                    }
                }

            Log.i(TAG, "END SocketServiceThread:" + this);
            }
    }

        /**
         * The session starts in state 0 with network binding on; the receiver is created here but
         * registered only in open(), and close() unregisters and clears it, so open() must come
         * before close().
         */
        public WifiSession(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            this.connectionState = 0;
            useNetworkBinding=true;
            networkRequested=false;
            connectThread = null;
            serviceThread = null;
            connectivityReceiver = new ConnectivityReceiver();
    }

        /**
         * onReceive is empty, so the connectivity broadcast changes no state.
         */
        public static class ConnectivityReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

    /**
     * Reports the SSID only once the supplicant has finished associating, otherwise ""; Android
     * quotes UTF-8 SSIDs, so the quotes are removed, e.g. "\"smartaligner01\"" gives
     * smartaligner01.
     */
    private String currentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            String ssid = wifiInfo.getSSID();
            return ssid != null ? ssid.replace("\"", "") : ssid;
        } else
            return "";
    }

    /**
     * WifiInfo packs an IPv4 address low octet first; on a little-endian phone the bytes are
     * reversed so the first octet is the most significant, and toByteArray then gives four bytes
     * in dotted order. An address of 0 gives a single byte, which getByAddress rejects, so null is
     * returned.
     */
    private String intToIpAddress(int ipAddress) {
        byte[] bytes = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();
        String address = null;
        try {
            address = InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException ignored) {
        }
        return address;
    }

    /**
     * Stops any running ServiceThread and, while the state is 7, any pending ConnectThread, then
     * starts a new attempt with a 3000 ms connect timeout and a 2000 ms read timeout.
     */
    private synchronized void openSocket(SocketAddress socketAddress) {
        Log.i(TAG, "openSocket(" + socketAddress + ")");

        // Cancel any thread attempting to make a connection
        if (connectionState == 7) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (serviceThread != null) {
            serviceThread.close();
            serviceThread = null;
        }

        // Start the thread to connect with the given device
        setState(7);
        Log.d(TAG,"WIFI connecting to "+ socketAddress);
        connectThread = new ConnectThread(socketAddress, 3000, 2000);
        connectThread.start();
    }

    /**
     * Binding to null returns the process to the default network; false when no
     * ConnectivityManager has been obtained yet.
     */
    private boolean unbindNetwork() {
        return (this.connectivityManager!=null && this.connectivityManager.bindProcessToNetwork(null));
    }

    /**
     * Any earlier callback is removed first so only one request is live; the request asks for any
     * Wi-Fi network and the SSID prefix is checked when one becomes available.
     */
    private void requestWifiNetwork(Context context, final String ssidPrefix) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        unregisterCallback(networkCallback);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                String s = currentSsid(context);
                s=s.toLowerCase();
                if (s.startsWith(ssidPrefix)) {
                    bindToNetwork(network);
                    // The socket is opened only when the session was not stopped by disconnect()
                    // and is in state 0 or 4, not while connecting (7) or serviced (8).
                    if (connectionState!=9 && getState()<= 4)
                        {
                            openSocket(serverAddress);
                        }
                 } else  {
                    unbindNetwork(); //it not a smartAligner, don't use it...
                }
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            // disconnect() sets 9 and the following setState(4) replaces it, so a later
            // onAvailable for a matching network may reopen the socket.
            @Override
            public void onLost(Network network) {
                disconnect();
                setState(4);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }
        };
        // The request stays active until close() or the next requestWifiNetwork unregisters the
        // callback.
        connectivityManager.requestNetwork(builder.build(), networkCallback);
    }

    /**
     * Called by ConnectThread after a successful connect; state 8 is set before the ServiceThread
     * starts because its read loop runs only while the state is 8.
     */
    private synchronized void serviceSocket(Socket socket) {
        Log.i(TAG, "serviceSocket:" + socket.toString());

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (serviceThread != null) {
            serviceThread.close();
            serviceThread = null;
        }

        setState(8);

        serviceThread = new ServiceThread(socket);
        serviceThread.start();
    }

    /**
     * Each change is posted as message 1 with the new state in arg1 and -1 in arg2; with no
     * handler the state still changes but nothing is posted.
     */
    private synchronized void setState(int newState) {
        Log.d(TAG, "setState() " + connectionState + " -> " + newState);
            this.connectionState = newState;
        if (handler != null) {
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    /**
     * Exceptions from unregistering, such as for a callback that is not registered, are ignored.
     */
    private void unregisterCallback(ConnectivityManager.NetworkCallback callback) {
        try {
            if(callback!=null && connectivityManager!=null) connectivityManager.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {}
        finally {
            networkCallback=null;
        }
    }

    /**
     * True only when the unquoted SSID is longer than 12 characters, the prefix is set, the
     * lowercased SSID starts with the prefix and the supplicant is COMPLETED; with prefix
     * "smartaligner", "smartaligner01" (14 characters) matches but "smartaligner" (12) does not.
     */
    private boolean isConnectedToTargetWifi() {
        ssid="";
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo==null) return false;
        String ssid=wifiInfo.getSSID();
        if(ssid!=null) ssid=ssid.replace("\"","");
        lastSsid=ssid;
        if(ssid==null || ssid.isEmpty()  || ssid.length()<=12) return false;

        SupplicantState supState = wifiInfo.getSupplicantState();
        int ipAddress=wifiInfo.getIpAddress();
        String ipString = intToIpAddress (ipAddress);
        if(ssidPrefix ==null || ssidPrefix.isEmpty()) return false;
        Log.d("WIFI STATE", "SSID Prefix("+ ssidPrefix +")");

        if((ssid.toLowerCase().startsWith(ssidPrefix))  && supState.equals(SupplicantState.COMPLETED)) {
            this.ssid=ssid;
            return true;
        } else {
                return false;
            }
    }

    /**
     * Runs with the lock held from ConnectThread; posts message 5 and then disconnect() leaves the
     * session in state 9.
     */
    private void onConnectFailed() {
            Log.d(TAG,"Device connection failed");
            lastResult = TriState.False;
            Message msg = handler.obtainMessage(5);
            handler.sendMessage(msg);
            disconnect();
    }

    /**
     * Same as onConnectFailed but posts message 6; only the current ServiceThread calls it.
     */
    private void onConnectionLost() {
            Log.d(TAG,"Device connection was lost");
            lastResult = TriState.False;
            Message msg = handler.obtainMessage(6);
            handler.sendMessage(msg);
            disconnect();
    }

    private boolean bindToNetwork(Network network) {
            return (connectivityManager!=null && connectivityManager.bindProcessToNetwork(network));
    }

    /**
     * Chooses the icon from whether Wi-Fi is enabled, using the session's own context.
     */
    @Override
    public int getIconId(Context x) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wifiManager.isWifiEnabled()) ? R.drawable.ic_wifi_black_24dp : R.drawable.ic_wifi_disabled_black_24dp ;
    }



    @Override
    public void setAddress(String address) {
    }


    /**
     * For True, Pending and False the current SSID is shown without quotes and kept in lastSsid;
     * any other lastResult shows "<Unknown>".
     */
    @Override
    public String getDeviceName(Context x) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String s;
        if (wifiManager.isWifiEnabled()) {
            switch (lastResult) {
                case True:
                case Pending:
                case False:
                    s = wifiManager.getConnectionInfo().getSSID();
                    s=s.replace("\"","");
                    lastSsid=s;
                    break;
                default:
                    s = "<Unknown>";
                    break;
            }
        } else {
            s = "WIFI DISABLED";
        }
        Log.d(TAG,"getname():"+s);
        return s;
    }

    /**
     * Only the True case queries the link speed, e.g. "Connected. (72 Mbps)".
     */
    @Override
    public String getStatusText(Context x) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String s;
        if (wifiManager.isWifiEnabled()) {
            switch (lastResult) {
                case True:
                    int speed = wifiManager.getConnectionInfo().getLinkSpeed();
                    s=String.format(Locale.getDefault(),"Connected. (%d Mbps)", speed);
                    break;
                case Pending:
                    s="Connecting...";
                    break;
                case False:
                default:
                    s="NOT Connected";
                    break;
            }
        } else {
            s="Please Enable WIFI";
        }
        return s;
    }

    @Override
    public synchronized int getState() {
        return connectionState;
    }

    /**
     * Releases the Wi-Fi lock, the network binding and the callback, and unregisters the receiver;
     * threads are stopped by disconnect(), not here.
     */
    @Override
    public synchronized void close() {
            Log.i(TAG, "close (" + connectionState + ")");

            if (this.wifiLock != null) {
                this.wifiLock.release();
                this.wifiLock = null;
            }

            if(useNetworkBinding) {
                unbindNetwork();
                unregisterCallback(networkCallback);
            }
            if(connectivityReceiver!=null) {
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver=null;
            }
    }

    /**
     * Settings come from default shared preferences with built-in defaults; the port is stored as
     * a string and a non-numeric value makes Integer.parseInt throw.
     */
    @Override
    public void open() {
        lastResult = TriState.Pending;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ssidPrefix = prefs.getString(context.getString(R.string.pref_key_wifi_ssid_prefix), "smartaligner");
        String ipAddr = prefs.getString(context.getString(R.string.pref_key_wifi_address), "192.168.121.1");
        serverAddress = new InetSocketAddress(ipAddr, Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_wifi_port), "23")));

        Log.i(TAG, "open(" + ssidPrefix + "," + serverAddress + ")");
        // The lock is created and acquired only when none is held, so repeated open() calls take
        // it once.
        if (this.wifiLock == null) {
            this.wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HIGH_WIFI");
            this.wifiLock.acquire();
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, intentFilter);

        int internetAccessPermissionState = ContextCompat.checkSelfPermission( context, android.Manifest.permission.INTERNET);
        // Without INTERNET permission or with binding off no network is requested,
        // networkRequested stays false, and connect() then opens the socket itself.
        if (internetAccessPermissionState == PackageManager.PERMISSION_GRANTED && useNetworkBinding) {
            requestWifiNetwork(context, ssidPrefix);
            networkRequested=true;
        }
    }

    /**
     * Stops both threads first; unless the state is 9 it checks the Wi-Fi, and on a match reports
     * message 1 with arg1 6 and the name and address in a bundle, otherwise sets state 4. After
     * disconnect() the state stays 9 until the network callback's onLost sets 4, so until then
     * this only stops threads.
     */
    @Override
    public synchronized void connect() {
        Log.i(TAG, "start() state:" + connectionState);
        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (serviceThread != null) {
            serviceThread.close();
            serviceThread = null;
        }


        if (connectionState != 9) {
            if (isConnectedToTargetWifi()) {
                lastResult = TriState.True;
                Message msg = handler.obtainMessage(1);
                msg.arg1 = 6;

                Bundle bundle = new Bundle();
                bundle.putString("name", ssid);
                bundle.putString("address", ((InetSocketAddress) serverAddress).getHostString());
                msg.setData(bundle);
                msg.sendToTarget();

                if(!networkRequested) openSocket(this.serverAddress);
            } else {
                setState(4);
            }
        }
    }

    /**
     * The service thread is closed before the connect attempt is cancelled; state 9 ends the read
     * loop and stops onAvailable and connect() from reopening the socket.
     */
    @Override
    public synchronized void disconnect() {
        Log.i(TAG, "stop (" + connectionState + ")");
        // Cancel any thread currently running a connection
        if (serviceThread != null) {
            serviceThread.close();
            serviceThread = null;
        }

        // Cancel any thread currently establishing a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        setState(9);
    }
}
