/*
 * Static helpers that validate site names, collect a new site name through a modal text dialog,
 * and launch the app's screens with Intents. Each launcher copies chosen SiteRecord field values,
 * a site id or a site name into named extras. It then starts the target activity, mostly with
 * startActivityForResult and a fixed request code; only the settings screen is started without
 * one.
 */
package app.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garnetro.smartaligner.AntennaDetailsActivity;
import com.garnetro.smartaligner.AntennaPhotosActivity;
import com.garnetro.smartaligner.AntennasActivity;
import com.garnetro.smartaligner.QuickMeasureActivity;
import com.garnetro.smartaligner.R;
import com.garnetro.smartaligner.SettingsActivity;
import com.garnetro.smartaligner.TargetCalcActivity;

import aligner.site.AntennaSite;
import aligner.site.SiteRecord;

import app.report.SiteNameListener;

public abstract class AppNavigator {
    /**
     * Returns true only for a non-empty name in which every character is a letter, digit, Unicode
     * space character, or one of _ - . [ ] ( ). For example "Site_1 (A)" passes, while "a/b" fails
     * at the slash. A null argument throws NullPointerException from isEmpty.
     */
    public static boolean isValidSiteName(String string) {
        if (string.isEmpty()) {
            return false;
        } else {
            char[] chars = string.toCharArray();

            for (char c : chars) {
                if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c) && c != '_' && c != '-' && c != '.' && c != '[' && c != ']' && c != '(' && c != ')') {
                    return false;
                }
            }

            return true;
        }
    }

    public static void showAddSiteDialog(final Context context, final SiteNameListener listener) {
        final EditText input = new EditText(context);
        // Runs on each edit with the inserted text as source. Returning an empty string drops that
        // insertion when the listener rejects it, while returning null keeps the text unchanged.
        final InputFilter nameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!listener.accepts(source.toString())) {
                    return "";
                }
                return null;
            }
        };
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The name filter runs before the length cap, which trims input so the field never holds
        // more than 30 characters.
        input.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(30)});
        final AlertDialog dialog = (new AlertDialog.Builder(context))
                .setTitle(context.getResources().getString(R.string.dialog_add_site_title))
                .setView(input)
                .setPositiveButton(context.getResources().getString(R.string.op_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();
                                listener.onSiteNameEntered(value.toString());
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.op_cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; the listener is not called.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown with the dialog, so typing can start at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent key) {
                // Enter key or the IME "done" action confirms the dialog
                if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Reuses the OK button's click handler, so Enter or Done hands the text to the
                    // listener the same way tapping OK does. getButton returns the button here
                    // because this listener can only fire after show.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    dialog.dismiss();
                }

                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
        dialog.show();
    }


    public static void openQuickMeasure(Activity parent, SiteRecord site, int indexInList) {
        Intent intent = new Intent(parent, QuickMeasureActivity.class);
        // With a null site the screen opens with no extras at all, not even the list index.
        if (site != null) {
            // Field values are read by position: index 1 as the site id, and indexes 4, 6 and 7 as
            // target azimuth, tilt and roll.
            intent.putExtra("ANTENNA_SITE_ID", site.fields.get(1).value);
            intent.putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", indexInList);
            intent.putExtra("ANTENNA_DETAILS_TARGET_AZIMUTH", site.fields.get(4).value);
            intent.putExtra("ANTENNA_DETAILS_TARGET_TILT", site.fields.get(6).value);
            intent.putExtra("ANTENNA_DETAILS_TARGET_ROLL", site.fields.get(7).value);
        }

        parent.startActivityForResult(intent, 1003);
    }

    public static void openAntennaDetails(Activity activity, SiteRecord site, int indexInList) {
        Intent intent = new Intent(activity, AntennaDetailsActivity.class);
        intent.putExtra("ANTENNA_SITE_ID", site.fields.get(1).value);
        intent.putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", indexInList);
        // An index of -1 uses request code 1002 and any other index uses 1001; for example, index
        // 3 gives 1001.
        activity.startActivityForResult(intent, indexInList == -1 ? 1002 : 1001);
    }

    public static void openAntennas(Activity activity, AntennaSite site) {
        Intent intent = new Intent(activity, AntennasActivity.class);
        intent.putExtra("SITE_NAME", site.name);
        activity.startActivityForResult(intent, 1);
    }

    public static void openAntennaPhotos(Activity activity, String site, int indexInList) {
        Intent intent = new Intent(activity, AntennaPhotosActivity.class);
        intent.putExtra("ANTENNA_SITE_ID", site);
        intent.putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", indexInList);
        activity.startActivityForResult(intent, 1004);
    }

    public static void openSettings(Context context) {
        // Started without a request code, so no result comes back from settings.
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public static void openTargetCalc(Activity activity, SiteRecord site) {
        Intent intent = new Intent(activity, TargetCalcActivity.class);
        intent.putExtra("ANTENNA_SITE_ID", site.fields.get(1).value);
        // Only the site id and target azimuth are passed, from field positions 1 and 4.
        intent.putExtra("TARGET_AZIMUTH", site.fields.get(4).value);
        activity.startActivityForResult(intent, 1006);
    }
}
