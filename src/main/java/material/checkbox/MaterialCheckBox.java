/*
 * Check box that can tint its button from the theme instead of its own colors. The constructor
 * wraps the context in a theme overlay, applies an explicit buttonTint attribute if one is
 * present, and reads the useMaterialThemeColors flag. When the view is attached, that flag applies
 * the theme-derived tint only if no tint list is set yet. setUseMaterialThemeColors switches
 * between that lazily built, cached list and no tint.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.R.attr;
import com.google.android.material.R.style;
import com.google.android.material.R.styleable;

/**
 * {@link AppCompatCheckBox} subclass that implements Material Design theming. If {@code
 * useMaterialThemeColors} is set to {@code true}, then the colors are changed to match the Material
 * Design guidelines for checkboxes.
 */
public class MaterialCheckBox extends AppCompatCheckBox {

  private static final int DEF_STYLE_RES = style.Widget_MaterialComponents_CompoundButton_CheckBox;
  
  /**
   * State sets for the tint list. The first set that matches the view's state wins, and a negated
   * attribute means that state must be absent. Their order matches the colors array built below.
   */
  private static final int[][] TINT_STATES =
      new int[][] {
        {android.R.attr.state_enabled, android.R.attr.state_checked},
        {android.R.attr.state_enabled, -android.R.attr.state_checked},
        {-android.R.attr.state_enabled, android.R.attr.state_checked},
        {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };

  private ColorStateList materialThemeColors;

  private boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(com.google.android.material.theme.overlay.MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
    
    // The overlay-wrapped context replaces the parameter, so attributes resolve against the
    // overlay theme.
    context = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            styleable.MaterialCheckBox,
            defStyleAttr,
            DEF_STYLE_RES);
    if (a.hasValue(styleable.MaterialCheckBox_buttonTint)) {
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(
          this, MaterialResources.getColorStateList(context, a, styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors =
        a.getBoolean(styleable.MaterialCheckBox_useMaterialThemeColors, false);
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // The list is built once and then cached in materialThemeColors, which nothing in this class
    // clears.
    if (materialThemeColors != null) {
      return materialThemeColors;
    }

    int controlActivated =
        com.google.android.material.color.MaterialColors.getColor(this, attr.colorControlActivated);
    int onSurface =
        com.google.android.material.color.MaterialColors.getColor(this, attr.colorOnSurface);
    int colorPrimary =
            com.google.android.material.color.MaterialColors.getColor(this, attr.colorPrimary);

    int[][] states = TINT_STATES;
    int[] colors = new int[states.length];

    int i = 0;
    // Each color lays the second color over colorPrimary at the given alpha. Enabled and checked
    // uses the activated color at full strength, enabled and unchecked uses onSurface at 0.54, and
    // both disabled states use onSurface at 0.38.
    colors[i++] = com.google.android.material.color.MaterialColors.layer(colorPrimary, controlActivated, 1f);
    colors[i++] = com.google.android.material.color.MaterialColors.layer(colorPrimary, onSurface, 0.54f);
    colors[i++] = com.google.android.material.color.MaterialColors.layer(colorPrimary, onSurface, 0.38f);
    colors[i++] = com.google.android.material.color.MaterialColors.layer(colorPrimary, onSurface, 0.38f);

    materialThemeColors = new ColorStateList(states, colors);
    return materialThemeColors;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A tint set by the buttonTint attribute or in code takes precedence, so the theme colors
    // apply only when no tint list exists yet.
    if (useMaterialThemeColors
        && androidx.core.widget.CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;

    if (useMaterialThemeColors) {
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Clearing the tint list also drops any buttonTint the constructor applied.
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

}
