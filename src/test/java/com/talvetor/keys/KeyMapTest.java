/*
 * Checks how KeyMap reads the system quick-key config and the home-apps label file, and how
 * assignments saved with KeyMap.set lie over them. Each test deletes the written files afterwards.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void removeConfig() {
        Host.removeSystemFiles();
    }

    @Test
    public void systemConfigSkipsCommentsAndBadLinesAndKeepsFirstPositionOfRepeatedCode() throws Exception {
        Host.writeSystemFile(KeyMap.SYSTEM_CONF, "# quick keys\n"
                + "190 = com.a/.Main   # trailing comment\n"
                + "bad line\n=com.b\nabc=com.c\n191=\n"
                + "183=com.d\n"
                + "190=com.e\n");
        // Lines without a numeric code and a non-empty value are dropped, and text after # is
        // trimmed away. Code 190 appears twice: it keeps its first place in the order but takes
        // the later value com.e.
        assertEquals("{190=com.e, 183=com.d}", KeyMap.fromSystemConf().toString());

        // Defaults first, then the config's order, then saved assignments; each code once.
        KeyMap.set(app, 200, "com.f");
        KeyMap.set(app, 183, "com.g");
        // The defaults 183, 185, 184 and 186 come first, then 190 from the config (183 is already
        // listed), then 200, which exists only as a saved assignment.
        assertEquals(Arrays.asList(183, 185, 184, 186, 190, 200), KeyMap.allCodes(app));
        assertEquals("com.g", KeyMap.get(app, 183));
        // Clearing the override brings the config's value back.
        KeyMap.set(app, 183, "");
        // Saving an empty value removes the override instead of storing an empty assignment.
        assertEquals("com.d", KeyMap.get(app, 183));
        assertNull(KeyMap.get(app, 184));
    }

    @Test
    public void homePackageForLabelRefusesLabelOfTwoPackages() throws Exception {
        Host.writeSystemFile(KeyMap.HOME_APPS_CONF, "com.kino=Кино # home row\n"
                + "com.kino = кино\n"
                + "com.music=Музыка\ncom.radio=музыка\n");
        // Matching ignores case and surrounding spaces. A second line for the same package does
        // not make the label ambiguous.
        assertEquals("com.kino", KeyMap.homePackageForLabel("  КИНО "));
        // Two different packages share this label case-insensitively, so no package is returned.
        assertNull(KeyMap.homePackageForLabel("Музыка"));
        assertNull(KeyMap.homePackageForLabel("Новости"));
    }
}
