// Stand-in for the USB serial service: no USB serial device can be had here. It starts and binds
// like the real service, so AlignerProcessor runs with the usb_data_cable setting on, but it has
// no device: wr() sends nothing and nothing is read, so nothing reaches the handler.
package com.garnetro.smartaligner.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class UsbService extends Service {

    public static boolean serviceConnected = false;

    private final IBinder binder = new UsbBinder();

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        serviceConnected = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        serviceConnected = false;
    }

    /** Nothing is read, so nothing is ever sent to the handler. */
    public void setHandler(Handler handler) {
    }

    public void wr(byte[] data) {
    }
}
