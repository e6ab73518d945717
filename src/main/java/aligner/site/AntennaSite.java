package aligner.site;

public class AntennaSite {
    /**
     * Used as the folder name under antennaSitesDB, and as the key for the site's surveys.
     */
    public String name;
    // transient, not persisted these are just for checking which sites to remove
    public boolean pendingRemoval = false;
    // number of surveys plus anritsu files of this site
    public int surveyCount;

    private String exportPath;

    public AntennaSite(String name ) {
        this.name = name;
        this.surveyCount = 0;
    }

    public String getExportPath() { return exportPath; }

    public void setExportPath(String exportPath) { this.exportPath = exportPath; }

}
