/*
 * Checks how GameRemote.forNames picks a remote kind from device names. The first name that holds
 * either word decides, and BOX wins over STICK inside one name. Null, empty or unmatched input
 * gives STICK.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameRemoteTest {

    @Test
    public void firstNameWithAWordDecidesAndBoxWinsWithinOneName() {
        assertEquals(GameRemote.BOX, GameRemote.forNames("Game-Box 2"));
        assertEquals(GameRemote.BOX, GameRemote.forNames(null, "TV", "GL BOX"));
        assertEquals(GameRemote.STICK, GameRemote.forNames("Stick 4K", "box"));
        assertEquals(GameRemote.BOX, GameRemote.forNames("stick-box"));
        assertEquals(GameRemote.STICK, GameRemote.forNames("robolectric", null, ""));
        assertEquals(GameRemote.STICK, GameRemote.forNames((String[]) null));
    }
}
