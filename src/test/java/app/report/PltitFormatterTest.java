/*
 * Robolectric tests of two things. One is PltitFormatter.formatPltit, which turns a rangefinder
 * sentence into a height string in feet or metres according to the display-units preference. The
 * other is MinMaxInputFilter, which rejects an edit when the text it would leave falls outside its
 * range. The height test uses one activity and writes the preference partway through, so the
 * assertions before that write see the default display and those after it see metres.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PltitFormatterTest {

    @Test
    public void heightFollowsSentenceTypeAndDisplayUnits() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The HV sentences differ only in their units letters and the sign of one inclination, so
        // each result shows the effect of the unit and of the sign alone.
        String hvFeet = "$PLTIT,HV,10.0,F,45.0,D,30.0,D,20.0,F*00\r";
        String hvMetres = "$PLTIT,HV,10.0,M,45.0,D,-30.0,D,20.0,M*00\r";
        String ht = "$PLTIT,HT,-12.0,F*3A\r";

        // feet shown: metres converted, feet kept; only the magnitude counts
        assertEquals("10.0", PltitFormatter.formatPltit(activity, hvFeet));
        // With the default display in feet, 10.0 metres converts to about 32.8 feet, while the
        // feet sentence above passes its 10.0 through unchanged.
        assertEquals("32.8", PltitFormatter.formatPltit(activity, hvMetres));
        // The HT height is negative, but only its magnitude is shown, so -12.0 gives "12.0".
        assertEquals("12.0", PltitFormatter.formatPltit(activity, ht));
        // wrong field count, non-numeric inclination, other sentences: nothing
        assertEquals("", PltitFormatter.formatPltit(activity, "$PLTIT,HV,10.0,F,45.0,D,30.0,D*00\r"));
        assertEquals("", PltitFormatter.formatPltit(activity, "$PLTIT,HV,10.0,F,45.0,D,x,D,20.0,F*00\r"));
        assertEquals("", PltitFormatter.formatPltit(activity, "$GPGGA,1,2,3\r"));

        // Setting the display-units preference to true switches the output to metres. 10.0 ft ×
        // 0.3048 ≈ 3.05 gives "3.0", the metres value stays "10.0", and 12.0 ft ≈ 3.66 gives
        // "3.7".
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(com.garnetro.smartaligner.R.string.pref_key_display_units), true).commit();
        assertEquals("3.0", PltitFormatter.formatPltit(activity, hvFeet));
        assertEquals("10.0", PltitFormatter.formatPltit(activity, hvMetres));
        assertEquals("3.7", PltitFormatter.formatPltit(activity, ht));
    }

    @Test
    public void minMaxFilterChecksTheTextTheEditLeaves() {
        // A null return keeps the typed text as it is, and an empty string drops it. With a range
        // of 0 to 90, 19 and 85 pass and 95 is refused.
        MinMaxInputFilter filter = new MinMaxInputFilter(0, 90);
        // "1" typed before "9" gives 19, "9" before "5" gives 95, "8" over the "4" of "45" gives 85
        assertNull(filter.filter("1", 0, 1, new SpannedString("9"), 0, 0));
        // The result is compared through toString because the filter returns a CharSequence.
        assertEquals("", filter.filter("9", 0, 1, new SpannedString("5"), 0, 0).toString());
        assertNull(filter.filter("8", 0, 1, new SpannedString("45"), 0, 1));
    }
}
