/*
 * Edits one location for TargetCalcActivity: latitude and longitude with a hemisphere toggle, and
 * elevation in display units. The title and the starting values arrive in the LOCN_TITLE,
 * LOCN_LAT, LOCN_LONG and LOCN_ELEV extras as signed decimal strings (north and east positive).
 * Save returns RESULT_OK with the same three keys; a field left empty is left out, and the caller
 * then blanks it. Cancel, Up and back return no result.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import app.report.AppUtils;
import app.view.LocationEditableField;

public class EditLocnActivity extends Activity {
    private LocationEditableField latField;
    private LocationEditableField longField;
    private LocationEditableField elevField;

    /**
     * A coordinate shows its magnitude, and its sign sets the toggle; no value or zero shows the
     * positive letter, so the user can still switch hemisphere.
     */
    private LocationEditableField createCoordinateField(int labelId, String value, int positiveRes, int negativeRes) {
        LocationEditableField field = new LocationEditableField(this);
        field.setLabel(labelId);
        field.setHint(labelId);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setUnitLabels(getString(positiveRes), getString(negativeRes));
        Double number = AppUtils.parseDoubleOrNull(value);
        if (number != null) {
            field.setText(AppUtils.formatDecimalDegrees(Math.abs(number)));
        }
        field.setBtnState((number != null && number < 0) ? -1d : 1d);
        return field;
    }

    /**
     * The toggle's sign is applied to the typed number; an empty field puts nothing.
     */
    private void putValue(Intent data, String key, LocationEditableField field) {
        Double number = AppUtils.parseDoubleOrNull(field.getText());
        if (number != null) {
            if (field.isNegative()) {
                number = -number;
            }
            data.putExtra(key, number.toString());
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        putValue(data, "LOCN_LAT", latField);
        putValue(data, "LOCN_LONG", longField);
        putValue(data, "LOCN_ELEV", elevField);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_locn);

        Intent intent = getIntent();
        String title = intent.getStringExtra("LOCN_TITLE");
        if (title != null) {
            setTitle(title);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        latField = createCoordinateField(R.string.locn_lat, intent.getStringExtra("LOCN_LAT"),
                R.string.direction_north, R.string.direction_south);
        longField = createCoordinateField(R.string.locn_long, intent.getStringExtra("LOCN_LONG"),
                R.string.direction_east, R.string.direction_west);

        elevField = new LocationEditableField(this);
        elevField.setLabel(R.string.locn_elev);
        elevField.setHint(R.string.locn_elev);
        elevField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        elevField.setUnitText(AppUtils.getDistanceUnitLabel(this), true);
        String elev = intent.getStringExtra("LOCN_ELEV");
        if (elev != null) {
            elevField.setText(elev);
        }

        LinearLayout fields = (LinearLayout) findViewById(R.id.locn_fields);
        fields.addView(latField);
        fields.addView(longField);
        fields.addView(elevField);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.antenna_details_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.hideKeyboard(this);
        int id = item.getItemId();
        if (id == R.id.action_save_antenna) {
            returnResult();
            finish();
            return true;
        } else if (id == R.id.action_cancel_antenna || id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
