/*
 * Hosts a BleDevicesFragment in the overlay container and hands the picked address back to the
 * caller as device_address with RESULT_OK. The up arrow is shown only while the fragment back
 * stack has entries.
 */
package com.garnetro.smartaligner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.report.BleDevicesFragment;

public class BLEDeviceListActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
																 BleDevicesFragment.DeviceSelectListener
{
	private final String TAG = "BLEDeviceListActivity";
	String selectedAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_device_list);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, so only the up-arrow state is recomputed.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_overlay, new BleDevicesFragment(), "devices").commit();
		} else {
			onBackStackChanged();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onBackStackChanged()
	{
		boolean hasBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
		getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}

	/**
	 * The result is set before onBackPressed so it is in place when the activity closes; with
	 * back-stack entries, onBackPressed pops one instead of closing.
	 */
	@Override
	public void onDeviceSelected(String address)
	{
		selectedAddress = address;
		Intent resultIntent = new Intent();
		resultIntent.putExtra("device_address", address);

		setResult(Activity.RESULT_OK, resultIntent);
		onBackPressed();
	}
}
