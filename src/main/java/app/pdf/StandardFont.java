package app.pdf;

/** The built-in fonts under the name the chart report uses. */
public final class StandardFont {

    public static final CoreFont HELVETICA_BOLD = CoreFont.HELVETICA_BOLD;

    private StandardFont() {
    }
}
