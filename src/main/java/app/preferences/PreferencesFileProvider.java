package app.preferences;

import files.FileUtils;
import functions.ValueProvider;
import runtime.AbstractFunction;
import runtime.Checks;

import java.io.File;

// Returns the wrapped provider's file, after checking that it carries the preferences file extension.
final class PreferencesFileProvider extends AbstractFunction implements ValueProvider {
    final ValueProvider fileProvider;

    /**
     * Takes no arguments of its own; the file comes entirely from the wrapped provider.
     */
    PreferencesFileProvider(ValueProvider provider) {
        super(0);
        this.fileProvider = provider;
    }

    @Override
    public final File get() {
        File file = (File)this.fileProvider.get();
        String extension = FileUtils.getExtension(file);
        PreferencesFileType type = PreferencesFileType.PREFERENCES;
        // A mismatched extension throws instead of returning the file, so callers never receive a
        // file of the wrong type.
        if (!Checks.areEqual(extension, type.getExtension())) {
            String message = "File extension for file: " + file + " does not match required extension for Preferences file: " + type.getExtension();
            throw new IllegalStateException(message.toString());
        } else {
            return file;
        }
    }
}
