/*
 * Receives a result as either a chosen File or a file name given as a string.
 */
package app.report;

import java.io.File;

public interface PathCallback {
    void onFileChosen(File chosenFile);
    void onTextChosen(String fileName);
}
