/*
 * Lists bonded Bluetooth devices whose names start with "TP" as a name, a newline and an address.
 * Tapping one connects through the BluetoothLink singleton, and the activity finishes with
 * RESULT_OK and device_address once the link reports state 5. The activity is the link's listener
 * from onResume to onPause, and finish clears it. The default result is RESULT_CANCELED, so
 * leaving any other way returns no address.
 */
package com.garnetro.smartaligner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.report.AppUtils;
import app.report.BluetoothLink;

import java.util.HashSet;
import java.util.Set;

public class BluetoothDeviceListActivity extends Activity implements BluetoothLink.BluetoothListener
{

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter deviceAdapter;
	private ListView pairedDevicesList;
	private TextView statusText;
	private Button cancelButton;

	/**
	 * Last state handled by onLinkStateChanged, so repeats are ignored; it starts at 0, so a first
	 * report of state 0 leaves the text unchanged.
	 */
	private int btState;

	/**
	 * Refilled in onStart; the click listener reads it to map a clicked address back to its
	 * device.
	 */
	private Set pairedDevices;
	private String selectedAddress;

	/**
	 * Discovery is cancelled before connecting. The address is the last 17 characters of the
	 * entry, the length of a colon-separated MAC: "TP-1\n00:11:22:33:44:55" yields
	 * "00:11:22:33:44:55". Entries of 17 characters or fewer give an empty address and no
	 * connection, though the status still reads connecting.
	 */
	private AdapterView.OnItemClickListener deviceClickListener =
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> av, View v, int position, long id)
				{
					BluetoothDevice dev = null;

					if ((bluetoothAdapter != null) && bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}

					String info = ((TextView) v).getText().toString();

					Log.d("BluetoothDevListAct" ,"Selected BT Device:[" + info + "]");


					// the device address is the last 17 characters of the list entry
					if (info.length() > 17) {
						selectedAddress = info.substring(info.length() - 17);

						for (Object o : pairedDevices) {
							BluetoothDevice device = (BluetoothDevice) o;
							// Matched without regard to case, so letter case in the address string
							// does not matter.
							if (device.getAddress().equalsIgnoreCase(selectedAddress)) {
								dev = device;
								break;
							}
						}
					} else {
						selectedAddress = "";
					}

					statusText.setText(getResources().getString(R.string.connecting));

					cancelButton.setVisibility(View.VISIBLE);


					// Connects only when a bonded device matched; the outcome arrives through
					// onLinkStateChanged.
					if (dev != null) {
						BluetoothLink.getInstance(BluetoothDeviceListActivity.this).connectDevice(
								BluetoothDeviceListActivity.this, dev, selectedAddress, false);
					}
				}
			};

	private void initViews()
	{

		Button btnBtSettings = findViewById(R.id.button_bt_settings);
		btnBtSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		});
		statusText = findViewById(R.id.bt_device_title);

		cancelButton = findViewById(R.id.bt_connect_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BluetoothDeviceListActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});

		pairedDevicesList = (ListView) findViewById(R.id.paired_devices);
		pairedDevicesList.setAdapter(deviceAdapter);
		pairedDevicesList.setOnItemClickListener(deviceClickListener);
	}

	@Override
	public void onData(String strReceived)
	{
//Nothing do here...
	}

	@Override
	public void finish()
	{
		// Clears the listener before closing so the link stops calling back into a finished
		// activity.
		BluetoothLink.getInstance(this).setListener(this, null);
		super.finish();
	}

	@Override
	public void onLinkStateChanged(int theState)
	{
		Log.d("BluetoothDevListAct", "updateBTStatus(" + theState + ")");
		if (btState != theState) {
			switch (theState) {
				case 0:
					statusText.setText(getResources().getString(R.string.bluetooth_not_supported));
					break;
				case 1:
					statusText.setText(getResources().getString(R.string.bluetooth_disabled));
					break;
				case 2:
				// States 2 and 3 both prompt the user to pick a device.
				case 3:
					statusText.setText(getResources().getString(R.string.bluetooth_select_device));
					break;
				case 4:
					statusText.setText(
							String.format(getResources().getString(R.string.connecting_to),
										  BluetoothLink.getInstance(this).getDeviceAddress()));
					break;
				// The connected state is the only success path: it returns the link's current
				// address and closes the activity.
				case 5:
					String statusMessage = String.format(getResources().getString(R.string.connected_to),
														 BluetoothLink.getInstance(this).getDeviceAddress());
					statusText.setText(statusMessage);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("device_address", BluetoothLink.getInstance(this).getDeviceAddress());
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
					break;
				default:
					break;
			}
			btState = theState;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		Log.d("BluetoothDevListAct" ,"onBackPressed()");
		// Runs after the base call, so a connection still in progress is dropped and the result
		// stays RESULT_CANCELED.
		BluetoothLink.getInstance(this).disconnect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_device_list);
		// Set first, so any exit other than a successful connection reports cancel.
		setResult(Activity.RESULT_CANCELED);

		deviceAdapter = new ArrayAdapter(this, R.layout.bluetooth_device_name);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		initViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if ((bluetoothAdapter != null) && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onPause()
	{
		Log.d("BluetoothDevListAct", "onPause()");
		super.onPause();
  		// Listener registration lasts only while the activity is in the foreground; onResume sets
  		// it again.
  		BluetoothLink.getInstance(this).setListener(this, null);
	}

	@Override
	public void onResume()
	{
		Log.d("BluetoothDevListAct", "onResume()");
		super.onResume();
		BluetoothLink.getInstance(this).setListener(this, this);
	}

	@Override
	public void onStart()
	{
		Log.d("BluetoothDevListAct", "onStart()");
		super.onStart();
		// The list is rebuilt on every start, so devices paired through the settings button show
		// up on return.
		deviceAdapter.clear();


		// Without Bluetooth hardware there is no adapter, and so no bonded devices.
		pairedDevices = (bluetoothAdapter != null) ? new HashSet(bluetoothAdapter.getBondedDevices()) : new HashSet();

		if (pairedDevices.size() > 0) {
			for (Object o : pairedDevices) {
				try {
					BluetoothDevice device = (BluetoothDevice) o;
					String bluetoothDeviceName = device.getName();

					// Devices with no name are skipped, and any exception on one device is logged
					// without stopping the rest.
					if (bluetoothDeviceName != null) {
						Log.d("BluetoothDevListAct","Paired BT Device:[" + bluetoothDeviceName + "][" + device.getAddress() + "]");
						if (!AppUtils.isNullOrEmpty(bluetoothDeviceName)) {
							if (bluetoothDeviceName.startsWith("TP")) {
								deviceAdapter.add(bluetoothDeviceName + "\n" + device.getAddress());
							}
						}
					}
				} catch (Exception e) {
					Log.e("BluetoothDevListAct", String.format("Error building BT Paired Devices List:'%s'", e.getMessage()));
				}

			}
		} else {
			// With no bonded devices, the message goes both in the title and as a list row; the
			// row is too short to yield an address.
			String noDevices = getResources().getText(R.string.bluetooth_none_paired).toString();
			statusText.setText(noDevices);
			deviceAdapter.add(noDevices);
		}
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
