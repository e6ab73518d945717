/*
 * Shows and edits one antenna record of a site survey. onCreate loads the record from
 * FileSurveyRepository by site id and list index, or builds a new one with defaults. populateViews
 * then adds one editable row per SiteRecord.copyIndices entry to fieldsLayout and, once the record
 * has measurements, adds read-only result rows. The code treats child i of fieldsLayout as the row
 * for copyIndices[i]; readFieldsIntoAntenna copies rows back into the record and saveAntenna
 * stores it. Tilt and roll rows show a magnitude while their direction buttons carry the sign, and
 * applyTiltStep keeps the signed record value in step with both. Results from the other screens
 * arrive in onActivityResult, which refreshes rows and may save.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.navigation.AppNavigator;
import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;
import app.report.MinMaxInputFilter;
import app.report.AppUtils;
import app.view.AntennaEditableField;
import app.view.AntennaMuteField;

import java.util.Locale;

public class AntennaDetailsActivity extends Activity {
	// Antenna data being edited
	private SiteRecord antenna;
	// Index into the survey list, or -1 for a new antenna
	private int indexInList;
	private String siteId;

	private LinearLayout fieldsLayout; // layout containing the data fields
	private LinearLayout measurementsLayout;
	private AntennaEditableField targetAzimuthField;
	private AntennaEditableField targetTiltField;
	private AntennaMuteField tiltResult;
	private AntennaMuteField rollResult;
	private AntennaMuteField aglResult;

	private SiteRecord.Field aglValue; // AGL value from site record
	private SiteRecord.Field aglUnits; // AGL units from site record
	private SiteRecord.Field aglSource; // AGL source facility from site record

	private TextView measurementsTitle;
	private TextView photosCountView;
	private TextView alignButton;

	/**
	 * Suggestions for the carrier row's autocomplete.
	 */
	private String[] carrierNames;
	/**
	 * Carrier last saved on this screen, kept in this activity's private preferences and used to
	 * prefill new antennas.
	 */
	private String lastCarrierName;
	/**
	 * Set by addMeasurementRows when any result field has a value, and never cleared;
	 * populateViews reads it only after that call, so the order there matters.
	 */
	private boolean measured;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_antenna_details);
		final ActionBar actionBar = this.getActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.antenna_details);
		}
		// A missing index extra gives -1, which means a new antenna that is not yet in the
		// repository.
		Intent i = this.getIntent();
		siteId = i.getStringExtra("ANTENNA_SITE_ID");
		indexInList = i.getIntExtra("ANTENNA_DETAILS_INDEX_IN_LIST", -1);
		Boolean isNew = false;
		fieldsLayout = findViewById(R.id.antenna_details_fields);
		carrierNames = getResources().getStringArray(R.array.carrierNames);
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		lastCarrierName = preferences.getString("last_carrier_name", "");
		if (indexInList != -1) {
			antenna = FileSurveyRepository.getInstance(getApplicationContext()).getSurvey(siteId, indexInList);
		} else {
			isNew = true;
			// A new record gets defaults: source field 32 is the laser source in upper case, units
			// field 31 is metres, and carrier field 9 is the last carrier used if there is one.
			antenna = new SiteRecord(siteId);
			antenna.fields.get(32).value = getString(R.string.src_laser).toUpperCase(Locale.getDefault());
			antenna.fields.get(31).value = getString(R.string.units_m);
			if (! lastCarrierName.isEmpty()) {
				antenna.fields.get(9).value = lastCarrierName;
			}
			// Registers the unsaved record as the selected survey before any other screen can be
			// opened from here.
			FileSurveyRepository.getInstance(this).setSelectedSurvey(antenna);
			if (null != actionBar) {
				actionBar.setTitle(R.string.new_antenna);
			}
		}
		// An empty field 10 is filled from the first line of the contractor-info preference; a
		// blank first line leaves it empty.
		if (antenna.fields.get(10).value.isEmpty()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String defaultInfo = prefs.getString(getString(R.string.pref_key_contractor_info), "");
			if (! defaultInfo.isEmpty()) {
				String[] defaultNames = defaultInfo.split("\n");
				if (! defaultNames[0].trim().isEmpty()) {
					antenna.fields.get(10).value = defaultNames[0].trim();
				}
			}
		}
		populateViews(siteId, antenna, isNew);
	}


	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.antenna_details_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hides the keyboard first so no menu action leaves it open; save stores and closes without
	 * asking, while cancel and Up both go through the unsaved-changes check.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		AppUtils.hideKeyboard(this);
		switch (item.getItemId()) {
			case R.id.action_save_antenna:
				saveAntenna();
				finish();
				return true;
			case R.id.action_cancel_antenna:
				handleBackPress();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Appends a row to fieldsLayout and returns it, so the order of calls sets the child index
	 * that other methods use to find the row.
	 */
	private AntennaEditableField addInputField(int keyId, int hintId,
			String value, int inputType, int minValue, int maxValue)
	{
		AntennaEditableField aef = new AntennaEditableField(this);
		aef.setLabel(keyId);
		aef.setText(value);
		aef.setInputType(inputType);
		aef.setHint(hintId);
		InputFilter.LengthFilter filter = new InputFilter.LengthFilter(30);
		aef.setFilters(new InputFilter[]{filter});
		// Phone and number classes get a locale-aware digit listener; the signed flag allows a
		// minus sign and the decimal flag allows a separator, so a plain TYPE_CLASS_NUMBER accepts
		// only digits.
		int iType = inputType & InputType.TYPE_MASK_CLASS;
		if (iType == InputType.TYPE_CLASS_PHONE || iType == InputType.TYPE_CLASS_NUMBER) {
			boolean allowNegative = (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
			boolean allowDecimal = (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
			aef.setKeyListener(DigitsKeyListener.getInstance(Locale.getDefault(), allowNegative, allowDecimal));
		}
		// -1 in either bound means no range filter; when both are set, the new array holds only
		// the MinMaxInputFilter.
		if (minValue != -1 && maxValue != -1) {
			InputFilter fltr = new MinMaxInputFilter(minValue, maxValue);
			aef.setFilters(new InputFilter[]{fltr});
		}
		fieldsLayout.addView(aef);
		return aef;
	}
	/**
	 * Rebuilds the result rows from scratch, so calling it again after a new measurement does not
	 * duplicate rows; the AGL row is always appended last.
	 */
	private void addMeasurementRows() {
		measurementsTitle.setText(R.string.measurement_results);
		measurementsTitle.setTextColor(ContextCompat.getColor(this, android.R.color.black));
		measurementsLayout = (LinearLayout) findViewById(R.id.antenna_details_measurements);
		measurementsLayout.removeAllViews();
		for (int i=0; i < SiteRecord.tagIndices.length; i++) {
			int fldIndex = SiteRecord.tagIndices[i];
			SiteRecord.Field field = antenna.fields.get(fldIndex);
			// Each result picks its own display: 24 and 26 are angles formatted with options from
			// 25 and 27, 28 is shown with the unit text from 29, and 20, 22 and 23 carry a
			// difference against the targets in fields 4, 6 and 7.
			if (fldIndex == 24) {
				String azOpts = antenna.fields.get(25).value;
				addResultRow(fldIndex, field.nameRes, AppUtils.formatAngleString(this, field.value, azOpts), "");
			} else if (fldIndex == 26) {
				String elOpts = antenna.fields.get(27).value;
				addResultRow(fldIndex, field.nameRes, AppUtils.formatAngleString(this, field.value, elOpts), "");
			} else if (fldIndex == 28) {
				addResultRow(fldIndex, field.nameRes, field.value + " " + antenna.fields.get(29).value, "");
			} else if (fldIndex == 20) {
				String val = field.value;
				String txtTargetAzimuth = antenna.fields.get(4).value;
				String xtra = "";
				// The difference is only computed when both the measured value and its target are
				// non-empty; otherwise xtra stays empty.
				if (val != null && !val.isEmpty() && txtTargetAzimuth != null && !txtTargetAzimuth.isEmpty()) {
					xtra = AppUtils.formatDeclination(AppUtils.parseDoubleOrNull(val), txtTargetAzimuth);
				}
				addResultRow(fldIndex, field.nameRes, field.value, xtra);
			} else if (fldIndex == 21) {
				addResultRow(fldIndex, field.nameRes, AppUtils.getNorthReferenceName(this, field.value), "");
			} else if (fldIndex == 22) {
				String val = field.value;
				String txtMechTilt = antenna.fields.get(6).value;
				String xtra = "";
				if (val != null && !val.isEmpty() && txtMechTilt != null && !txtMechTilt.isEmpty()) {
					xtra = AppUtils.formatDeclination(AppUtils.parseDoubleOrNull(val), txtMechTilt);
				}
				addResultRow(fldIndex, field.nameRes, field.value, xtra);
			} else if (fldIndex == 23) {
				String val = field.value;
				String txtMechRoll = antenna.fields.get(7).value;
				String xtra = "";
				if (val != null && !val.isEmpty() && txtMechRoll != null && !txtMechRoll.isEmpty()) {
					xtra = AppUtils.formatDeclination(AppUtils.parseDoubleOrNull(val), txtMechRoll);
				}
				addResultRow(fldIndex, field.nameRes, field.value, xtra);
			} else {
				addResultRow(fldIndex, field.nameRes, field.value, "");
			}
			// Any non-empty result marks the antenna as measured, which later locks the target
			// rows and the align button.
			String val = field.value;
			if (val != null && !val.isEmpty()) {
				measured = true;
			}
		}
		// Manual tilt and roll rows get manual labels and lose their difference text; this relies
		// on the rows for 22 and 23 having been built in the loop above.
		if (hasManualTiltRoll()) {
			tiltResult.setLabel(R.string.mechanical_tilt_manual);
			tiltResult.setDiff("");
			rollResult.setLabel(R.string.mechanical_roll_manual);
			rollResult.setDiff("");
		}

		aglResult = new AntennaMuteField(this);

		// The AGL row keeps direct references to the record's fields 30 to 32 so applyAglResult
		// can update them in place.
		aglValue = antenna.fields.get(30);
		aglUnits = antenna.fields.get(31);
		aglSource = antenna.fields.get(32);

		aglResult.setLabel(aglValue.nameRes);
		refreshAglText(aglValue.value, aglUnits.value, aglSource.value);
		aglResult.setValueColor(Color.BLUE);
		aglResult.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				openAglEditor();
			}
		});
		measurementsLayout.addView(aglResult);
	}

	/**
	 * Builds one result row. For tilt (22) and roll (23) the sign becomes an arrow icon and the
	 * text keeps only the magnitude: tilt "-2.5" gives a down arrow with formatDecimalDegreesOneDecimal(2.5) plus a
	 * degree sign, while "0" or unparsable text gets no arrow.
	 */
	private void addResultRow(int fieldIndex, int labelRes, String text, String diff) {
		AntennaMuteField amf = new AntennaMuteField(this);
		amf.setLabel(labelRes);
		if (fieldIndex == 22) {
			if (! text.isEmpty()) {
				Double val = AppUtils.parseDoubleOrNull(text);
				if (null != val && val != 0.0) {
					if (val > 0.0) {
						amf.setDirection(R.drawable.btn_arrow_up_gray);
					} else {
						amf.setDirection(R.drawable.btn_arrow_dn_gray);
						text = AppUtils.formatDecimalDegreesOneDecimal(-val);
					}
				}
				text += "\u00b0";
			}
			tiltResult = amf;
			if (AppUtils.isManualTiltRollEnabled(this)) {
				amf.setLabel(R.string.mechanical_tilt_manual);
			} else {
				amf.setDiff(String.format(getResources().getString(R.string.difference), diff));
			}
		} else if (fieldIndex == 23) {
			if (! text.isEmpty()) {
				Double val = AppUtils.parseDoubleOrNull(text);
				if (null != val && val != 0.0) {
					// A positive roll shows the left-tilt icon and a negative roll shows the
					// right-tilt icon.
					if (val > 0.0) {
						amf.setDirection(R.drawable.btn_tilt_left_gray);
					} else {
						amf.setDirection(R.drawable.btn_tilt_right_gray);
						text = AppUtils.formatDecimalDegreesOneDecimal(-val);
					}
				}
				text += "\u00b0";
			}
			rollResult = amf;
			if (AppUtils.isManualTiltRollEnabled(this)) {
				amf.setLabel(R.string.mechanical_roll_manual);
			} else {
				amf.setDiff(String.format(getResources().getString(R.string.difference), diff));
			}
		} else if (fieldIndex == 20) {
			text += "\u00b0";
			amf.setDiff(String.format(getResources().getString(R.string.difference), diff));
		}
		amf.setText(text);
		measurementsLayout.addView(amf);
	}

	/**
	 * Syncs a tilt or roll row with record field antennaRecordIndex. dir 0 keeps the typed sign;
	 * +1 or -1 forces that sign onto the magnitude. For example, "3" with dir -1 stores
	 * formatDecimalDegreesOneDecimal(-3) while the row text stays "3" and the buttons show negative. Unparsable
	 * text changes nothing.
	 */
	private void applyTiltStep(int dir, int antennaRecordIndex, int inputIndex) {
		SiteRecord.Field fld = antenna.fields.get(antennaRecordIndex);
		AntennaEditableField ifld = (AntennaEditableField)fieldsLayout.getChildAt(inputIndex);

		if (ifld.isEditEnabled()) {
			Double val = AppUtils.parseDoubleOrNull(ifld.getText());
			if (null != val) {
				if (dir != 0) {
					if (val < 0.0) {
						val = -val;
					}
					val *= dir;
				}
				fld.value = AppUtils.formatDecimalDegreesOneDecimal(val);
				String displayVal = (val < 0.0) ?
						AppUtils.formatDecimalDegreesOneDecimal(-val) :
						AppUtils.formatDecimalDegreesOneDecimal(val);
				// Only the dir 0 case rewrites the text, turning a typed "-3" into "3" so the sign
				// lives only in the buttons.
				if (dir == 0) {
					ifld.setText(displayVal);
				}
				ifld.setBtnState(val);
			}
		} else {
			ifld.setBtnState(AppUtils.parseDoubleOrNull(fld.value));
		}
	}

	/**
	 * Returns true at the first row whose text, signed again by its direction button for fields 6
	 * to 8, differs as a string from the stored value. A stored null is never counted as a change,
	 * and formatting differences count as changes.
	 */
	private boolean hasChanges() {
		Boolean changed = false;
		for (int i=0; i < SiteRecord.copyIndices.length; i++) {
			final int fldIndex = SiteRecord.copyIndices[i];
			SiteRecord.Field antennaField = antenna.fields.get(fldIndex);
			AntennaEditableField inputField = (AntennaEditableField)fieldsLayout.getChildAt(i);
			String displayVal = inputField.getText();
			if ((fldIndex == 6 || fldIndex == 7 || fldIndex == 8) && inputField.isNegative()) {
				Double val = AppUtils.parseDoubleOrNull(displayVal);
				if (null != val) {
					// Zero is not negated, so the string compared does not come from -0.0.
					if (val != 0.0) {
						val = -val;
					}
					displayVal = AppUtils.formatDecimalDegreesOneDecimal(val);
				}
			}
			if (antennaField != null && antennaField.value != null && displayVal != null) {
				if (!antennaField.value.equals(displayVal)) {
					changed = true;
					return changed;
				}
			}
		}
		return changed;
	}
	private void handleBackPress() {
		if (hasChanges()) {
			showSaveDialog();
		} else {
			finish();
		}
	}
	/**
	 * Builds every input row, wires direction and navigation buttons, then adds results, photo
	 * counts and locks. The child positions used by applyTiltStep and resetTargetRows (3, 4, 5, 6
	 * and 2) follow from the order of copyIndices.
	 */
	private void populateViews(final String siteId, SiteRecord siteRecord, Boolean isNew) {
		TextView txt = (TextView)findViewById(R.id.antenna_details_site_name_text);
		txt.setText(getResources().getString(R.string.report_site) + ": " + siteId);

		for (int i=0; i < SiteRecord.copyIndices.length; i++) {
			final int fldIndex = SiteRecord.copyIndices[i];
			SiteRecord.Field field = siteRecord.fields.get(fldIndex);
			AntennaEditableField aef = addInputField(
					field.nameRes, field.hintRes, field.value,
					field.inputType, field.minValue, field.maxValue);
			if (fldIndex == 4) {
				targetAzimuthField = aef;
				aef.setNegativeResources(R.string.tilt_down, R.drawable.btn_arrow_dn_blue, R.drawable.btn_arrow_dn_gray);
				aef.setDirectionLabel(R.string.target_calc, true);
				aef.setRBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						AppUtils.hideKeyboard(AntennaDetailsActivity.this);
						// The target calculator gets the same record object this screen edits.
						AppNavigator.openTargetCalc(AntennaDetailsActivity.this, siteRecord);
					}
				});
				aef.setRBtnImgRes(R.drawable.arrow_rt_blue);
			}
			if (fldIndex == 6) {
				targetTiltField = aef;
				aef.setThresholds(R.string.tilt_up, R.drawable.btn_arrow_up_blue, R.drawable.btn_arrow_up_gray);
				aef.setNegativeResources(R.string.tilt_down, R.drawable.btn_arrow_dn_blue, R.drawable.btn_arrow_dn_gray);
				// Runs after the sign resources are set, so the initial button state and the
				// unsigned text reflect the stored value.
				applyTiltStep(0, 6, 4);
				aef.setDirectionLabel(R.string.select_up_down, false);
				aef.setLBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(+1, 6, 4);
					}
				});
				aef.setRBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(-1, 6, 4);
					}
				});
			}
			if (fldIndex == 7) {
				aef.setThresholds(R.string.roll_ccw, R.drawable.btn_tilt_left_blue, R.drawable.btn_tilt_left_gray);
				aef.setNegativeResources(R.string.roll_cw, R.drawable.btn_tilt_right_blue, R.drawable.btn_tilt_right_gray);
				applyTiltStep(0, 7, 5);
				aef.setDirectionLabel(R.string.select_ccw_cw, false);
				aef.setLBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(+1, 7, 5);
					}
				});
				aef.setRBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(-1, 7, 5);
					}
				});
			}
			if (fldIndex == 8) {
				aef.setThresholds(R.string.tilt_up, R.drawable.btn_arrow_up_blue, R.drawable.btn_arrow_up_gray);
				aef.setNegativeResources(R.string.tilt_down, R.drawable.btn_arrow_dn_blue, R.drawable.btn_arrow_dn_gray);
				applyTiltStep(0, 8, 6);
				aef.setDirectionLabel(R.string.select_up_down, false);
				aef.setLBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(+1, 8, 6);
					}
				});
				aef.setRBtnOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						applyTiltStep(-1, 8, 6);
					}
				});
			}
			if (fldIndex == 9) {
				// Suggestions start after one typed character.
				ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carrierNames);
				AutoCompleteTextView tv = aef.getEditText();
				tv.setThreshold(1);
				tv.setAdapter(adapter);
			}
			if (fldIndex == 17) {
				AutoCompleteTextView edit = aef.getEditText();
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}
		photosCountView = findViewById(R.id.antenna_details_photo_button);
		photosCountView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				openPhotoScreen();
			}
		});
		alignButton = findViewById(R.id.antenna_details_align_button);
		alignButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				openAlignScreen();
			}
		});
		measurementsTitle = findViewById(R.id.antenna_details_measurements_title);
		// Row 3 is always read-only.
		AntennaEditableField elevation = (AntennaEditableField)fieldsLayout.getChildAt(3);
		elevation.disableEditing();
		SiteRecord.Field field = siteRecord.fields.get(18);
		// Result rows are only built when field 18 has a value; otherwise measured stays false and
		// nothing is locked.
		if (!field.value.isEmpty()) {
			addMeasurementRows();
		}
		refreshPhotoCounts();
		// A measured antenna cannot be aligned again, and its target rows are frozen.
		if (isMeasured())  {
			alignButton.setEnabled(false);
			alignButton.setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_dark));
			resetTargetRows();
		}
		// A new antenna opens with focus and a forced keyboard on the first row.
		if (isNew) {
			AntennaEditableField azimuth = (AntennaEditableField)fieldsLayout.getChildAt(0);
			azimuth.focusEdit();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	private boolean isMeasured() {
		return measured;
	}

	/**
	 * Locks rows 2, 4 and 5, removes row 2's right-button image, and reapplies applyTiltStep so
	 * the locked tilt and roll rows show button states from their stored values.
	 */
	private void resetTargetRows() {
		AntennaEditableField aef = (AntennaEditableField)fieldsLayout.getChildAt(2);
		aef.disableEditing();
		aef.setDirectionLabel(R.string.target_calc, false);
		aef.setRBtnImgRes(0);

		aef = (AntennaEditableField)fieldsLayout.getChildAt(4);
		aef.disableEditing();
		applyTiltStep(0, 6, 4);

		aef = (AntennaEditableField)fieldsLayout.getChildAt(5);
		aef.disableEditing();
		applyTiltStep(0, 7, 5);
	}

	/**
	 * Yes stores the record before closing; No closes and drops the edits.
	 */
	private void showSaveDialog() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.save_changes)
			.setPositiveButton(R.string.op_yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dlg, int i) {
					saveAntenna();
					finish();
				}
			})
			.setNegativeButton(R.string.op_no, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dlg, int i) {
					finish();
				}
			})
			.create()
			.show();
	}

	@Override public void onBackPressed() {
		handleBackPress();
	}
		
	/**
	 * Copies the current edits into the record before handing it over, so the measurement screen
	 * sees them even though nothing has been saved yet.
	 */
	private void openAlignScreen() {
		readFieldsIntoAntenna();
		AppNavigator.openQuickMeasure(this, antenna, indexInList);
	}
	
	private void openPhotoScreen() {
		AppNavigator.openAntennaPhotos(this, siteId, indexInList);
	}


	/**
	 * Shows the two counts as "photos(n);maps(m)", using the counts that countFilledFields has
	 * just refreshed; Locale.US keeps the digits in ASCII.
	 */
	private void refreshPhotoCounts() {
		antenna.countFilledFields(this);
		photosCountView.setText(String.format(Locale.US, "%s(%d);%s(%d)",
				getResources().getText(R.string.photos), antenna.getCountLow(),
				getResources().getText(R.string.maps), antenna.getCountHigh()
		));
	}

	/**
	 * True when field 43 holds the manual tilt/roll flag, compared without case.
	 */
	public boolean hasManualTiltRoll() {
		return antenna.fields.get(43).value.equalsIgnoreCase(getString(R.string.manual_tilt_roll_flag));
	}
	/**
	 * True when manual tilt/roll is enabled in the app and field 22 or 23 is non-null; an empty
	 * string still counts as a value.
	 */
	public boolean hasTiltRollValues() {
		boolean hasValues = false;
		if (AppUtils.isManualTiltRollEnabled(this)) {
			String tilt = antenna.fields.get(22).value;
			String roll = antenna.fields.get(23).value;
			if ((tilt != null) || (roll != null)) {
				hasValues = true;
			}
		}
		return hasValues;
	}
	/**
	 * Copies every row into its record field, pairing row i with copyIndices[i]. For fields 6 to
	 * 8, unparsable text stores null, a negative button negates a non-zero value, and a positive
	 * one keeps the typed text as is.
	 */
	private void readFieldsIntoAntenna() {
		for (int i=0; i < SiteRecord.copyIndices.length; i++) {
			final int fldIndex = SiteRecord.copyIndices[i];
			SiteRecord.Field antennaField = antenna.fields.get(fldIndex);
			AntennaEditableField inputField = (AntennaEditableField)fieldsLayout.getChildAt(i);
			String displayVal = inputField.getText();
			if (fldIndex == 6 || fldIndex == 7 || fldIndex == 8) {
				Double val = AppUtils.parseDoubleOrNull(displayVal);
				if (null != val) {
					if (inputField.isNegative()) {
						if (val != 0.0) {
							val = -val;
						}
						antennaField.value = AppUtils.formatDecimalDegreesOneDecimal(val);
					} else {
						antennaField.value = displayVal;
					}
				} else {
					antennaField.value = null;
				}
			} else {
				antennaField.value = displayVal;
				// The carrier is remembered only when it is non-empty and differs, ignoring case,
				// from the one loaded at start.
				if (fldIndex == 9) {
					if (! displayVal.isEmpty() && !displayVal.equalsIgnoreCase(lastCarrierName)) {
						SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
						SharedPreferences.Editor edt = preferences.edit();
						edt.putString("last_carrier_name", displayVal);
						edt.apply();
					}
				}
			}
		}
	}

	/**
	 * Stores the record and returns its position as the result extra. A new record is assumed to
	 * be the last file of its site, so its index is the site's file count minus one.
	 */
	private void saveAntenna() {
		Intent intent = new Intent(this, getClass());
		readFieldsIntoAntenna();
		if (indexInList != -1) {
			FileSurveyRepository.getInstance(getApplicationContext()).updateSurvey(indexInList, antenna, this);
		} else {
			FileSurveyRepository.getInstance(getApplicationContext()).saveSurvey(antenna, this);
			indexInList = FileSurveyRepository.getInstance(getApplicationContext()).countSurveys(siteId) - 1;
		}
		intent.putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", indexInList);
		setResult(RESULT_OK, intent);
	}

	/**
	 * 1004 refreshes photo counts and 1005 applies the AGL editor result. 1003 rebuilds the
	 * results, sets the manual flag when manual tilt or roll values exist, locks the targets and
	 * the align button and saves at once. 1006 copies target values into rows that are still
	 * editable.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1004) {
				refreshPhotoCounts();
			} else if (requestCode == 1005) {
				applyAglResult(data);
			} else if (requestCode == 1003) {
				addMeasurementRows();
				if (hasTiltRollValues()) {
					antenna.fields.get(43).value = getString(R.string.manual_tilt_roll_flag);
				}
				resetTargetRows();
				alignButton.setEnabled(false);
				alignButton.setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_dark));
				saveAntenna();
			} else if (requestCode == 1006) {
				String targetTilt = data.getStringExtra("ANTENNA_DETAILS_TARGET_TILT");
				if (targetTiltField.isEditEnabled() && null != targetTilt) {
					targetTiltField.setText(targetTilt);
					// Reapplies the sign logic so the stored tilt and the buttons match the value
					// returned by the target screen.
					applyTiltStep(0, 6, 4);
				}
				String targetAzimuth = data.getStringExtra("ANTENNA_DETAILS_TARGET_AZIMUTH");
				if (targetAzimuthField.isEditEnabled()) {
					if (null != targetAzimuth) {
						targetAzimuthField.setText(targetAzimuth);
					}
					AppUtils.toggleKeyboard(this);
					targetAzimuthField.focusEdit();
				}
			}
		}
	}
	private void openAglEditor() {
		Intent i = new Intent(this, AGLEditActivity.class);
		i.putExtra("AGL_SOURCE", antenna.fields.get(32).value);
		i.putExtra("AGL_VALUE", antenna.fields.get(30).value);
		// 1005 is the request code that onActivityResult routes to applyAglResult.
		startActivityForResult(i, 1005);
	}
	/**
	 * Units come from the current app setting, not from the record. A numeric value is reformatted
	 * to two decimals for metres and one decimal otherwise, so "7" becomes "7.00" or "7.0". A
	 * missing or non-numeric value is logged to Crashlytics and stored as received.
	 */
	private void applyAglResult(Intent data) {
		String value = data.getStringExtra("AGL_VALUE");
		String units = AppUtils.getDistanceUnitLabel(this);
		try {
			Double dVal = Double.parseDouble(value);
			String fmt = units.equalsIgnoreCase("m") ? "%.2f" : "%.1f";
			value = String.format(Locale.US, fmt, dVal);
		} catch (Exception e ) {
			FirebaseCrashlytics.getInstance().log("fmtAGL exception:[" + value+"," + units+"]" + e.toString());
		}
		aglValue.value = value;
		aglSource.value = data.getStringExtra("AGL_SOURCE");
		aglUnits.value = units;
		refreshAglText(aglValue.value, aglUnits.value, aglSource.value);
	}

	/**
	 * Shows the altitude text, combining value, units and source through AppUtils.formatAltitude.
	 */
	private void refreshAglText(String value, String units, String source) {
		aglResult.setText(AppUtils.formatAltitude(value, units, source));
	}

}
