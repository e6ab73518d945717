/*
 * Keeps antenna sites and their survey records in memory and mirrors them as CSV files under the
 * app's external files folder, one antennaSitesDB/<site>/antennaSurveysDB.csv per site. The
 * constructor fills the state from disk: every site folder, its survey rows and its anritsu files,
 * then today's archive file. Each mutating method first changes the in-memory lists and maps, then
 * rewrites every site's CSV through saveAllSites. Entries of a site are addressed by one index
 * space in which survey records come first and the name-sorted anritsu files follow. getInstance
 * hands out a single shared instance.
 */
package aligner.site;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.R;

import app.report.AppUtils;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * File-backed survey storage - persists to this app's external files folder
 */
public class FileSurveyRepository implements SurveyRepository, SiteStore {

    /**
     * Created by the first getInstance call; the Context of any later call is ignored.
     */
    private static FileSurveyRepository instance;

    /**
     * Kept in step with the keys of surveysBySite by addSurvey, addSite, replaceSite and
     * removeMarkedSites; getSite and exportSite index into this list, so its order is the order
     * sites are shown by position.
     */
    private List<AntennaSite> sites = new ArrayList<>();
    /**
     * Keyed by the site name taken from field 1 of each record; lookups here are case-sensitive,
     * whereas findSite matches names ignoring case.
     */
    private Map<String, List<SiteRecord>> surveysBySite = new HashMap<>();
    /**
     * Filled only by loadAnritsuFiles, which rescans each site's anritsu folder; a site with no
     * such files has no entry, so get() here can return null.
     */
    private Map<String, List<AnritsuFile>> anritsuFilesBySite = new HashMap<>();
    /**
     * Holds today's archived records: loaded at startup from today's dated file, and rewritten
     * whole into that file on every archive.
     */
    private List<SiteRecord> archivedSurveys = new ArrayList<>();

    /**
     * Returned by getSurvey when it is asked for index -1.
     */
    private SiteRecord selectedSurvey;


    /**
     * Reads from disk straight away, so the Context must already give access to the external files
     * folder.
     */
    protected FileSurveyRepository(Context context) {
        initialize(context);
    }

    private void initialize(Context context) {
        // load any csv files
        loadSites(context);
        // Runs after the site folders are loaded; a missing archive file for today is not an
        // error.
        loadArchivedSurveys(context);
    }


    /*
        Return data imported from CSV file
     */
    public static List<SiteRecord> readSurveys(Context context, Reader reader, String language) {
        // Rows are added one at a time, so if the reader throws part-way, the rows read before the
        // failure are still returned.
        List<SiteRecord> surveys = new ArrayList<>();
        try {
            CSVReader r;
            // Italian input is read with ';' as the delimiter; every caller in this class passes
            // "", so stored files are always read with commas.
            if ((language != null) && (language.equalsIgnoreCase("it")))
                r = new CSVReader(reader, ';');
            else
                r = new CSVReader(reader);

            String[] input;
            while ((input = r.readNext()) != null) {
                // An empty first cell is kept as a data row; only a leading '#' or a blank line
                // marks a line to skip.
                String firstEntry = input[0];
                // Blank first cells give an empty firstLetter, so the '#' test below only fires on
                // a non-empty cell.
                String firstLetter = (!firstEntry.isEmpty()) ? firstEntry.substring(0, 1) : "";
                // skip any lines that start with a # and blank lines
                if (!firstEntry.isEmpty() && firstLetter.equalsIgnoreCase("#") || input.length == 1 && firstEntry.isEmpty()) {
                    continue;
                }

                // hacky fix for old comma separated; shorter rows are kept as they are
                if (input.length > 24 && input[24].contains(",")){

                     // Rebuilds the row into 39 cells: cells 0-23 are copied as they are, cell 24
                     // is split into cells 24-26, and cells 25-36 move to 27-38. The copy needs at
                     // least 37 input cells; a shorter row throws, and the catch below ends the
                     // whole read.
                     String[] inputNew = new String[39];
                     System.arraycopy(input, 25, inputNew, 27, 12);
                     // Splits on commas with any whitespace around them, so "a , b,c" gives ["a",
                     // "b", "c"].
                     String[] coord = (input[24]).split("\\s*,\\s*");
                    // Only an exact three-part split is used, and a double quote is appended to
                    // parts 0 and 2; otherwise cells 24-26 are left null.
                    if (coord.length == 3) {
                        inputNew[26] = coord[2] + "\"";
                        inputNew[25] = coord[1];
                        inputNew[24] = coord[0] + "\"";
                    }
                     System.arraycopy(input, 0, inputNew, 0, 24);
                    input = inputNew;
                }
                SiteRecord s = new SiteRecord(input);
                surveys.add(s);
            }
            r.close();
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so callers get a possibly short list rather
            // than an exception.
            FirebaseCrashlytics.getInstance().log("loadAntennasFromFile() " + ex.toString());
        }
        return surveys;
    }


    /*
    Read pending cleardown file
     */
    private void loadArchivedSurveys(Context context) {
        // get last cleardown file if it is there
        String deletedSitesPath = "archivedSurveysDB/" + AppUtils.formatDateYmd(new Date()) + "/deletedSurveysDB.csv";
        // The path holds today's date, so only the archive written today is reloaded; files of
        // earlier days stay on disk but are not read.
        try {
            FileReader fr = new FileReader(new File(context.getExternalFilesDir(null), deletedSitesPath));
            List<SiteRecord> records = readSurveys(context, fr, "");
            archivedSurveys.addAll(records);
            fr.close();
        } catch (Exception e) {
            // no deletedSurveysDB.csv file exists, which is ok
        }
    }


    private void deleteSiteFiles(List<AntennaSite> sites, Context context){
        for (AntennaSite site : sites) {
            // An empty name would resolve to the antennaSitesDB folder itself, so it is skipped to
            // keep other sites' folders.
            if (!site.name.isEmpty()) {
                String dirPath = "antennaSitesDB/" + site.name;
                File dir =  new File(context.getExternalFilesDir(null), dirPath);
                deleteRecursive(dir);
            }
        }
    }

    /**
     * Rewrites the CSV of every site in the list, not only the one that changed.
     */
    private void saveAllSites(Context context) {
        for (AntennaSite site : sites) {
            persistSite(site, context);
        }
    }

    private void persistSite(AntennaSite site, Context context) {
        File dumpFile;
        String parsedSiteName = site.name;

        // write out to site csv file
        String dirPath = "antennaSitesDB/" + parsedSiteName ;
        dumpFile = new File(context.getExternalFilesDir(null), dirPath+"/antennaSurveysDB.csv");
        // create site dir first as required
        AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath));
        // A site with no survey list gets a header-only file, because writeSurveys treats null
        // like an empty list.
        writeSurveys(surveysBySite.get(site.name), dumpFile, context);
    }



    /**
     * Writes the standard header, then one comma-separated row per record. With no records only
     * the header is written, and fw is closed directly since no CSVWriter exists to close it.
     * Errors are logged only, which may leave a partial file.
     */
    private void writeSurveys(List<SiteRecord> surveys, File dumpFile, Context context) {
        try {
            FileWriter fw = new FileWriter(dumpFile);
            String header =  context.getResources().getString(R.string.csv_header_standard) + "\n";

            fw.write(header);

            if (surveys != null && surveys.size()>0) {
                CSVWriter writer = new CSVWriter(fw);
                for (SiteRecord thisSite : surveys) {
                    writer.writeNext(thisSite.getAllValues());
                }
                writer.close();
            }
            else {
                fw.close();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("serializeAntennas() " + e.getMessage());
        }
    }

    private void exportSurveys(List<SiteRecord> surveys, File dumpFile, Context context) {
        try {
            // A format setting that is not a number throws here, before the file is opened, so
            // nothing is written and only a log line remains.
            int format = Integer.parseInt(AppUtils.getExportFormat(context));

            FileWriter fw = new FileWriter(dumpFile);
            String header;
            // Format 1 and any unknown value use the standard header; 2 and 3 select alternative
            // headers.
            switch (format) {
                case 1:
                    header =  context.getResources().getString(R.string.csv_header_standard) + "\n";
                    break;
                case 2:
                    header =  context.getResources().getString(R.string.csv_header_alt1) + "\n";
                    break;
                case 3:
                    header =  context.getResources().getString(R.string.csv_header_alt2) + "\n";
                    break;
                default:
                    header =  context.getResources().getString(R.string.csv_header_standard) + "\n";
                    break;
            }

            fw.write(header);

            if (surveys != null && surveys.size()>0) {
                CSVWriter writer;

                // take account of preferred language by using different delimiter when writing out
                String language = AppUtils.getAppLanguage(context);
                // The delimiter follows the app language only in exports; files written by
                // writeSurveys always use commas, matching how loadSites reads them back.
                if ((language != null) && (language.equalsIgnoreCase("it"))) {
                    writer = new CSVWriter(fw, ';');
                }
                else {
                    writer = new CSVWriter(fw);
                }

                for (SiteRecord thisSite : surveys) {
                    // The row content follows the same format value as the header, so header and
                    // columns stay paired.
                    switch (format) {
                        case 1:
                            writer.writeNext(thisSite.getAllValues());
                            break;
                        case 2:
                            writer.writeNext(thisSite.getDisplayValues(context));
                            break;
                        case 3:
                            writer.writeNext(thisSite.getExportValues(context));
                            break;
                        default:
                            writer.writeNext(thisSite.getAllValues());
                            break;
                    }
                }
                writer.close();
            }
            else {
                fw.close();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("serializeAntennas() " + e.getMessage());
        }
    }


    /**
     * surveyCount becomes surveys plus anritsu files; an unknown name changes nothing.
     */
    private void updateSiteCount(String siteName) {
        AntennaSite site = findSite(siteName);
        if (site != null) {
            site.surveyCount = countEntries(siteName);
        }
    }

    /**
     * Field 1 of the record is the site name; the first record seen for a new name creates both
     * its empty list and its AntennaSite. For example, saving a record whose field 1 is "Tower9"
     * when no such key exists adds the site "Tower9" with one survey.
     */
    private void addSurvey(SiteRecord survey) {

        if (!surveysBySite.containsKey(survey.fields.get(1).value)) {
            surveysBySite.put(survey.fields.get(1).value, new ArrayList<SiteRecord>());
            sites.add(new AntennaSite(survey.fields.get(1).value));
        }

        // add to survey map
        surveysBySite.get(survey.fields.get(1).value).add(survey);

        updateSiteCount(survey.fields.get(1).value);
    }

    private void archiveSurveys(Context context) {
        // Uses today's date, so archives from different days go to different folders.
        String dirPath = "archivedSurveysDB/" + AppUtils.formatDateYmd(new Date());
        File deletedSitesFile;

        // write out to deletedSurveys csv file
        AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath));
        deletedSitesFile = new File(context.getExternalFilesDir(null), dirPath+"/deletedSurveysDB.csv");
        // Writes the whole archivedSurveys list, replacing the file's previous contents.
        writeSurveys(archivedSurveys, deletedSitesFile, context);
    }

    private void deleteRecursive(File dir) {
        // Children are deleted before their folder, because File.delete removes only an empty
        // directory.
        if (dir.isDirectory()) {
            for (File c : dir.listFiles()) {
                deleteRecursive(c);
            }
        }
        dir.delete();
    }


    /**
     * Returns the names of the direct subfolders only; a missing parent folder gives an empty
     * list.
     */
    private List listSubdirectories(String parentDir, Context context) {
        List subdirList = new ArrayList();
        File directory = new File(context.getExternalFilesDir(null), parentDir);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files){
                if (f.isDirectory())
                    subdirList.add(f.getName());
            }
        }
        return subdirList;
    }


    private AntennaSite findSite(String siteName) {
        for (AntennaSite site : sites) {
            // Matches ignoring case and returns the first match in list order.
            if (site.name.equalsIgnoreCase(siteName)) {
                return site;
            }
        }
        return null;
    }



    /**********************
     * Interface methods
     **********************/

    public static FileSurveyRepository getInstance(Context c) {
        // The first call builds the instance and loads all data from disk; later calls return the
        // same object.
        if (instance == null) {
            instance = new FileSurveyRepository(c);
        }
        return instance;
    }

    public boolean hasSite(String siteName) {
        // Case-sensitive, unlike findSite.
        return surveysBySite.containsKey(siteName);
    }


    public void loadSites(Context context) {
        // each subdirectory of antennaSitesDB holds one site
        List dirNames = listSubdirectories("antennaSitesDB", context);
        for (Object directory:dirNames) {
            surveysBySite.put(directory.toString(), new ArrayList<SiteRecord>());
            sites.add(new AntennaSite(directory.toString()));
            // parse out file in this folder
            String inputPath = context.getExternalFilesDir(null) + File.separator + "antennaSitesDB" + File.separator + directory.toString();
            try {
                BufferedReader br;
                // A missing CSV throws here, which also skips loading that site's anritsu files;
                // the site itself stays listed.
                br = new BufferedReader(new FileReader(new File(inputPath, "antennaSurveysDB.csv")));
                // read data from buffer
                List<SiteRecord> records = readSurveys(context, br, "");
                br.close();
                // add all survey from file to the list
                for (SiteRecord rec : records) {
                    addSurvey(rec);
                }
                // load the site's anritsu files
                loadAnritsuFiles(context, directory.toString());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Problem Reading " + e.toString());
            }
        }
    }

    /**
     * The site is matched by exact name, dropped, then rebuilt from newSiteData, so it moves to
     * the end of the sites list and loses its export path. With an empty list the site disappears
     * from memory, and its CSV on disk is left as it was, since saveAllSites only writes listed
     * sites.
     */
    public void replaceSite(String siteName, List<SiteRecord> newSiteData, Context context) {

        // check to find current site by name
        AntennaSite foundSite = null;
        for (AntennaSite site : sites) {
            if (site.name.equals(siteName)) {
                foundSite = site;
                break;
            }
        }

        // remove old site record
        if (foundSite != null)
            sites.remove(foundSite);
        if (surveysBySite.containsKey(siteName))
            surveysBySite.remove(siteName);

        for (SiteRecord s : newSiteData) {

            // ensure site name is correct
            if (!s.getName().equalsIgnoreCase(siteName)) {
                s.setName(siteName);
            }
            addSurvey(s);
        }

        // persist changes to disk for all sites
        saveAllSites(context);
    }

    /**
     * Writes only this site's CSV; the site is found ignoring case, and its own stored name is
     * then used for the folder and the map lookup.
     */
    public void saveSiteByName(String siteName, Context context) {

        // check to find current site by name
        AntennaSite foundSite = findSite(siteName);

        if (foundSite != null) {
            File dumpFile;

            String dirPath = "antennaSitesDB/" + foundSite.name;

            dumpFile = new File(context.getExternalFilesDir(null), dirPath+"/antennaSurveysDB.csv");
            // create site dir first as required
            AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath));

            writeSurveys(surveysBySite.get(foundSite.name), dumpFile, context);
        }
    }

    /**
     * location is an index into the list of the site named in field 1 of updatedSurvey; an unknown
     * site name or an index outside the list throws.
     */
    public void updateSurvey(int location, SiteRecord updatedSurvey, Context context) { //Update site data
        // check to find current site in site list
        List<SiteRecord> allSurveys = surveysBySite.get(updatedSurvey.fields.get(1).value);
        allSurveys.set(location, updatedSurvey);

        // persist changes to disk for all
        saveAllSites(context);
    }

    public void setSelectedSurvey(SiteRecord surveyRecord) {
        selectedSurvey = surveyRecord;
    }

    @Override
    public Survey getEntry(String siteName, int fileIndex) {
        // Indexes 0 to n-1 are survey records and n onward are anritsu files. For example, with 3
        // surveys and 2 files, index 4 returns anritsu file 1; -1 returns null.
        if (fileIndex == -1)
            return null;
        int i = surveysBySite.get(siteName).size();
        if (fileIndex < i)
            return surveysBySite.get(siteName).get(fileIndex);
        else
            return anritsuFilesBySite.get(siteName).get(fileIndex - i);
    }

    @Override
    public AnritsuFile getAnritsuFile(String siteName, int index) {
        if (index == -1)
            return null;
        // Returns null past the end, but a site with no anritsu entry throws, because get() on the
        // map gives null here.
        if (index < anritsuFilesBySite.get(siteName).size())
            return anritsuFilesBySite.get(siteName).get(index);
        return null;
    }

    @Override
    public int getSiteCount() {
        return sites.size();
    }


    @Override
    public int countAnritsuFiles(String siteName){
        int count=0;
        try {
            if (siteName != null) {
                if (!siteName.isEmpty()) {
                    if (anritsuFilesBySite.containsKey(siteName)) {
                        count = anritsuFilesBySite.get(siteName).size();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("anritsuCount() " + e.getMessage());
        }
        return count;
    }

    /**
     * put replaces any existing survey list under the same name with an empty one.
     */
    @Override
    public void addSite(AntennaSite site, Context context) {
        surveysBySite.put(site.name, new ArrayList<SiteRecord>());
        sites.add(site);

        saveAllSites(context);
    }

    @Override
    public AntennaSite getSite(int location) {
        // Throws for a position outside 0 to getSiteCount() - 1.
        return sites.get(location);
    }

    @Override
    public void archiveSelected(String siteName, Context context) {
        List<SiteRecord> toArchive = new ArrayList<>();

        // Selected records are collected first and removed afterwards, because removing from a
        // list while a for-each loop walks it throws ConcurrentModificationException.
        for (SiteRecord thisSite : surveysBySite.get(siteName)) {
            if (thisSite.selected) {
                toArchive.add(thisSite);
            }
        }
        // remove all selected surveys from site
        surveysBySite.get(siteName).removeAll(toArchive);

        // A site with no anritsu entry makes get() return null and the loop throw; this catch logs
        // that, so archiving of the surveys still goes ahead.
        try {
            List<AnritsuFile> anritsuToRemove = new ArrayList<>();
            for (AnritsuFile thisFile : anritsuFilesBySite.get(siteName)) {
                if (thisFile.selected) {
                    anritsuToRemove.add(thisFile);
                    // remove the physical file too
                    try {
                        File file = new File (thisFile.getPath());
                        // The file on disk is deleted even though the survey rows are only moved
                        // to the archive.
                        file.delete();
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            anritsuFilesBySite.get(siteName).removeAll(anritsuToRemove);
        } catch (Exception e) {
            Log.e("PersistentStorage", String.format("Error deleting anritsu files:'%s'", e.getMessage()));
        }

        updateSiteCount(siteName);


        // add these surveys to a list of all pending cleardowns for the day
        archivedSurveys.addAll(toArchive);
        archiveSurveys(context);

        // persist changes to disk for all sites
        saveAllSites(context);

    }

    @Override
    public void saveSurvey(SiteRecord surveyRecord, Context context) {

        addSurvey(surveyRecord);

        // persist changes to disk for all sites
        saveAllSites(context);
    }

    @Override
    public void loadAnritsuFiles(Context context, String siteName) {

        // The old list is dropped first so files deleted from disk vanish; when the folder is
        // empty or missing no new entry is made, and surveyCount is only recounted when files are
        // found.
        if (anritsuFilesBySite.containsKey(siteName)) {
            anritsuFilesBySite.remove(siteName);
        }
        String inputPath = context.getExternalFilesDir(null) + File.separator + "antennaSitesDB" + File.separator+ siteName;
        try {
            File folder = new File(inputPath, "anritsu");
            if (folder.exists()) {
                final File[] files = folder.listFiles();
                List<AnritsuFile> sorted = new ArrayList<AnritsuFile>();
                for (File f : files) {
                    sorted.add(new AnritsuFile(f.getName(), f.getPath()));
                }
                if (sorted.size() > 0) {
                    // Sorted by file name so positions used by getEntry and getAnritsuFile stay
                    // stable across loads.
                    Collections.sort(sorted, new Comparator<AnritsuFile>() {
                        @Override
                        public int compare(AnritsuFile o1, AnritsuFile o2) {
                            // String.compareTo is case-sensitive, so "B.dat" sorts before "a.dat".
                            return o1.getName().compareTo(o2.getName());
                        }
                    });

                    anritsuFilesBySite.put(siteName, sorted);
                    updateSiteCount(siteName);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Problem Reading " + ex.toString());
        }
    }

    @Override
    public String resolvePath(Context context, String siteName) {
        // Returns the absolute path of the site's test subfolder if it exists, else null.
        String inputPath = context.getExternalFilesDir(null) + File.separator + "antennaSitesDB" + File.separator+ siteName + File.separator+"test";
        File testDir = new File(inputPath);
        if (testDir.exists())
            return inputPath;
        else
            return null;
    }

    @Override
    public SiteRecord getSurvey(String siteName, int index ) {

        // Index -1 returns the selected survey whatever siteName is given.
        if (index == -1)
            return selectedSurvey;

        return surveysBySite.get(siteName).get(index);

    }

    @Override
    public int countEntries(String siteName) {
        // Total size of the shared index space used by getEntry.
        return countSurveys(siteName)+countAnritsuFiles(siteName);
    }

    @Override
    public int countSurveys( String siteName ) {
        int count=0;
        try {
            if (siteName != null) {
                if (!siteName.isEmpty()) {
                    if (surveysBySite.containsKey(siteName)) {
                        count = surveysBySite.get(siteName).size();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("antennasCount() " + e.getMessage());
        }
        return count;
    }

    @Override
    public void removeMarkedSites(Context context) {
        List<AntennaSite> sitesToRemove = new ArrayList<>();
        // remove selected
        for (AntennaSite site : sites) {
            if (site.pendingRemoval) {
                sitesToRemove.add(site);
                surveysBySite.remove(site.name); // remove from surveysBySite list
            }
        }
        sites.removeAll(sitesToRemove);

        // persist changes to disk for all sites
        saveAllSites(context);
        //Remove folders
        deleteSiteFiles(sitesToRemove, context);
    }

    @Override
    public String exportSite(int siteId, Context context) {
        File dumpFile;
        AntennaSite thisSite = getSite(siteId);

        String dirPath = "antennaSitesDB/" + thisSite.name + "/exports";

        dumpFile = new File(context.getExternalFilesDir(null), dirPath + "/" + AppUtils.buildCsvFileName(thisSite.name, new Date()));
        // create site dir first as required
        AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath));

        // write to dump file
        exportSurveys(surveysBySite.get(thisSite.name), dumpFile, context);

        thisSite.setExportPath(dumpFile.getAbsolutePath());
        return thisSite.getExportPath();
    }

    /******************************
     * For use when writing to file
     *****************************/

    public File getPhotosDir(Context context) {
        // One shared folder for all sites; it is not created here.
        return new File(context.getExternalFilesDir(null), "surveyPhotos");
    }

    /**
     * Creates the folder, then returns its path relative to the external files folder, not an
     * absolute path.
     */
    public String getAnritsuDir(Context context, String siteName) {

        String dirPath = "antennaSitesDB/" + siteName + "/anritsu";
        AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath));

        return dirPath;
    }

    public String getImagesDir(Context context, String siteName) {

        // Returns an absolute path, or null when the folder could not be ensured.
        String inputPath = context.getExternalFilesDir(null) + "/antennaSitesDB/" + siteName + "/images";
        if (AppUtils.ensureDirectory(new File(inputPath)))
            return inputPath;
        else
            return null;
    }

    public String getReportsDir(Context context, String siteName) {

        // Returns a path relative to the external files folder, or null when the folder could not
        // be ensured.
        String dirPath = "antennaSitesDB/" + siteName + "/reports";
        if (AppUtils.ensureDirectory(new File(context.getExternalFilesDir(null), dirPath)))
            return dirPath;
        else
            return null;
    }

    public SiteRecord getSelectedSurvey() {
        return selectedSurvey;
    }

}
