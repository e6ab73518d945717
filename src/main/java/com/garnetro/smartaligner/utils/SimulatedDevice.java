/*
 * Plays back recorded aligner text lines as if they came from a device, and can splice in the
 * phone's own position. With fine-location permission, the constructor subscribes to every
 * location provider; each fix is formatted into latitudeText and longitudeText and sets hasFix.
 * connect loads the lines into a static list shared by all instances, from an external file first
 * and otherwise from a raw resource. It then reports state 8 and schedules playbackTask every 200
 * ms; each tick posts one line as message 1002 and wraps to the start at the end. disconnect
 * cancels the task, and close stops location updates and the executor.
 */
package com.garnetro.smartaligner.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.R;

import aligner.site.Device;

import app.report.AppUtils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// To enable location simulation (for simulating both GNSS and Location)
// turn on GPS in the emulator extended settings,
// then use
// adb emu geo fix <longitude> <latitude>
public class SimulatedDevice extends Device implements LocationListener {

    /**
     * With a single thread, playback ticks never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private AlignerProcessor.AlignerHandler listener = null;
    private Context context = null;
    private ScheduledFuture scheduledTask  = null;
    private final long period;
    private final TimeUnit timeUnit;
    /**
     * True from the first fix until a provider is disabled; while true, every played line carries
     * the phone's position.
     */
    boolean hasFix;

    public SimulatedDevice(Context context, AlignerProcessor.AlignerHandler handler) {
        this.context = context;
        this.period = 200;
        this.timeUnit = TimeUnit.MILLISECONDS;
        this.listener = handler;

        // Without the permission no updates are requested, hasFix stays false and lines play as
        // recorded.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
          Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                List<String> providers = locationManager.getAllProviders();
                for (String provider : providers) {
                    // Zero time and zero distance ask each provider for every update it produces.
                    locationManager.requestLocationUpdates(provider, 0L, 0.0F, this);
                }
            }
        }
        hasFix = false;
        index = 0;
    }

    private synchronized void setState(int state) {
        Logger.d("setState() %d -> %d", this.state, state);
        this.state = state;
        if (this.listener != null) {
            this.listener.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    @Override
    public void close() {
        // The session ends here: the location updates the constructor asked for stop, and the
        // playback thread ends.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) locationManager.removeUpdates(this);
        executor.shutdown();
    }

    @Override
    public int getIconId(Context context) {
        return R.drawable.ic_simulation_black_24dp;
    }

    @Override
    public String getDeviceName(Context context) {
        Logger.d("getname():%s", "Simulated Smart Aligner");
        return "Simulated Smart Aligner";
    }

    @Override
    public String getStatusText(Context context) {
        return "Connected.";
    }

    @Override
    public void open() {
    }

    @Override
    public void setAddress(String deviceaddress){
    }

    private static List simulationData;
    int index;

    String latitudeText;
    double latitude;
    String longitudeText;
    double longitude;

    /**
     * Returns the index of the nth occurrence of value (counting from 1), or -1 if there are
     * fewer. Example: for "a,b,c" and nth 2, the first search finds 1, the next search starts at 2
     * and returns 3. An nth of 0 or 1 both give the first occurrence.
     */
    public static int indexOfNth(String str, String value, int nth) {
        int offset = str.indexOf(value);
        for (int i = 1; i < nth; i++) {
            offset = str.indexOf(value, offset + 1);
            if (offset == -1) {
                return -1;
            }
        }
        return offset;
    }

    @Override
    public synchronized void connect() {

        // optional: read simulation data from phone:
        // - adb push simulation_data.txt "/storage/emulated/0/Android/data/com.garnetro.smartaligner/files/"
        if (simulationData == null || simulationData.isEmpty()) {
            try {
                String filepath = context.getExternalFilesDir(null) + "/simulation_data.txt";
                File f = new File(filepath);
                FileInputStream is = new FileInputStream(f);
                simulationData = AppUtils.readResponseLines(is);
                is.close();
            } catch (Exception e) {
                // no data...
            }
        }

        // by default use class data
        if (simulationData == null || simulationData.isEmpty()) {
            try {
                // class data, in res/raw folder
                InputStream is = context.getResources().openRawResource(R.raw.simulation_data);
                simulationData = AppUtils.readResponseLines(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setState(8);

        // The first line is sent one period (200 ms) after connect, and then one every 200 ms.
        scheduledTask = executor.scheduleAtFixedRate(playbackTask,
          period,
          period,
          timeUnit);
    }

    @Override
    public synchronized void disconnect() {
        if (scheduledTask != null) {
            // Cancelling does not change the state, and the executor stays alive for a later
            // connect until close.
            scheduledTask.cancel(true);
        }
    }

    final Runnable playbackTask = new Runnable() {
        public void run() {

            // index is not reset by disconnect, so a later connect resumes from where playback
            // stopped.
            String line = (String)simulationData.get(index);

            // replace the phone position with the last location fix
            if (hasFix) {
                // Phone position index 7,11
                int positionStart = indexOfNth(line, ",", 7);
                int positionEnd = indexOfNth(line, ",", 11);

                String prefix = line.substring(0, positionStart + 1);
                String postfix = line.substring(positionEnd + 1, line.length());
                line = prefix + latitudeText + longitudeText + postfix;
            }

            // Wrapping to 0 makes playback loop for as long as the task runs.
            index++;
            if (index >= simulationData.size()) {
                index = 0;
            }
            if( SimulatedDevice.this.listener != null) {
                Message msg = SimulatedDevice.this.listener.obtainMessage(1002);
                Bundle bundle = new Bundle();
                bundle.putString("data", line);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    };

    @Override
    public void onLocationChanged(Location locationFromGps) {
        // Playback uses only the formatted texts; the raw degrees are just stored.
        latitude = locationFromGps.getLatitude();
        longitude = locationFromGps.getLongitude();
        latitudeText = AppUtils.formatLatLon(latitude, 'N', 'S');
        longitudeText = AppUtils.formatLatLon(longitude, 'E', 'W');
        hasFix = true;
        Logger.i("Phone GNSS Lat: %s Lon: %s", latitudeText, longitudeText);
    }

    @Override
    public void onStatusChanged(String provider,
                                int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling any one provider clears hasFix, so lines return to their recorded positions
        // until the next fix from any provider.
        hasFix = false;
    }
}
