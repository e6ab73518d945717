package app.report;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text parses to a value between the two bounds, whichever
 * bound is larger.
 */
public class MinMaxInputFilter implements InputFilter {
    private double min, max;
    private final String label;

    public MinMaxInputFilter(int min, int max) {
        this.label="InputFilterMinMax";
        this.min = min;
        this.max = max;
    }

    private boolean isInRange(double bound1, double bound2, double value) {
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The text that would result: the new characters replace the edited range, so typing
            // "5" before "1" is checked as 51.
            double input =Double.parseDouble(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // Allow a leading minus sign or a decimal point while the number is being typed
            if (source.toString().equalsIgnoreCase("-") && dstart == 0 ) {
                return null;
            }
            if (source.toString().equalsIgnoreCase("."))
                return null;
        }

        // An empty string drops the typed characters, while returning null keeps them.
        return "";
    }
}
