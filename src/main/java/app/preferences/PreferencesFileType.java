package app.preferences;

/** The file type of a preferences store and its file extension. */
enum PreferencesFileType {
    PREFERENCES("preferences_pb");

    private final String extension;

    PreferencesFileType(String extension) {
        this.extension = extension;
    }

    String getExtension() {
        return extension;
    }
}
