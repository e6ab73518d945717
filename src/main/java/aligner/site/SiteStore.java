package aligner.site;

import android.content.Context;

/**
 * Storage for sites and instrument files. Files and sites are looked up by name together with an
 * integer id.
 */
public interface SiteStore {
    int countFiles(String searchPath);
    int countSites(String searchPath);
    void exportCopy(String path, Context context);
    AnritsuFile createFile(String name, int id);
    SiteRecord loadSite(String name, int id);
    Survey loadFile(String name, int id);
    int getFormatId(String name);
    void saveSite(SiteRecord site, Context context);
    void removeFile(Context context, String directoryPath);
    String resolvePath(Context context, String name);
}
