/*
 * Compound antenna-entry widget made of an editable numeric field, a label, a second status label
 * (label2), a direction label and left/right direction images. Once setThresholds supplies
 * resources, a text watcher and the focus listener parse the entry and keep the last parsed number
 * in value. They also call setBtnState, which picks images, texts and the negative flag from the
 * number's sign and from whether editing is enabled. Call setNegativeResources before a negative
 * number can arrive, and call disableEditing before setBtnState to get the read-only layout,
 * because setBtnState checks the enabled state each time it runs.
 */
package app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import com.garnetro.smartaligner.R.styleable;

import app.report.AppUtils;

public class AntennaEditableField extends LinearLayout {
    /**
     * Nonzero once setThresholds runs; the focus listener, the watcher and setText use it as the
     * switch that turns on parsing and direction logic.
     */
    private int positiveTextRes;
    private int negativeTextRes;
    private int leftImgPositive;
    private int leftImgZero;
    private int rightImgNegative;
    private int rightImgNeutral;
    private TextView label;
    private TextView label2;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView dirLabel;

    public AutoCompleteTextView editField;

    /**
     * Written only by setBtnState: true for a negative number, false for a positive one, unchanged
     * for zero or empty.
     */
    private boolean negative;
    /**
     * Last parsed number, 0 when the field is empty or unparsable; it is always assigned a
     * non-null value, so the unboxed comparisons in the watcher do not throw.
     */
    private Double value;

    public AntennaEditableField(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_antenna_editable_field, this);

        // Get the text values and hint from the attribute parameters
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                styleable.AntennaEditableField,
                0, 0);

        // Index 1 is the label and index 0 the hint within styleable.AntennaEditableField, and the same
        // order is read by AntennaMuteField.
        int strSectorId = a.getResourceId(1, R.string.sector);
        int dirSectorHint = a.getResourceId(0, R.string.sector_hint);
        a.recycle();

        this.negative = false;
        value = 0d;

        // EditField
        editField = findViewById(R.id.antenna_field_edit);
        editField.setHint(dirSectorHint);
        editField.setFocusable(true);
        editField.setFocusableInTouchMode(true);
        // Gaining focus selects all text so typing replaces it; losing focus, once thresholds are
        // set, normalizes the entry.
        editField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editField.selectAll();
                } else if (positiveTextRes != 0) {
                    Double number = AppUtils.parseDoubleOrNull(editField.getText().toString());
                    if (number == null) {
                        // Empty or unparsable text hides both images and both labels and resets
                        // value.
                        setBtnState(null);  // none
                        value = 0d;
                    } else {
                        // A negative entry flips the direction and is shown as its magnitude
                        if (number < 0) {
                            // Example: for "-12", setBtnState(-12) sets negative and the negative
                            // image, then the text becomes the formatted 12; the watcher then sees
                            // a nonzero number while value is still -12, so the negative state
                            // stays.
                            setBtnState(number);
                            number = -number;
                        }
                        editField.setText(AppUtils.formatDecimalDegreesOneDecimal(number));
                    }
                }
            }
        });

        label2 = findViewById(R.id.antenna_field_label2);

        // Label
        label = findViewById(R.id.antenna_field_label);
        label.setText(strSectorId);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first makes requestFocus fire the focus listener again, so the text is
                // reselected even when the field already had focus.
                editField.clearFocus();
                editField.requestFocus();
            }
        });

        dirLabel = findViewById(R.id.antenna_dir_label);

        // Buttons
        leftButton = findViewById(R.id.btn_dir_left);
        rightButton = findViewById(R.id.btn_dir_right);

        // Zero means no resource yet; the image setters treat 0 as hide.
        this.positiveTextRes = 0;
        this.negativeTextRes = 0;
        this.leftImgPositive = 0;
        this.leftImgZero = 0;
        this.rightImgNegative = 0;
        this.rightImgNeutral = 0;
    }

    /**
     * Shows the left image, or hides it when res is 0; label2 follows the same visibility, and
     * since setRBtnImgRes also sets label2, whichever of the two runs last decides it.
     */
    private void setLBtnImgRes(int res) {
        if (res == 0) {
            leftButton.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        } else {
            leftButton.setImageResource(res);
            leftButton.setVisibility(View.VISIBLE);
            label2.setVisibility(View.VISIBLE);
        }

        leftButton.invalidate();
    }

    private void setText2(String txt) {
        label2.setText(txt);
    }

    public void setThresholds(int positiveTextRes, int leftImgPositive, int leftImgZero) {
        this.positiveTextRes = positiveTextRes;
        this.leftImgPositive = leftImgPositive;
        this.leftImgZero = leftImgZero;

        // Each call registers one more watcher on the field.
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
                // Cases: empty or unparsable clears the images; exactly 0 shows the neutral
                // images; a nonzero number after a zero value defaults to the negative direction
                // via -1; a nonzero number after a nonzero value keeps the direction. Example:
                // typing 5 into an empty field goes from 0 to 5 and marks it negative, and typing
                // 50 next leaves it negative.
                if (AntennaEditableField.this.positiveTextRes != 0) {
                    Double number = AppUtils.parseDoubleOrNull(editField.getText().toString());
                    if (number == null) {
                        setBtnState(null);  // none
                        number = 0d;
                    } else if (number == 0) {
                        setBtnState(number);
                    } else if (value == 0) {
                        setBtnState(-1d);
                    }
                    // Stored last so the next change is compared against this entry.
                    value = number;
                }
            }
        });
    }

    /**
     * Must be set before a negative number reaches setBtnState, which looks up negativeTextRes as
     * a string.
     */
    public void setNegativeResources(int textRes, int img, int neutralImg) {
        this.negativeTextRes = textRes;
        this.rightImgNegative = img;
        this.rightImgNeutral = neutralImg;
    }

    public boolean isEditEnabled() {
        return editField.isEnabled();
    }

    public AutoCompleteTextView getEditText() {
        return editField;
    }

    public String getText() {
        return editField.getText().toString();
    }

    public boolean isNegative() {
        return negative;
    }

    public void setDirectionLabel(int dirString, boolean show) {
        dirLabel.setText(getResources().getString(dirString));
        if (show)
            dirLabel.setVisibility(VISIBLE);
        else
            dirLabel.setVisibility(GONE);
    }

    public void focusEdit() {
        editField.requestFocus();
        editField.selectAll();
    }

    public void disableEditing() {
        editField.setEnabled(false);
        editField.setFocusable(false);
        editField.setFocusableInTouchMode(false);
        editField.setTextColor(Color.GRAY);
        label2.setTextColor(Color.GRAY);
        // Multiplying by a translucent black dims both direction images.
        leftButton.setColorFilter(getContext().getResources().getColor(R.color.black_transparent_percent_20), PorterDuff.Mode.MULTIPLY);
        rightButton.setColorFilter(getContext().getResources().getColor(R.color.black_transparent_percent_20), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Enabled layouts show both images, with the side for the sign highlighted. Disabled layouts
     * show only the matching side's neutral image, hide the other side and turn off clicks. Empty
     * and zero leave negative untouched.
     */
    public void setBtnState(Double num) {
        if (num == null) { // null
            setLBtnImgRes(0);
            setRBtnImgRes(0);
            setText2("");
            dirLabel.setVisibility(View.GONE);
        } else if (num == 0) {
            setLBtnImgRes(leftImgZero);
            setRBtnImgRes(rightImgNeutral);
            setText2("");
            dirLabel.setVisibility(View.GONE);
            // Only the disabled layout blocks clicks here; the enabled case leaves clickability as
            // it was.
            if (!isEditEnabled()) {
                leftButton.setClickable(false);
                rightButton.setClickable(false);
            }
        } else if (num > 0) {
            negative = false;
            setText2(getResources().getString(positiveTextRes));
            if (isEditEnabled()) {
                setLBtnImgRes(leftImgPositive);
                setRBtnImgRes(rightImgNeutral);
                dirLabel.setVisibility(VISIBLE);
            } else {
                setLBtnImgRes(leftImgZero);
                leftButton.setClickable(false);

                rightButton.setVisibility(GONE);
                dirLabel.setVisibility(GONE);
            }
        } else {
            negative = true;
            setText2(getResources().getString(negativeTextRes));
            if (isEditEnabled()) {
                setLBtnImgRes(leftImgZero);
                setRBtnImgRes(rightImgNegative);
                dirLabel.setVisibility(VISIBLE);
            } else {
                setRBtnImgRes(rightImgNeutral);
                rightButton.setClickable(false);

                leftButton.setVisibility(GONE);
                dirLabel.setVisibility(GONE);
            }
        }
    }

    public void setFilters(InputFilter[] filters) {
        editField.setFilters(filters);
    }

    public void setHint(int resId) {
        // -1 means no hint, so the hint is cleared.
        if (resId != -1)
            editField.setHint(resId);
        else
            editField.setHint("");
    }

    public void setInputType(int type) {
        editField.setRawInputType(type);
    }

    public void setKeyListener(KeyListener listener) {
        editField.setKeyListener(listener);
    }

    public void setLBtnOnClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setLabel(int resId) {
        label.setText(resId);
    }

    /**
     * Replaces the label's focus-on-click handler set in init and gives the edit field the same
     * listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        label.setOnClickListener(listener);
        editField.setOnClickListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editField.setOnEditorActionListener(listener);
    }

    public void setRBtnImgRes(int res) {
        if (res == 0) {
            rightButton.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        } else {
            rightButton.setImageResource(res);
            rightButton.setVisibility(View.VISIBLE);
            label2.setVisibility(View.VISIBLE);
        }

        rightButton.invalidate();
    }

    public void setRBtnOnClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setText(String txt) {
        editField.setText(txt);
        // editField.setText has already run the watcher, which used the previous value when
        // choosing the direction; value is now overwritten with this text's number, or 0 when it
        // does not parse.
        if (positiveTextRes != 0) {
            Double number = AppUtils.parseDoubleOrNull(txt);
            value = (number == null) ? 0d : number;
        }
    }
}
