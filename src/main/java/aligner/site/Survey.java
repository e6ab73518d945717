package aligner.site;

public abstract class Survey {
    /**
     * Set by the list screen; archiveSelected acts only on selected items.
     */
    public boolean selected; // selection state of this item

    public void setSelected(boolean checked) {
        this.selected = checked;
    }

}
