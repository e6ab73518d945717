/*
 * Base for list adapters that let the user pick rows. Subclasses keep a selected state on each
 * item and implement the selection queries, while this class holds the delete and select mode
 * flags that their row bindings read to decide whether checkboxes show.
 */
package antenna.list;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class SelectableListAdapter extends BaseAdapter {

    protected boolean deleteMode;
    protected boolean selectMode;

    public abstract void selectItem(int position);

    public abstract int getSelectedCount();

    public abstract List getSelectedPositions();

    public abstract void selectAll();

    public abstract void clearSelection();

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void resetModes() {
        deleteMode = false;
        selectMode = false;

    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
