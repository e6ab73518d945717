/*
 * Shows a survey repository's sites in a list, one row per site by repository index, each with a
 * survey-count badge and a checkbox. Selection lives in each site's pendingRemoval flag. The bulk
 * methods walk every index to set, clear or count the flag, and the row checkbox writes it and
 * notifies the selection listener. Checkboxes are visible only while delete or select mode is on.
 */
package antenna.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import aligner.site.AntennaSite;
import aligner.site.SurveyRepository;

import java.util.List;

public class SiteListAdapter extends SelectableListAdapter {

    private final Context context;
    private final SurveyRepository siteStore;
    private final SelectionListener selectionListener;

    public SiteListAdapter(Context context, SurveyRepository siteStore, SelectionListener selectionListener) {
        this.context = context;
        this.siteStore = siteStore;
        this.selectionListener = selectionListener;
    }

    @Override
    public void clearSelection() {
        for (int i = 0; i < getCount(); i++) {
            AntennaSite site = getItem(i);
            site.pendingRemoval = false;
        }
    }

    @Override
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            AntennaSite site = getItem(i);
            if (site.pendingRemoval) count++;
        }
        return count;
    }

    @Override
    public List getSelectedPositions() {
        // Returns null, not a list of positions, so callers of this method must check for null.
        return null;
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            AntennaSite site = getItem(i);
            site.pendingRemoval = true;
        }
    }

    @Override
    public int getCount() {
        return siteStore.getSiteCount();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the site's hashCode, looked up by the same index that getItem uses.
        return siteStore.getSite(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout) inflater.inflate(R.layout.view_site_survey_list_item, parent, false);
        } else {
            // A recycled row is reused as is, because bindSiteItem rewrites every field, including
            // the checkbox state.
            view = (LinearLayout) convertView;
        }

        AntennaSite site = getItem(position);
        bindSiteItem(view, site);
        return view;
    }


    @Override
    public void selectItem(int position) {
        AntennaSite site = getItem(position);
        site.pendingRemoval = true;
    }

    @Override
    public AntennaSite getItem(int index) {
        return siteStore.getSite(index);
    }

    /**
     * Bind an item to a view
     *
     * @param item The root view
     * @param site The site
     */
    private void bindSiteItem(LinearLayout item, final AntennaSite site) {

        // title
        final TextView labelView = item.findViewById(R.id.site_list_item_title);
        labelView.setText(site.name);

        // surveyCount
        final TextView countView = item.findViewById(R.id.site_list_item_antenna_count);
        countView.setText(Integer.toString(site.surveyCount));

        // A red badge marks a site with zero surveys; any other count gets a grey badge.
        if (site.surveyCount == 0) {
            countView.setBackgroundResource(R.drawable.circle_red);
        } else {
            countView.setBackgroundResource(R.drawable.circle_grey);
        }

        // delete checkbox
        CheckBox deleteCheck = item.findViewById(R.id.site_list_item_delete_check);
        deleteCheck.setVisibility((deleteMode || selectMode) ? View.VISIBLE : View.GONE);

        // a recycled view still carries the listener of the site it showed before
        deleteCheck.setOnCheckedChangeListener(null);
        // Outside both modes the box is hidden and unchecked, but the site's stored flag keeps its
        // value.
        if (deleteMode || selectMode) {
            deleteCheck.setChecked(site.pendingRemoval);
        } else {
            deleteCheck.setChecked(false);
        }

        // The listener is attached only after the checked state is set, so binding neither writes
        // the flag nor notifies; only later changes to the box do.
        deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                site.pendingRemoval = isChecked;

                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            }
        });
    }
}
