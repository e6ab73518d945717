/*
 * Lists nearby Bluetooth devices whose names begin with "sa-" and passes the address of the tapped
 * one to the host activity. The SCAN menu item, or preparing the options menu while Bluetooth is
 * on, calls startScan, which checks permissions and location services. It then runs either a
 * ten-second LE scan through leScanCallback or a classic discovery whose broadcasts reach
 * discoveryReceiver. Both paths feed handleFoundDevice, which filters, dedupes and sorts the
 * shared devices list behind deviceAdapter. The scanState field guards against overlapping scans,
 * and stopScan returns it to NONE and restores the menu.
 */
package app.report;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.garnetro.smartaligner.R;

import java.util.ArrayList;
import java.util.Map;

import com.orhanobut.logger.Logger;

public class BleDevicesFragment extends ListFragment {
	/**
	 * NONE means idle; LESCAN and DISCOVERY name the running scan type, and DISCOVERY_FINISHED
	 * marks a discovery that ended by itself, so stopScan skips cancelling it.
	 */
	private enum ScanState { NONE, LESCAN, DISCOVERY, DISCOVERY_FINISHED }


	/**
	 * Implemented by the host activity; onAttach casts the context to this type.
	 */
	public interface DeviceSelectListener {
        void onDeviceSelected(String address);
    }
	private DeviceSelectListener deviceSelectListener;

	private final String tag = "BLEDevicesFragment";
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Written by startScan, checkScanPermissions, stopScan, the permission callbacks and the
	 * receiver, and read by beginScanning to pick the scan type.
	 */
	private ScanState    scanState      = ScanState.NONE;
	private IntentFilter                    discoveryFilter;
	private Handler            handler        = new Handler();
	/* Same instance for posting and removing the delayed scan stop. */
	private final Runnable     stopScanRunnable = () -> stopScan();
	private ActivityResultContracts.RequestMultiplePermissions permissionContract;
	private ActivityResultLauncher<String[]> permissionLauncher;
	private ArrayAdapter                    deviceAdapter;
	/**
	 * Backing list shared with deviceAdapter; it is mutated in place, so the adapter must be
	 * notified after each change.
	 */
	private ArrayList<BluetoothDevice>      devices        = new ArrayList<>();
	private Menu                            menu;

	/**
	 * Requested together on API 31 and later; below that, only fine location decides the result.
	 */
	final         String[] requiredPermissions = {
		Manifest.permission.BLUETOOTH_CONNECT,
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * The filter is registered in onResume, so discoveryReceiver hears found devices and the end
	 * of a discovery.
	 */
	public BleDevicesFragment() {
		discoveryFilter = new IntentFilter();
		discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	}

	/*	------------------------------------------------------------------
		Permission handling
		------------------------------------------------------------------
	 */
	private boolean checkScanPermissions(@Nullable String[] permissions) {
		// Returns whether permissions are granted, and as a side effect forces scanState to
		// DISCOVERY when neither GPS nor network location is enabled, so beginScanning falls back
		// to classic discovery.
		boolean granted;
		boolean gpsEnabled;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			granted = true;
			if (permissions!=null) {
				for (String perm: permissions) {
					boolean result = (ContextCompat.checkSelfPermission(getActivity(), perm)==PackageManager.PERMISSION_GRANTED);
					// Non-short-circuit AND keeps the loop checking and logging every permission
					// even after one is denied.
					granted = granted & result;
					Logger.d("%c %s %s", granted ? 'T' : 'F', result ? "granted" : "DENIED>", perm);
				}
			}

			LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = false;
			// Provider queries can throw, so each is guarded separately and a failure counts as
			// disabled.
			try {
				gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {/* PASS */}
			try {
				gpsEnabled |= manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {/* PASS */}
			if (!gpsEnabled) scanState = ScanState.DISCOVERY;

			Logger.d("scanPermissionsGranted() => API:%d permissions granted:%b location enabled:%b",
				android.os.Build.VERSION.SDK_INT, granted, gpsEnabled);
		} else {
			// Before API 31, the Bluetooth runtime permissions are ignored and only fine location
			// is checked.
			granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

			LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = false;
			try {
				gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {/* PASS */}
			try {
				gpsEnabled |= manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {/* PASS */}
			if (!gpsEnabled) scanState = ScanState.DISCOVERY;

			Logger.d("scanPermissionsGranted() => API:%d permissions granted:%b location enabled:%b",
				android.os.Build.VERSION.SDK_INT, granted, gpsEnabled);
		}

		return granted;
	}

	/*	------------------------------------------------------------------
		Bluetooth scanning
		------------------------------------------------------------------
	 */
	private void startScan() {
		// Ignores the request while any scan or permission flow is active, which prevents a second
		// scan from starting over the first.
		if (scanState!= ScanState.NONE) return;

		// Set before the check so checkScanPermissions can downgrade it to DISCOVERY; if
		// permissions are missing, the state stays off NONE until a result or rationale resets it.
		scanState = ScanState.LESCAN;
		if (checkScanPermissions(requiredPermissions)) {
			beginScanning();
		} else if (
			shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ||
			shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN) ||
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
		) {
			showPermissionRationale();
		} else {
			if (permissionLauncher!=null) permissionLauncher.launch(requiredPermissions);
		}
	}

	/**
	 * Orders named devices before unnamed ones, then by name, with the address as tie-breaker; for
	 * example, "sa-2" sorts before an unnamed device (-1), and two devices both named "sa-1" sort
	 * by address.
	 */
	static int compareDevices(BluetoothDevice dev1, BluetoothDevice dev2) {
		boolean hasName1 = (dev1.getName()!=null && !dev1.getName().isEmpty());
		boolean hasName2 = (dev2.getName()!=null && !dev2.getName().isEmpty());
		int compare = 0;

		if (hasName1 && hasName2) {
			/* Compare the two device names... if they are equal, compare the addresses;
			 * otherwise use the result of comparing the names.
			 */
			compare = dev1.getName().compareTo(dev2.getName());
			if (compare==0) {
				compare = dev1.getAddress().compareTo(dev2.getAddress());
			}
		} else if (hasName1) {
			/* Name of dev1 is valid; always select it over an empty one. */
			compare = -1;
		} else if (hasName2) {
			/* Name of dev2 is valid and dev1's is empty; always select that one. */
			compare = 1;
		} else {
			/* Both names are empty; compare the addresses instead. */
			compare = dev1.getAddress().compareTo(dev2.getAddress());
		}

		return compare;
	}

	/**
	 * Requires menu to be set by onCreateOptionsMenu and bluetoothAdapter to be non-null, because
	 * neither is checked here.
	 */
	private void beginScanning() {
		devices.clear();
		getActivity().runOnUiThread(() -> notifyAdapterChanged());

		menu.findItem(R.id.ble_scan     ).setVisible(false);
		menu.findItem(R.id.ble_scan_stop).setEnabled(true);
		menu.findItem(R.id.ble_scan_stop).setVisible(true);

		setEmptyText("<scanning...>");
		if (scanState==ScanState.LESCAN) {
			// LE scans have no end event of their own, so stopScanRunnable ends this one after 10
			// seconds; stopScan removes it if the scan stops earlier.
			handler.postDelayed(stopScanRunnable, 10000L);
			bluetoothAdapter.startLeScan(null, leScanCallback);
		} else {
			// Discovery ends with ACTION_DISCOVERY_FINISHED, which discoveryReceiver turns into a
			// stopScan call.
			bluetoothAdapter.startDiscovery();
		}
	}

	private void notifyAdapterChanged() {
		deviceAdapter.notifyDataSetChanged();
	}

	/*	------------------------------------------------------------------
		Event handlers
		------------------------------------------------------------------
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = (
		BluetoothDevice device,
		int rssi,
		byte[] scanRecord
	) -> onLeScan(device, rssi, scanRecord);

	/**
	 * Results that arrive after the fragment is detached, when getActivity is null, are dropped.
	 */
	private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device==null) return;

		if (getActivity() !=null) {
			handleFoundDevice(device);
		}
	}

	/**
	 * On API 31 and later every requested permission must be granted; below that, only the
	 * fine-location entry decides, and it stays false if that entry is absent.
	 */
	private void onPermissionResult(Map<String, Boolean> result) {
		Logger.d("Launcher result: %s", result.toString());
		boolean allGranted = false;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			allGranted = !result.containsValue(false);
		} else {
			for (Map.Entry<String, Boolean> e: result.entrySet()) {
				if (e.getKey().equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
					allGranted = e.getValue();
				Logger.d("%c %s %s", allGranted ? 'T' : 'F', e.getValue() ? "granted" : "DENIED>", e.getKey());
			}
		}

		if (allGranted) {
			Logger.d("ActivityResult: required permissions granted... scanning.");
			// The request is over, so the state goes back to NONE and this call runs the full check
			// again.
			scanState = ScanState.NONE;
			startScan();
		} else {
			Logger.d("ActivityResult: at least one permission denied; aborting.");
			Toast.makeText(getActivity(), "Unable to access BLE devices without required permissions.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The OK button of the rationale dialog re-launches the same permission request.
	 */
	private void onPermissionDialogOk(DialogInterface dialog, int which) {
		if (permissionLauncher!=null) permissionLauncher.launch(requiredPermissions);
	}

	/**
	 * Resets scanState first so a later SCAN press is not blocked while the dialog is shown.
	 */
	private void showPermissionRationale() {
		scanState = ScanState.NONE;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.permission_required_title);
		b.setMessage(R.string.permission_req_msg_location);
		b.setPositiveButton(android.R.string.ok, (dialog, which) -> onPermissionDialogOk(dialog, which));
		b.show();
	}

	/**
	 * Safe to call repeatedly; once the state is NONE it returns at once, which covers onPause and
	 * list clicks when no scan is running.
	 */
	private void stopScan() {
		if (scanState==ScanState.NONE) return;

		if (devices.size()==0) {
			setEmptyText("<no bluetooth devices found>");
		}

		if (menu!=null) {
			menu.findItem(R.id.ble_scan_stop).setVisible(false);

			menu.findItem(R.id.ble_scan     ).setEnabled(true);
			menu.findItem(R.id.ble_scan     ).setVisible(true);
		}
		// DISCOVERY_FINISHED has no case because the discovery has already ended, and it needs
		// only the UI reset above.
		switch (scanState) {
			case LESCAN:
				handler.removeCallbacks(stopScanRunnable);
				bluetoothAdapter.stopLeScan(leScanCallback);
				break;
			case DISCOVERY:
				bluetoothAdapter.cancelDiscovery();
		}
		scanState = ScanState.NONE;
	}

	/**
	 * Keeps only non-empty names that start with "sa-" in any case, so unnamed devices never reach
	 * the list; each accepted new device re-sorts the whole list.
	 */
	private void handleFoundDevice(BluetoothDevice device) {
		Logger.d("updateScan() scanstate:%d addr:%s dev:%s", scanState.ordinal(), device.getAddress(), device.getName());
		if (scanState==ScanState.NONE) return;
		String name = device.getName();
		if (name!=null && !name.isEmpty()) {
			if (name.toLowerCase().startsWith("sa-")==false)
				return;

			// Repeated advertisements from the same device arrive many times during a scan, so
			// duplicates are skipped.
			if (!devices.contains(device)) {
				devices.add(device);
				devices.sort(BleDevicesFragment::compareDevices);
				deviceAdapter.notifyDataSetChanged();
			}
		}
	}

	private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Purely classic devices are excluded; LE, dual-mode and unknown types go through
				// the same filter as LE scan results.
				if (device.getType()!=BluetoothDevice.DEVICE_TYPE_CLASSIC)
					handleFoundDevice(device);
			}
			if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) && scanState==ScanState.DISCOVERY) {
				// A discovery started elsewhere that ends while this fragment's LE scan runs is ignored.
				// The state is moved off NONE so stopScan still updates the menu and empty text,
				// while the switch skips cancelDiscovery for a discovery that has already ended.
				scanState = ScanState.DISCOVERY_FINISHED;
				stopScan();
			}
		}
	};

	/*	------------------------------------------------------------------
		Option menu handling
		------------------------------------------------------------------
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		/* Inflate the menu */
		inflater.inflate(R.menu.menu_devices, menu);
		// Kept so beginScanning and stopScan can toggle the scan and stop items outside the menu
		// callbacks.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle the option menu instance(s) */
		int itemId = item.getItemId();
		if (itemId==R.id.ble_scan) {
			startScan();
			return true;
		}

		if (itemId==R.id.ble_scan_stop) {
			stopScan();
			return true;
		}

		if (itemId==R.id.bt_settings) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Stops any scan before unregistering, so no callbacks or broadcasts reach the fragment
		// while it is paused.
		super.onPause();
		stopScan();
		getActivity().unregisterReceiver(discoveryReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Without an adapter both settings and scanning are disabled; with Bluetooth off, only
		// scanning is disabled.
		if (bluetoothAdapter==null) {
			menu.findItem(R.id.bt_settings).setEnabled(false);
			menu.findItem(R.id.ble_scan  ).setEnabled(false);
		} else if (!bluetoothAdapter.isEnabled()) {
			menu.findItem(R.id.ble_scan  ).setEnabled(false);
		} else {
			// With Bluetooth on, preparing the menu starts a scan at once and shows only the stop
			// item.
			menu.findItem(R.id.ble_scan  ).setEnabled(false);
			menu.findItem(R.id.ble_scan  ).setVisible(false);
			menu.findItem(R.id.ble_scan_stop).setEnabled(true);
			menu.findItem(R.id.ble_scan_stop).setVisible(true);
			startScan();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so the receiver is active only while the fragment
		// is resumed.
		getActivity().registerReceiver(discoveryReceiver, discoveryFilter);

		if (bluetoothAdapter == null) {
			setEmptyText("<Bluetooth LE not supported>");
		} else if (!bluetoothAdapter.isEnabled()) {
			setEmptyText("<Bluetooth is disabled>");
			devices.clear();
			deviceAdapter.notifyDataSetChanged();
		} else {
			setEmptyText("<use SCAN to refresh devices>");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		stopScan();
		// The list view counts the header added in onActivityCreated as position 0, so clicked
		// position 1 maps to devices[0].
		String address = devices.get(position - 1).getAddress();
		if (deviceSelectListener!=null)
			deviceSelectListener.onDeviceSelected(address);
	}

	/*	------------------------------------------------------------------
		Life cycle
		------------------------------------------------------------------
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is detached while the header view is added and attached again afterwards, so
		// the header appears above the device rows.
		setListAdapter(null);

		View header = getLayoutInflater().inflate(R.layout.device_list_header, null, false);
		getListView().addHeaderView(header, null, false);
		setEmptyText("initializing...");

		((TextView) getListView().getEmptyView()).setTextSize(18);
		setListAdapter(deviceAdapter);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement DeviceSelectListener.
		deviceSelectListener = (DeviceSelectListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		/* Set up references to BLE hardware. */
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Resource id 0 is unused because getView inflates device_list_item itself and fills the
		// name and address.
		deviceAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), 0, devices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				BluetoothDevice  device = devices.get(position);

				if (convertView==null) {
					convertView = getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
				}

				TextView text_name    = convertView.findViewById(R.id.text1);
				TextView text_address = convertView.findViewById(R.id.text2);

				if (device.getName()==null || device.getName().isEmpty()) {
					text_name.setText("<unnamed>");
				} else {
					text_name.setText(device.getName());
				}
				text_address.setText(device.getAddress());

				return convertView;
			}
		};

		/* Create the permission request contract and launcher */
		permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
		// Registered in onCreate, since the Activity Result API requires launchers to be
		// registered before the fragment is started.
		permissionLauncher = registerForActivityResult(permissionContract, (r) -> onPermissionResult(r));
	}
}
