/*
 * Shows a full-screen dialog that browses directories from a root downward and hands the tapped
 * file to a listener. The constructor puts a ListView in the dialog and fills it through refresh,
 * which records the shown directory in currentDir. Item taps resolve names against currentDir: a
 * directory is entered through refresh, while a file goes to the listener and the dialog closes.
 * The back key climbs currentDir one level at a time until it reaches the root, where it closes
 * the dialog. Set the listener before show(), since a file tap with no listener only dismisses.
 */
package app.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Simple file chooser dialog
 */
public class FileChooser {

    private ListView listView;
    private final Activity activity;
    private final Dialog dialog;
    private File currentDir;
    private File rootDir;
    /**
     * Any non-null value restricts the file list to images; the filter's text itself is never
     * compared with names.
     */
    private String fileFilter = null;

    private OnFileSelectedListener listener;

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    public FileChooser(Activity _activity, String _filter, File _root) {

        activity = _activity;
        dialog = new Dialog( activity);
        listView = new ListView( activity);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int which, long id) {
                // Names are relative to currentDir, so they must be resolved before any refresh
                // changes it; ".." maps to the parent.
                String fileChosen = (String) listView.getItemAtPosition(which);
                Log.d("FileChooser", String.format("onClick:[%s]", fileChosen ));
                File chosenFile = resolveFile(fileChosen);
                if( chosenFile.isDirectory() ){
                    refresh( chosenFile);
                }
                else {
                    if (listener != null) {
                        listener.onFileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back arrives as both a down and an up event, and acting only on ACTION_UP moves
                // one level per press.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ){

                    Log.d("FileChooser", String.format("root:[%s], current:[%s]", rootDir, currentDir ));

                    if( currentDir.equals( rootDir )){
                        dialog.dismiss();
                    }
                    else{
                        currentDir = currentDir.getParentFile();
                        refresh( currentDir );
                    }
                }
                // Returning true consumes every key, not only back, so the dialog never handles
                // keys itself.
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(listView);
        Window window = dialog.getWindow();
        if( window != null ){
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if( _root == null ) {
            // With no root given, the external storage directory becomes both the starting point
            // and the level where back closes the dialog and ".." stops appearing.
            rootDir = Environment.getExternalStorageDirectory();
        }
        else{
            rootDir = _root;
        }

        if( _filter != null ){
            fileFilter = _filter;
        }

        refresh( rootDir );
    }

    private File resolveFile(String fileChosen){
        if( fileChosen.equals( ".." )){
            return currentDir.getParentFile();
        }
        else{
            return new File( currentDir, fileChosen );
        }
    }

    private void refresh(File dir ){

        currentDir = dir;

        Log.d("FileChooser", String.format("refresh:[%s](%s)", dir, (fileFilter == null ? "null" : fileFilter)));

        // A missing directory leaves the previous list on screen, while currentDir already points
        // at the new one.
        if( dir.exists() ) {
            final File[] dirs = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file_) {
                    return (file_.isDirectory() && file_.canRead());
                }
            });
            final File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file_) {
                    if (file_.isDirectory()) {
                        return false;
                    }
                    if( !file_.canRead() ){
                        return false;
                    }
                    if( fileFilter == null ){
                        return true;
                    }

                    // The test uses the lower-cased name, so "PHOTO.JPG" is checked as
                    // "photo.jpg".
                    if( AppUtils.isImageFile( file_.getName().toLowerCase() )){
                        return true;
                    }

                    return false;
                }
            });

            // listFiles returns null on an I/O error or when dir is not a directory; both cases
            // count as zero entries.
            int dirCount = (dirs != null && dirs.length > 0) ? dirs.length : 0;
            int fileCount = (files != null && files.length > 0) ? files.length : 0;
            String[] names;
            int i = 0;

            // Layout example: below the root with 2 readable subdirectories and 3 accepted files,
            // names gets 6 slots, with ".." first, then the sorted directories, then the sorted
            // files.
            if( dir.getParentFile() != null && !dir.equals( rootDir )) {
                names = new String[dirCount + fileCount + 1];
                names[i++] = "..";
            }
            else{
                names = new String[dirCount + fileCount];
            }

            if( dirs != null && dirs.length > 0 ) {
                // Arrays.sort on File orders by path, which within one directory means by name.
                Arrays.sort(dirs);
                for (File file: dirs ) {
                    names[i++] = file.getName();
                }
            }
            if( files != null && files.length > 0 ) {
                Arrays.sort(files);
                for (File file: files ) {
                    names[i++] = file.getName();
                }
            }

            dialog.setTitle(currentDir.getPath());

            ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    // Keeps each name on one line, so long names do not change the row height.
                    textView.setSingleLine(true);
                    return view;
                }

            };
            listView.setAdapter( adapter );
        }
    }

    public FileChooser setOnFileSelectedListener(OnFileSelectedListener _listener) {
        listener = _listener;
        return this;
    }

    public void show() {
        dialog.show();
    }
}
