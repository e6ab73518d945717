package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListActivityTest {

    @Test
    public void listsTheSaDevicesFoundAndReturnsTheTappedAddress() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BLEDeviceListActivity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String[][] found = {{"SA-2002", "00:00:00:00:00:02"}, {"XY-1", "00:00:00:00:00:03"}, {"sa-1001", "00:00:00:00:00:01"}};
        for (String[] d : found) {
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(d[1]);
            shadowOf(device).setName(d[0]);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        }
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("devices")).getListView();
        assertEquals(3, list.getCount());   // the header and the two SA- devices, sorted by name
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.text1);
        assertEquals("SA-2002", name.getText().toString());

        list.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:00:00:00:00:01", shadowOf(activity).getResultIntent().getStringExtra("device_address"));
        assertTrue(activity.isFinishing());
    }
}
