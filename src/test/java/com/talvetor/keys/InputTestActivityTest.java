/*
 * Drives the input tester the way a user reaches it: through row 5 of the settings list, then a
 * click on one of its mode buttons. Normal mode gets keys through dispatchKeyEvent. Game mode gets
 * them from a GlpadDriver that the test starts and stops around the tester. Assertions read the
 * text columns on screen and the journal file that the tester writes on a worker thread, which the
 * helpers poll until the expected text appears.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import glpad.GlpadDriver;

@RunWith(RobolectricTestRunner.class)
public class InputTestActivityTest {

    /** The tester as the settings screen's tester row opens it. */
    static InputTestActivity openTester() {
        // Opening the tester through the settings row also checks that row 5 starts
        // InputTestActivity, and the tester is built from that same intent.
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.list(settings).performItemClick(null, 5, 5);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(InputTestActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InputTestActivity.class, intent).setup().get();
    }

    /**
     * Searches depth-first and returns the first TextView whose text starts with the prefix.
     * Buttons are TextViews, so it also finds buttons by label. Returns null when nothing matches,
     * and callers that dereference the result then fail with a NullPointerException.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The body of the column whose title starts with the given text. */
    static TextView column(InputTestActivity tester, String title) {
        // Assumes the title sits directly in a column group whose child 1 is the body text.
        ViewGroup column = (ViewGroup) find(tester.getWindow().getDecorView(), title).getParent();
        return (TextView) column.getChildAt(1);
    }

    /** Waits for the journal file that the tester writes on its worker thread. */
    static String journal(InputTestActivity tester, String expected) throws Exception {
        File file = new File(tester.getFilesDir(), "input-test-last.txt");
        // Polls at most 100 times with 50 ms between tries, about 5 s. The whole file is read
        // again each time, so a journal that does not yet hold the expected text is simply
        // retried.
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (text.contains(expected)) return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("journal lacks " + expected);
    }

    @Test
    public void normalModeShowsAndroidKeysInColumnThreeAndJournal() throws Exception {
        InputTestActivity tester = openTester();
        ((Button) find(tester.getWindow().getDecorView(), "Обычный режим")).performClick();

        tester.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        tester.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        String column = column(tester, "3 · ").getText().toString();
        // Both keys went down with no up, so both count as held at once, and a direction plus an
        // attack button sets the flag.
        assertTrue(column, column.contains("Сейчас одновременно: 2") && column.contains("Направление + удар: БЫЛО"));

        // Runs main-thread work posted with delays of up to 500 ms before the journal is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        String journal = journal(tester, "ANDROID");
        // The journal's first line carries the version and ends with the chosen mode.
        assertTrue(journal, journal.startsWith("START Keys 1.25 ") && journal.contains(" NORMAL\n"));

        // Back ends the capture and closes the tester.
        tester.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(tester.isFinishing());
    }

    @Test
    public void gameModeShowsDriverStatusAndItsEventsInColumnsOneAndTwo() throws Exception {
        // Stopped in the finally block, so a failed assertion does not leave the driver running
        // for later tests.
        GlpadDriver driver = GlpadDriver.start("greenline.glpad");
        try {
            InputTestActivity tester = openTester();
            ((Button) find(tester.getWindow().getDecorView(), "Игровой режим")).performClick();
            // The status line only shows up after the tester has talked to the driver, so the test
            // waits while Host.await runs the main looper.
            Host.await(() -> find(tester.getWindow().getDecorView(), "GLPAD ") != null);
            // The first three commands the tester sends, in this order: on, tracing on, then a
            // status query.
            assertEquals(Arrays.asList("on", "trace on", "status"), driver.commands().subList(0, 3));
            String status = ((TextView) find(tester.getWindow().getDecorView(), "GLPAD ")).getText().toString();
            assertTrue(status, status.contains("grabbed=1") && status.endsWith("Пульт захвачен, запись идёт"));

            driver.input(1, 103, 1);      // the remote's KEY_UP, pressed
            // Waits on column 2, and column 1 is then expected to hold the same arrow.
            Host.await(() -> column(tester, "2 · ").getText().toString().contains("↑"));
            assertTrue(column(tester, "1 · ").getText().toString().contains("↑"));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            String journal = journal(tester, " GAME");
            // The raw event is journaled as an EV IN line ending in type, code and value, followed
            // by an EV OUT line.
            assertTrue(journal, journal.contains("\nEV IN ") && journal.contains(" 1 103 1\nEV OUT "));
        } finally {
            driver.stop();
        }
    }
}
