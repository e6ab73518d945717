/*
 * Backs a list of one folder's entries from a site store. Survey records come first and file
 * entries follow, and each position is mapped to one or the other by comparing it with the
 * folder's survey count. getItem, getItemId and getView each repeat that mapping against the
 * store's current counts. The selection methods walk every position through getItem to read or set
 * the selected flag on the shared Survey type. While the inherited delete or select mode is on,
 * rows show a checkbox whose changes write the item's flag and notify the selection listener.
 */
package antenna.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import aligner.site.AnritsuFile;
import aligner.site.SiteRecord;
import aligner.site.SiteStore;
import aligner.site.Survey;

import app.report.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows are surveys first (positions below countSurveys), then file entries offset by that count.
 */
public class AntennaListAdapter extends SelectableListAdapter {

    private final Context context;
    private final SiteStore antennaStore;
    private final AdapterView.OnItemClickListener itemClickListener;
    private final SelectionListener selectionListener;
    private final String folder;
    private final GestureDetector gestureDetector;

    public AntennaListAdapter(Context context, SiteStore folderStore, String folderName,
                              SelectionListener selectionListener, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.antennaStore = folderStore;
        this.folder = folderName;
        this.selectionListener = selectionListener;
        this.itemClickListener = itemClickListener;

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    @Override
    public void clearSelection() {
        // getItem yields null for positions past the survey and file counts, so these loops need
        // countEntries to stay within that sum.
        for (int i = 0; i < getCount(); i++) {
            Survey site = getItem(i);
            site.selected = false;
        }
    }

    @Override
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            Survey site = getItem(i);
            if (site.selected) count++;
        }
        return count;
    }

    @Override
    public List getSelectedPositions() {
        List selectedPositions = new ArrayList();
        for (int i = 0; i < getCount(); i++) {
            Survey site = getItem(i);
            // Positions are added as boxed Integers in ascending order.
            if (site.selected) selectedPositions.add(i);
        }
        return selectedPositions;
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            Survey site = getItem(i);
            site.selected = true;
        }
    }

    @Override
    public int getCount() {
        // The row count comes from the store's entry count, while item lookups use the separate
        // survey and file counts.
        return antennaStore.countEntries(folder);
    }

    @Override
    public long getItemId(int position) { //TODO: potential nullpointerexception
        long id = 0;
        int surveyCount = antennaStore.countSurveys(folder);
        int fileCount = antennaStore.countAnritsuFiles(folder);
        // Example: with 3 surveys and 2 files, positions 0 to 2 give surveys, positions 3 and 4
        // give files 0 and 1, and any later position keeps id 0.
        if (surveyCount > 0 && position < surveyCount) {
            id = antennaStore.getSurvey(folder, position).hashCode();
        } else if (position < (surveyCount + fileCount)) {
            id = antennaStore.getAnritsuFile(folder, position - surveyCount).hashCode();
        }
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        FrameLayout rv = (FrameLayout) view;
        // A null view means there is nothing to recycle, so a new row is inflated; otherwise the
        // recycled row is rebound in place.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rv = (FrameLayout) inflater.inflate(
                    R.layout.view_antenna_list_item, group, false);
        }

        int surveyCount = antennaStore.countSurveys(folder);
        if (surveyCount > 0 && position < surveyCount) {
            bindSurveyItem(rv, (SiteRecord) getItem(position), position, group);
        } else {
            // position becomes the file index here, and bindAntennaItem receives the row position
            // again by adding surveyCount back. If the index is past the file count or the store
            // returns null, the row is returned without rebinding and keeps what it last showed.
            position -= surveyCount;
            int fileCount = antennaStore.countAnritsuFiles(folder);
            if (position < fileCount) {
                AnritsuFile anritsuFile = antennaStore.getAnritsuFile(folder, position);
                if (anritsuFile != null) {
                    bindAntennaItem(rv, anritsuFile, position + surveyCount, group);
                }
            }
        }
        return rv;
    }

    @Override
    public void selectItem(int position) {
        // position must fall within the survey or file range, since getItem returns null outside
        // both.
        Survey survey = getItem(position);
        survey.selected = true;
    }

    /**
     * Bind an item to a view
     *
     * @param item     The root view
     * @param position The position
     */
    private void bindAntennaItem(FrameLayout item, final AnritsuFile uFile, final int position, final ViewGroup group) {

        // Parsable files show the upper-cased text from getSuffixAfterDot over the instrument
        // icon; other files get a grey file icon with no text.
        boolean parsable = uFile.isParsable();
        String name = uFile.getName();

        final TextView iconView = item.findViewById(R.id.antenna_list_item_icon);

        int drawableId;
        if (parsable) {
            iconView.setText(AppUtils.getSuffixAfterDot(name).toUpperCase());
            drawableId = R.drawable.ic_anritsu_a;
        } else {
            iconView.setText(null);
            drawableId = R.drawable.ic_file_grey_24dp;
        }

        final Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, drawableId);
        iconView.setBackground(drawable);

        final TextView labelView = item.findViewById(R.id.antenna_list_item_title);
        labelView.setText(name);

        File file = new File(uFile.getPath());
        // The timestamp is the file's last-modified time in a fixed US-locale pattern.
        // File.lastModified returns 0 for a missing file, which formats as the epoch.
        Date dateTime = new Date(file.lastModified());
        final TextView timestampView = item.findViewById(R.id.antenna_list_item_timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        String timestamp = sdf.format(dateTime);
        timestampView.setText(timestamp);


        ImageView detailsButton = item.findViewById(R.id.antenna_list_item_details);
        CheckBox deleteCheck = item.findViewById(R.id.antenna_list_item_delete_check);
        // Checkboxes show in either mode. The details button shows only when both modes are off
        // and the file is parsable.
        deleteCheck.setVisibility((deleteMode || selectMode) ? View.VISIBLE : View.GONE);


        if (deleteCheck.getVisibility() == View.VISIBLE) {
            // The new listener is attached before setChecked, so restoring the stored flag below
            // also fires it: it writes the same flag back and notifies the selection listener.
            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    uFile.setSelected(isChecked);

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                }
            });
            deleteCheck.setClickable(true);
            detailsButton.setVisibility(View.GONE);
            if (deleteMode) {
                deleteCheck.setChecked(uFile.selected);
            } else if (selectMode) {
                // In select mode only parsable files can be picked. Other files get an unclickable
                // box, and unchecking it through the new listener also clears the file's flag.
                if (parsable) {
                    deleteCheck.setChecked(uFile.selected);
                } else {
                    deleteCheck.setClickable(false);
                    deleteCheck.setChecked(false);
                }
            }
        } else {
            // A listener from an earlier bind is dropped first so unchecking does not fire it.
            deleteCheck.setOnCheckedChangeListener(null);
            deleteCheck.setChecked(false);
            if (parsable) {
                detailsButton.setVisibility(View.VISIBLE);
            } else {
                detailsButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Survey rows read fixed field slots from the record: fields 2 and 3 fill the title format,
     * and field 18 followed by field 19 forms the timestamp. A placeholder string is shown instead
     * when field 18 is empty.
     */
    private void bindSurveyItem(FrameLayout item, final SiteRecord site, final int position, final ViewGroup group) {
        final TextView iconView = item.findViewById(R.id.antenna_list_item_icon);
        final Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_survey);
        iconView.setBackground(drawable);
        iconView.setText("");

        final TextView labelView = item.findViewById(R.id.antenna_list_item_title);
        labelView.setText(String.format(context.getResources().getString(R.string.antenna_sec_pos),
                site.fields.get(2).value, site.fields.get(3).value));

        final TextView timestampView = item.findViewById(R.id.antenna_list_item_timestamp);
        if (site.fields.get(18).value.isEmpty()) {
            timestampView.setText(R.string.no_measurement_data);
        } else {
            timestampView.setText(site.fields.get(18).value + " "
                    + site.fields.get(19).value);
        }

        ImageView detailsButton = item.findViewById(R.id.antenna_list_item_details);
        CheckBox deleteCheck = item.findViewById(R.id.antenna_list_item_delete_check);
        deleteCheck.setVisibility((deleteMode || selectMode) ? View.VISIBLE : View.GONE);

        if (deleteCheck.getVisibility() == View.VISIBLE) {
            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    site.setSelected(isChecked);

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                }
            });
            // As on file rows, restoring the flag fires the listener that was just attached, which
            // notifies the selection listener.
            deleteCheck.setChecked(site.selected);

            // disable details button
            detailsButton.setVisibility(View.GONE);
        } else {
            // Dropping the listener before unchecking keeps a recycled row from clearing the flag
            // of the survey it showed before.
            deleteCheck.setOnCheckedChangeListener(null);
            deleteCheck.setChecked(false);
            detailsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for indexes outside both ranges. The cast requires whatever the store returns
     * for either range to be a Survey at runtime.
     */
    @Override
    public Survey getItem(int index) {
        Object ret = null;
        int surveyCount = antennaStore.countSurveys(folder);
        int fileCount = antennaStore.countAnritsuFiles(folder);
        if (surveyCount > 0 && index < surveyCount) {
            ret = antennaStore.getSurvey(folder, index);
        } else if (index < (surveyCount + fileCount)) {
            ret = antennaStore.getAnritsuFile(folder, index - surveyCount);
        }
        return (Survey) ret;
    }

    /**
     * A scroll counts as handled only when the horizontal distance exceeds twice the vertical. For
     * example, dx 30 with dy 10 is handled, but dx 15 with dy 10 is not.
     */
    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) > Math.abs(distanceY) * 2;
        }
    }
}
