package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.internal.ThemeEnforcement;

import resources.ResourceHelper;

import materialres.Attrs;
import materialres.Styles;
import materialres.Styleables;

/**
 * {@link AppCompatCheckBox} subclass that implements Material Design theming. If {@code
 * useMaterialThemeColors} is set to {@code true}, then the colors are changed to match the Material
 * Design guidelines for checkboxes.
 */
public class MaterialCheckBox extends AppCompatCheckBox {

  private static final int DEF_STYLE_RES = Styles.defaultCheckBox;
  
  /**
   * Order matters: ColorStateList uses the first matching row, and getMaterialThemeColorsTintList
   * fills colors in this same order.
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
    this(context, attrs, Attrs.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The theme overlay wraps the context before super runs, so getContext() below returns the
    // wrapped context, not the argument.
    super(theme.ThemeOverlays.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
    
    context = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            Styleables.MaterialCheckBox,
            defStyleAttr,
            DEF_STYLE_RES);
    // An explicit buttonTint is applied at once; onAttachedToWindow then skips theme colors
    // because a tint list already exists.
    if (a.hasValue(Styleables.MaterialCheckBox_buttonTint)) {
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(
          this, ResourceHelper.getColorStateList(context, a, Styleables.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors =
        a.getBoolean(Styleables.MaterialCheckBox_useMaterialThemeColors, false);
    a.recycle();
  }

  /**
   * Built once and cached; later theme changes are not picked up until this field is cleared.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeColors != null) {
      return materialThemeColors;
    }

    int controlActivated =
        color.ColorHelper.getColor(this, Attrs.colorControlActivated);
    int onSurface =
        color.ColorHelper.getColor(this, Attrs.colorOnSurface);
    int colorPrimary =
            color.ColorHelper.getColor(this, Attrs.colorPrimary);

    int[][] states = TINT_STATES;
    int[] colors = new int[states.length];

    int i = 0;
    // Enabled and checked gets the activated color at full alpha; unchecked gets onSurface at 54%,
    // disabled rows at 38%, each layered over colorPrimary.
    colors[i++] = color.ColorHelper.layer(colorPrimary, controlActivated, 1f);
    colors[i++] = color.ColorHelper.layer(colorPrimary, onSurface, 0.54f);
    colors[i++] = color.ColorHelper.layer(colorPrimary, onSurface, 0.38f);
    colors[i++] = color.ColorHelper.layer(colorPrimary, onSurface, 0.38f);

    materialThemeColors = new ColorStateList(states, colors);
    return materialThemeColors;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Deferred to attach so theme colors resolve against the attached view, and only when no tint
    // was set explicitly.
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
      // Passing null removes any tint, including one set from the buttonTint attribute.
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

}
