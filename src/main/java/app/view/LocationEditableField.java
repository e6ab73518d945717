/*
 * Editable location coordinate with a label, a units label and a toggle button that shows the
 * positive or negative unit string. Tapping the toggle flips negative and calls setBtnState to
 * relabel it. setBtnState with a signed number sets the flag and the label, and with null or zero
 * hides the toggle. value holds the last number parsed from the text; setText updates it, and so
 * does a watcher installed by setUnitLabels while autoUpdate is nonzero.
 */
package app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import com.garnetro.smartaligner.R.styleable;

import app.report.AppUtils;

public class LocationEditableField extends LinearLayout {
    /**
     * Gate for the watcher from setUnitLabels; init sets it to 0.
     */
    private int autoUpdate;
    private String negativeUnit;
    private String positiveUnit;
    public TextView label;
    private TextView toggleButton;
    private TextView unitsLabel;

    public EditText editField;

    /**
     * Sign chosen by the toggle or setBtnState, kept apart from value, which holds the parsed text
     * as typed.
     */
    private boolean negative;
    public Double value;

    public LocationEditableField(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_locn_editable_field, this);

        // Get the text values and hint from the attribute parameters
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                styleable.LocationEditableField,
                0, 0);

        // Both fall back to the same latitude string when the attributes lack them.
        int label = a.getResourceId(1, R.string.locn_lat);
        int hint = a.getResourceId(0, R.string.locn_lat);
        a.recycle();

        this.negative = false;
        value = 0d;

        // EditField
        editField = findViewById(R.id.location_field_edit);
        editField.setHint(hint);
        editField.setFocusable(true);
        editField.setFocusableInTouchMode(true);

        // Label
        this.label = findViewById(R.id.location_field_label);
        this.label.setText(label);
        this.label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editField.clearFocus();
                editField.requestFocus();
            }
        });

        // Units label
        unitsLabel = findViewById(R.id.location_field_units);

        autoUpdate = 0;
        // Button
        toggleButton = findViewById(R.id.btn_right);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first, and the ±1 passed on makes setBtnState store that same
                // flag and show the matching unit; for example, one tap from positive sets
                // negative and shows negativeUnit.
                negative = !negative;
                if (negative) {
                    setBtnState(-1d);
                } else {
                    setBtnState(1d);
                }
            }
        });

        // Empty until setUnitLabels runs, so the toggle shows blank text before then.
        this.positiveUnit = "";
        this.negativeUnit = "";
    }

    public void setUnitLabels(String pos, String neg) {
        this.positiveUnit = pos;
        this.negativeUnit = neg;

        // Each call adds one more watcher.
        editField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty implementation
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // empty implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (autoUpdate != 0) {
                    Double number = AppUtils.parseDoubleOrNull(editField.getText().toString());
                    if (number == null) {
                        // Empty or unparsable text hides the toggle and stores 0.
                        setBtnState(null);  // none
                        number = 0d;
                    }
                    value = number;
                }
            }
        });
    }

    public boolean isNegative() {
        return negative;
    }

    public void focusEdit() {
        editField.requestFocus();
        editField.selectAll();
    }

    public String getText() {
        return editField.getText().toString();
    }

    public void setUnitText(String txt, boolean show) {
        unitsLabel.setText(txt);
        if (show)
            unitsLabel.setVisibility(VISIBLE);
        else
            unitsLabel.setVisibility(GONE);

    }

    /**
     * Null and zero only hide the toggle and leave negative as it was, so the sign survives
     * clearing the field.
     */
    public void setBtnState(Double num) {
        if (num == null) { // null
            toggleButton.setVisibility(View.GONE);

        } else if (num == 0) {
            toggleButton.setVisibility(View.GONE);

        } else if (num > 0) {
            negative = false;
            toggleButton.setText(positiveUnit);
            toggleButton.setVisibility(VISIBLE);
        } else {
            negative = true;
            toggleButton.setText(negativeUnit);
            toggleButton.setVisibility(VISIBLE);
        }

    }

    public void setFilters(InputFilter[] filters) {
        editField.setFilters(filters);
    }

    public void setHint(int resId) {
        // Unlike AntennaEditableField, -1 keeps the current hint.
        if (resId != -1)
            editField.setHint(resId);
    }

    public void setInputType(int type) {
        editField.setRawInputType(type);
    }

    public void setKeyListener(KeyListener listener) {
        editField.setKeyListener(listener);
    }

    public void setLabel(int resId) {
        label.setText(resId);
    }

    /**
     * Replaces the label's focus-on-click handler set in init.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        label.setOnClickListener(listener);
        editField.setOnClickListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editField.setOnEditorActionListener(listener);
    }

    public void setText(String txt) {
        editField.setText(txt);
        // value is set whatever autoUpdate holds; unparsable text gives 0.
        Double number = AppUtils.parseDoubleOrNull(txt);
        value = (number == null) ? 0d : number;
    }
}
