/*
 * Declares per-site access to surveys, entries and instrument files by index and count. It also
 * saves a survey, archives selected items, loads a site's files and resolves a name to a path.
 */
package aligner.site;

import android.content.Context;

public interface SiteStore {
    int countSurveys(String siteName);
    int countEntries(String siteName);
    void archiveSelected(String siteName, Context context);
    AnritsuFile getAnritsuFile(String siteName, int index);
    SiteRecord getSurvey(String siteName, int index);
    Survey getEntry(String siteName, int index);
    int countAnritsuFiles(String siteName);
    void saveSurvey(SiteRecord survey, Context context);
    void loadAnritsuFiles(Context context, String siteName);
    String resolvePath(Context context, String name);
}
