package app.report;

/**
 * This interface is used to check to see if a site name is acceptable.
 */
public interface SiteNameListener {

    /**
     * This method is called to indicate whether a site name is blocked from use.
     * @param name the name to check.
     * @return true if the name is blocked, false if it is available.
     */
    boolean isBlocked(String name);

    /**
     * This method checks to see if a selected site name is acceptable.
     * @param name the name to check.
     * @return true if the name is acceptable.
     */
    boolean accepts(String name);

    /**
     * This method is called with the site name confirmed in the add-site dialog.
     * @param name the name entered.
     */
    void onSiteNameEntered(String name);
}
