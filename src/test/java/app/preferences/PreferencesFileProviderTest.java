/*
 * Checks that PreferencesFileProvider hands back the exact File its supplier gives for a
 * .preferences_pb path, and throws IllegalStateException naming the file for a .xml path.
 */
package app.preferences;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;

public class PreferencesFileProviderTest {

    @Test
    public void handsOnPreferencesFileOnly() {
        File prefs = new File("/data/settings.preferences_pb");
        // assertSame requires the supplier's own File instance to be returned, not an equal copy.
        assertSame(prefs, new PreferencesFileProvider(() -> prefs).invoke());
        try {
            new PreferencesFileProvider(() -> new File("/data/settings.xml")).invoke();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("settings.xml"));
        }
    }
}
