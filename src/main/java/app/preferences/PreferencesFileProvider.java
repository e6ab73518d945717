/*
 * Wraps another no-argument Kotlin function that supplies a File, and returns that file only when
 * its extension equals the PREFERENCES type's extension.
 */
package app.preferences;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

// Returns the wrapped provider's file, after checking that it carries the preferences file extension.
final class PreferencesFileProvider extends Lambda implements Function0 {
    final Function0 fileProvider;

    PreferencesFileProvider(Function0 provider) {
        super(0);
        this.fileProvider = provider;
    }

    @Override
    public final File invoke() {
        File file = (File)this.fileProvider.invoke();
        String extension = FilesKt.getExtension(file);
        PreferencesFileType type = PreferencesFileType.PREFERENCES;
        // A mismatch throws IllegalStateException naming the file and the required extension. The
        // wrapped provider is invoked afresh on each call.
        if (!Intrinsics.areEqual(extension, type.getExtension())) {
            String message = "File extension for file: " + file + " does not match required extension for Preferences file: " + type.getExtension();
            throw new IllegalStateException(message);
        } else {
            return file;
        }
    }
}
