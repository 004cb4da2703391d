/*
 * Feeds InputTraceState raw Linux input triples (type, code, value) and checks its counters and
 * summary text: which presses count as held, the peak count, and the direction-plus-attack flag.
 * EV_KEY, EV_ABS and EV_MSC carry the Linux input event type numbers.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputTraceStateTest {
    private static final int EV_KEY = 1;
    private static final int EV_ABS = 3;
    private static final int EV_MSC = 4;

    @Test
    public void hatAndArrowOfOneDirectionCountOnceAndPeakStays() {
        InputTraceState state = new InputTraceState();
        state.event(EV_KEY, 105, 1);          // KEY_LEFT
        state.event(EV_ABS, 16, -1);          // hat pushed left
        // The arrow key and the hat pushed the same way count as one held direction, and a
        // direction alone does not set the flag.
        assertFalse(state.directionAndAttack);
        state.event(EV_KEY, 304, 1);          // BTN_A
        // A peak of 2 is the left direction plus A, which confirms the hat was not counted a
        // second time.
        assertEquals(2, state.maxSimultaneous);
        assertTrue(state.directionAndAttack);

        state.event(EV_KEY, 105, 0);
        state.event(EV_ABS, 16, 0);
        state.event(EV_KEY, 304, 0);
        // After every release the held count is 0 and the list shows a dash, while the peak and
        // the flag stay.
        assertEquals("Сейчас одновременно: 0\n—\nМакс. одновременно: 2\nНаправление + удар: БЫЛО",
                state.summary());
    }

    @Test
    public void releaseDropsOnlyThePressWithTheSameScancodeAndRepeatsAddNone() {
        InputTraceState state = new InputTraceState();
        // An EV_MSC code 4 (MSC_SCAN) value tags the next key press and shows in brackets in hex.
        state.event(EV_MSC, 4, 0x90001);
        state.event(EV_KEY, 304, 1);
        state.event(EV_KEY, 304, 1);          // same button, no scancode
        state.event(EV_KEY, 304, 0);
        // The second press without a scancode is held separately. The release, which also has no
        // scancode, removes that untagged press and keeps the tagged one.
        assertEquals("Сейчас одновременно: 1\nA [90001]\nМакс. одновременно: 2", state.summary());

        state.event(EV_MSC, 4, 0x90002);
        state.event(EV_KEY, 305, 1);
        state.event(EV_KEY, 305, 2);          // auto-repeat, no scancode
        state.event(EV_MSC, 4, 0x90002);
        state.event(EV_KEY, 305, 0);
        // Value 2 (repeat) adds nothing, and press and release with the same scancode 90002 cancel
        // out, so the summary is unchanged.
        assertEquals("Сейчас одновременно: 1\nA [90001]\nМакс. одновременно: 2", state.summary());
    }
}
