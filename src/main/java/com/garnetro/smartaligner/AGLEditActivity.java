/*
 * Lets the user set an AGL distance, either typed in or taken from a laser reading, and returns
 * the chosen value and its source to the calling activity. onCreate reads the incoming value and
 * source extras and puts them into the laser or user slot; initViews then wires the two radios so
 * that selectSource swaps the edit field between those slots. Laser readings arrive through the
 * aligner listener (onMessageReceived) and the Bluetooth listener (onData); both store the value
 * and switch to laser mode. Listeners attach in onResume and detach in onPause and finish, and
 * leaving via back or Up asks before dropping a changed value.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.report.AppUtils;
import app.report.BluetoothLink;
import app.report.PltitFormatter;

import com.garnetro.smartaligner.utils.AlignerProcessor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AGLEditActivity extends Activity implements AlignerProcessor.AlignerListener, BluetoothLink.BluetoothListener {
	private final static String TAG = "AGLEditActivity";

	private RadioButton userRadio;
	private RadioButton laserRadio;
	private TextView unitsText;
	private EditText valueEdit;

	/**
	 * Values passed in by the caller; checkUnsavedChanges compares against them to decide whether
	 * leaving needs a save prompt.
	 */
	private String initialValue;
	private String initialSource;
	private String initialSourceLabel;

	/**
	 * laserValue is what laser mode shows and saves; lastLaserValue is the last formatted aligner
	 * reading, so repeats of it are ignored; userValue fills the field whenever user mode is
	 * selected.
	 */
	private String laserValue;
	private String lastLaserValue;
	private String userValue;

	/**
	 * Cache of the last icon and state applied by onLinkStateChanged, so repeated states skip the UI
	 * work; both start at 0.
	 */
	private int statusIconRes;
	private int bluetoothStatus;
	private Button bluetoothButton;

	private void initViews() {
		valueEdit = findViewById(R.id.agl_update_value);
		unitsText = findViewById(R.id.agl_update_units);
		userRadio = findViewById(R.id.agl_update_user);
		userRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked)
					selectUser();
			}
		});

		laserRadio = findViewById(R.id.agl_laser);
		laserRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked)
					selectLaser();
			}
		});

		// A null or empty source, or the user label in any case, starts in user mode, and any
		// other label counts as laser. selectSource is also called directly because setChecked
		// fires no listener when the checked state does not change.
		if (initialSource == null) {
			userRadio.setChecked(true);
			selectSource(R.string.src_user);
		} else if (initialSource.isEmpty() || initialSource.equalsIgnoreCase(getString(R.string.src_user))) {
			userRadio.setChecked(true);
			selectSource(R.string.src_user);
		} else {
			laserRadio.setChecked(true);
			selectSource(R.string.src_laser);
		}
		unitsText.setText(AppUtils.getDistanceUnitLabel(this));

		// enter on the keyboard or the numeric pad saves and closes
		valueEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only key-down is handled, so one press of enter saves once rather than again on
				// key-up; other keys return false so digits still reach the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
						saveResult();
						finish();
						handled = true;
					} else {
						handled = false;
					}

				}
				return handled;
			}
		});


        bluetoothButton = findViewById(R.id.agle_bluetooth_status);
        // The button is shown and wired only when the rangefinder setting is on; tapping it opens
        // the device list, whose results come back through the BluetoothListener callbacks.
        if (AppUtils.isBtRangefinderEnabled(this)) {
            bluetoothButton.setVisibility(View.VISIBLE);
            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BluetoothLink.getInstance(AGLEditActivity.this).openDeviceList(AGLEditActivity.this);
                }
            });
        }
	}

	private void selectLaser() {
		selectSource(R.string.src_laser);
	}

	private void selectUser() {
		selectSource(R.string.src_user);
	}

	@Override
	public void onBackPressed() {
		checkUnsavedChanges();
	}

	/**
	 * Takes the value that would be saved in the current mode and prompts only when it is numeric
	 * and differs from the initial value or source label. Example: opened with "12.5" from user
	 * and changed to "13" gives a prompt; in laser mode with laserValue "" the value is not
	 * numeric, so the screen just closes.
	 */
	private void checkUnsavedChanges() {
		String saveValue;
		String saveSource;
		if (userRadio.isChecked()) {
			saveValue = valueEdit.getText().toString();
			saveSource = getString(R.string.src_user);
		} else {
			saveValue = laserValue;
			saveSource = getString(R.string.src_laser);
		}
		if (AppUtils.isNumeric(saveValue)
			&& (!saveValue.equals(initialValue) || !saveSource.equals(initialSourceLabel))) {
			showSaveDialog();
		} else {
			finish();
		}
	}

	/**
	 * A result is set only for a numeric value; otherwise none is set, and the caller gets the
	 * default for an unset result.
	 */
	private void saveResult() {
		String resultValue;
		String resultSource;
		Intent returnIntent = new Intent();
		if (userRadio.isChecked()) {
			resultValue = valueEdit.getText().toString();
			resultSource = getString(R.string.src_user);
		} else {
			resultValue = laserValue;
			resultSource = getString(R.string.src_laser);
		}
		if (AppUtils.isNumeric(resultValue)) {
			String.format(Locale.US, "%.2f", Double.parseDouble(resultValue));
			returnIntent.putExtra("AGL_VALUE", resultValue);
			returnIntent.putExtra("AGL_SOURCE", resultSource);

			// When this activity is embedded in a parent, the parent is the one that returns the
			// result.
			if (this.getParent() == null) {
				this.setResult(Activity.RESULT_OK, returnIntent);
			} else {
				this.getParent().setResult(Activity.RESULT_OK, returnIntent);
			}
		}
	}

	/**
	 * Both radios are set explicitly so only one is ever checked; re-checking an already-checked
	 * radio is a no-op, so the listener calls back into here do not loop.
	 */
	private void selectSource(int sourceId) {
		if (sourceId == R.string.src_laser) {
			Log.d(TAG, "selSource(laser, l:" + laserValue + ", u:" + userValue + ")");
			// Keeps what was typed in user mode, so selecting user mode again shows it.
			if (userRadio.isChecked())
				userValue = valueEdit.getText().toString();
			userRadio.setChecked(false);
			laserRadio.setChecked(true);

			// Laser mode shows the reading read-only and hides the keyboard, so the user can't
			// type over a measured value.
			valueEdit.setText(laserValue);
			valueEdit.setEnabled(false);
			valueEdit.setFocusable(false);
			valueEdit.setFocusableInTouchMode(false);

			AppUtils.hideKeyboard(this);
		} else {
			Log.d(TAG, "selSource(user, l:" + laserValue + ", u:" + userValue + ")");
			userRadio.setChecked(true);
			laserRadio.setChecked(false);

			// User mode refills the field from userValue, makes it editable, focuses it and forces
			// the soft keyboard open.
			valueEdit.setText(userValue);
			valueEdit.setEnabled(true);
			valueEdit.setFocusable(true);
			valueEdit.setFocusableInTouchMode(true);
			valueEdit.requestFocus();

			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	private void showSaveDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
			.setMessage(R.string.save_changes)
			.setPositiveButton(R.string.op_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					saveResult();
					finish();
				}
			})
			.setNegativeButton(R.string.op_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});

		dlg.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agledit);

		// Either extra may be missing; a null source takes the user branch, with userValue set to
		// the possibly null initial value.
		initialValue = getIntent().getStringExtra("AGL_VALUE");
		initialSource = getIntent().getStringExtra("AGL_SOURCE");
		initialSourceLabel = initialSource;

		if (initialSource != null && initialSource.equalsIgnoreCase(getString(R.string.src_laser))) {
			laserValue = initialValue;
			lastLaserValue = initialValue;
			userValue = "";
			Log.d(TAG, "AGLEdit.onCreate(laser, " + initialSource + ", " + laserValue + ")");
		} else {
			laserValue = "";
			lastLaserValue = "";
			userValue = initialValue;
			Log.d(TAG, "AGLEdit.onCreate(user, " + initialSource + ", " + userValue + ")");
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.antenna_details_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int id = item.getItemId();
		Log.d(TAG, "onOptionsItem(" + id + ")");
		// Cancel closes without saving or prompting; Up goes through the same unsaved-changes
		// check as back; save stores the value if numeric and closes.
		if (id == R.id.action_cancel_antenna) {
			finish();
			processed = true;
		} else if (id == android.R.id.home) {
			AppUtils.hideKeyboard(this);
			onBackPressed();
			processed = true;
		} else if (id == R.id.action_save_antenna) {
			saveResult();
			finish();
			processed = true;
		}
		Log.d(TAG, "onOptionsItem(leaving:" + processed + ")");
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Attaching null detaches this activity, so no readings are delivered while it is paused;
		// onResume attaches it again.
		super.onPause();
		Log.d(TAG, "onPause()");
		// detach this 'page' from the aligner
		AlignerProcessor.getInstance(this).attach(this, null);
        BluetoothLink.getInstance(this).release(this);
		AppUtils.hideKeyboard(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AlignerProcessor.getInstance(this).attach(this, this);
        if (AppUtils.isBtRangefinderEnabled(this)) {
            BluetoothLink.getInstance(this).setListener(this, this);
        }
	}

	/**
	 * A "-" message carries no reading. Fields are split on commas with any surrounding
	 * whitespace, and index 12 (the thirteenth field) holds the distance; a shorter status or
	 * partial message is ignored.
	 */
	@Override
	public void onMessageReceived(String message) {
		if (message.equalsIgnoreCase("-"))
			return;
		List<String> data = Arrays.asList(message.split("\\s*,\\s*"));
		if (data.size() < 13)
			return;
		String val = data.get(12);
		Double dval = AppUtils.parseDoubleOrNull(val);
		if (dval != null) {
			// Converted to imperial when the display setting asks for it, then formatted to one
			// decimal in US locale, so 12.34 becomes "12.3". Only a change from lastLaserValue
			// switches to laser, so a steady reading doesn't keep resetting the field.
			dval = AppUtils.convertIfImperial(dval, AppUtils.isDisplayUnitsEnabled(this));
			String dvalStr = String.format(Locale.US, "%.1f", dval);
			if (lastLaserValue == null || !lastLaserValue.equals(dvalStr)) {
				lastLaserValue = dvalStr;
				laserValue = dvalStr;
				selectSource(R.string.src_laser);
			}
		}
	}

	@Override
	public void onStateChanged(int aState) {
		AlignerProcessor.getInstance(this).showStatus(this, aState);
	}

	@Override
	public void onBusyChanged(boolean busy) {
	}

	/**
	 * Cancelling the device dialog returns to manual entry.
	 */
	@Override
	public void onDialogCancelled() {
		selectSource(R.string.src_user);
		AppUtils.hideKeyboard(this);
	}

	@Override
	public void onBinaryReceived(byte[] data) {

	}

	@Override
	public void onLinkStateChanged(int state) {
		Log.d(TAG, "updateBTStatus(" + state + ")");
		// Nothing changes when the rangefinder setting is off or the state repeats the last one
		// handled.
		if (!AppUtils.isBtRangefinderEnabled(this) || bluetoothStatus == state)
			return;
		// states 0 and 1: bluetooth not supported or disabled
		if (state <= 1) {
			if (statusIconRes != R.drawable.ic_device_bluetooth_disabled)
				setBluetoothIcon(R.drawable.ic_device_bluetooth_disabled);
		} else {
			if (statusIconRes != R.drawable.ic_device_bluetooth)
				setBluetoothIcon(R.drawable.ic_device_bluetooth);
		}
		// States 2 and 3 both ask for a device; 4 and 5 show the device name. Other values change
		// only the icon.
		switch (state) {
			case 0:
				bluetoothButton.setText(getResources().getString(R.string.bluetooth_not_supported));
				break;
			case 1:
				bluetoothButton.setText(getResources().getString(R.string.bluetooth_disabled));
				break;
			case 2:
			case 3:
				bluetoothButton.setText(getResources().getString(R.string.bluetooth_select_device));
				break;
			case 4:
				bluetoothButton.setText(String.format(getResources().getString(R.string.connecting_to), BluetoothLink.getInstance(this).getDeviceName()));
				break;
			case 5:
				bluetoothButton.setText(String.format(getResources().getString(R.string.connected_to), BluetoothLink.getInstance(this).getDeviceName()));
				break;
		}
		bluetoothStatus = state;
	}

	private void setBluetoothIcon(int aRes) {
        statusIconRes = aRes;
		bluetoothButton.setCompoundDrawablesWithIntrinsicBounds(aRes, 0, 0, 0);
	}

	@Override
	public void onData(String data) {
		// Input goes through PltitFormatter first; a null or non-numeric result is ignored. A good
		// reading saves the device address and switches to laser mode, but leaves lastLaserValue
		// unchanged.
		data = PltitFormatter.formatPltit(this, data);
		if (data != null && AppUtils.isNumeric(data)) {
// good value
			BluetoothLink.getInstance(this).saveDeviceAddress(this);
			// switch to laser
			laserValue = data;
			selectSource(R.string.src_laser);
		}
	}

	@Override
	public void finish() {
		// detach all listening
		AlignerProcessor.getInstance(this).attach(this, null);
		BluetoothLink.getInstance(this).release(this);
		AppUtils.hideKeyboard(this);
		super.finish();
	}
}
