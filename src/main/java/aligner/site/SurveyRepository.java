/*
 * Operations for counting, adding, reading, removing and exporting antenna sites, addressed by
 * position or object.
 */
package aligner.site;

import android.content.Context;

public interface SurveyRepository {

    public int getSiteCount();

    public void addSite(AntennaSite site, Context context);

    public AntennaSite getSite(int location);

    public void removeMarkedSites(Context context);

    public String exportSite(int location, Context context);


}
