/*
 * Read-only counterpart of the antenna field: shows a label, a measured value, a difference text
 * and a direction image, each set by the caller through plain setters with no parsing or shared
 * state.
 */
package app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import com.garnetro.smartaligner.R.styleable;

public class AntennaMuteField extends LinearLayout {
    private TextView label;
    private TextView valueText;
    private TextView diffText;
    private ImageView directionImage;

    public AntennaMuteField(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_antenna_mute_field, this);

        // Get the text values from the attribute parameters
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                styleable.AntennaEditableField,
                0, 0);

        // Reads the AntennaEditableField styleable at index 1 for the label, as that class does;
        // no hint is read because there is no edit field.
        int strSectorId = a.getResourceId(1, R.string.sector);
        a.recycle();

        // Value
        valueText = findViewById(R.id.measured_value);

        // Label
        label = findViewById(R.id.measured_label);
        label.setText(strSectorId);

        // Direction
        directionImage = findViewById(R.id.direction);

        // Value difference
        diffText = findViewById(R.id.measured_diff);
    }

    public String getText() {
        return valueText.getText().toString();
    }

    public void setDiff(String diff) {
        diffText.setText(diff);
        // Setting a difference also makes it visible; nothing here hides it again.
        diffText.setVisibility(View.VISIBLE);
    }

    public void setDirection(int imageId) {
        directionImage.setImageResource(imageId);
        directionImage.setVisibility(View.VISIBLE);
        // Each direction image gets the same fixed opaque tint.
        directionImage.setColorFilter(Color.argb(255, 169, 169, 169));
    }

    public void setLabel(int resId) {
        label.setText(resId);
    }

    public void setText(String str) {
        valueText.setText(str);
    }

    public void setValueColor(int color) {
        valueText.setTextColor(color);
    }

}
