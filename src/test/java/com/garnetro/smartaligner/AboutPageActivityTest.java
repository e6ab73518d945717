/*
 * Checks that the About screen shows its description text and its rows, and that tapping a row
 * starts the matching intent: a web page view or a mail to the contact address. findRow searches
 * the about_providers container for the row that holds a TextView with a given title and returns
 * the row itself, so it can be clicked.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {

    /**
     * Looks only at direct LinearLayout children of rows, and only at their direct TextView
     * children. Returns null when no row has that exact text; a click on that result would throw a
     * NullPointerException.
     */
    private static View findRow(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof LinearLayout) {
                ViewGroup group = (ViewGroup) row;
                for (int j = 0; j < group.getChildCount(); j++) {
                    View child = group.getChildAt(j);
                    if (child instanceof TextView && title.equals(((TextView) child).getText().toString())) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void rowsShowAndLinksOpen() {
        AboutPageActivity activity = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
        ViewGroup rows = activity.findViewById(R.id.about_providers);

        assertEquals(activity.getString(R.string.about_description),
                ((TextView) activity.findViewById(R.id.description)).getText().toString());
        assertTrue(findRow(rows, "Training Videos") != null);
        assertTrue(findRow(rows, activity.getString(R.string.app_info_open)) != null);

        findRow(rows, "Our Privacy Policy").performClick();
        // getNextStartedActivity takes the started intent off the shadow's queue, so each click is
        // checked against the intent it started.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/privacy-policy/", web.getDataString());

        findRow(rows, activity.getString(R.string.about_contact_us)).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
