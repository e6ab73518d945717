package aligner.site;

import android.content.Context;

/**
 * A source of aligner readings: SimulatedDevice, BleSmartAlignerDevice or WifiSession.
 * AlignerProcessor starts one with open() then connect(), and ends it with disconnect() then
 * close(). Readings and state changes go to the handler given to the subclass's constructor.
 */
public abstract class Device {

    /**
     * Outcome of the last connection attempt: True when connected, Pending while connecting,
     * False when not connected.
     */
    public enum TriState { True, False, Pending }

    protected TriState lastResult = TriState.False;

    /**
     * Numeric connection state, as posted to the handler in message 1: 2, 4 and 9 not connected,
     * 5 to 7 seeking or connecting, 8 connected.
     */
    protected int state;

    public int getState() {
        return state;
    }

    /**
     * Opens the session before connect().
     */
    public abstract void open();

    /**
     * Starts connecting; once connected, readings flow to the handler.
     */
    public abstract void connect();

    /**
     * Stops the connection and its readings.
     */
    public abstract void disconnect();

    /**
     * Closes the session after disconnect(), releasing what open() acquired.
     */
    public abstract void close();

    /**
     * Address of the device to connect to, for the sources that pick one.
     */
    public abstract void setAddress(String address);

    /**
     * Drawable id of the icon shown for this source.
     */
    public abstract int getIconId(Context context);

    /**
     * Name shown for this source.
     */
    public abstract String getDeviceName(Context context);

    /**
     * Status text shown for this source, such as "Connected.".
     */
    public abstract String getStatusText(Context context);
}
