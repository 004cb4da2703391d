/*
 * Sends the relay action as another app would and checks that it resolves to KeyRelayActivity.
 * That activity launches the app saved for the key code and finishes, and in game mode it launches
 * nothing.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyRelayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the relay intent as another app would and returns the activity it started. */
    private KeyRelayActivity relay(int code) {
        Intent intent = new Intent(QuickKeys.ACTION_RELAY_KEY).putExtra(QuickKeys.EXTRA_KEY_CODE, code);
        // Resolving through the package manager checks that the manifest's intent filter routes
        // the action to this activity.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(KeyRelayActivity.class.getName(), target.activityInfo.name);
        // Only create() runs, so both the launch and the call to finish happen in onCreate.
        return Robolectric.buildActivity(KeyRelayActivity.class, intent).create().get();
    }

    @Test
    public void relayLaunchesAssignedAppAndFinishesButNotInGameMode() {
        KeyMap.set(app, 185, "com.example.kino/.Main");
        KeyRelayActivity activity = relay(185);
        assertTrue(activity.isFinishing());
        // The saved short form ".Main" is expanded with the package name.
        assertEquals(new ComponentName("com.example.kino", "com.example.kino.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        KeyMap.setGameMode(app, true);
        activity = relay(185);
        assertTrue(activity.isFinishing());
        // Game mode still finishes the activity, so the relay leaves no screen behind while
        // starting nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
