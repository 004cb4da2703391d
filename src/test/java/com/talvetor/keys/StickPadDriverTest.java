/*
 * Checks that the launch script built by StickPadDriver single-quotes the library path and accepts
 * only a 64-character lowercase hex digest.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StickPadDriverTest {
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void launchScriptTakesOnlyLowercaseHexDigest() {
        String script = StickPadDriver.launchScript("/data/app/lib/it's/libglpad.so", SHA);
        // The apostrophe in the path is closed, escaped and reopened as '\'' so the path stays one
        // shell word.
        assertTrue(script.startsWith("exe='/data/app/lib/it'\\''s/libglpad.so'; "));
        assertTrue(script.contains("|" + SHA + ") "));
        assertThrows(IllegalArgumentException.class,
                () -> StickPadDriver.launchScript("/x", SHA.toUpperCase()));
        // Dropping one character and appending ; keeps 64 characters but adds a non-hex one, which
        // is rejected too.
        assertThrows(IllegalArgumentException.class,
                () -> StickPadDriver.launchScript("/x", SHA.substring(1) + ";"));
    }
}
