package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import glpad.GlpadDriver;

@RunWith(RobolectricTestRunner.class)
public class RemotePadReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KeysAccessibilityService> service;
    private GlpadDriver driver;

    @Before
    public void connect() throws Exception {
        // A pad of an earlier test would hold that test's app.
        Host.restartProcess();
        // Each test starts from a created service whose connection callback has already run.
        service = Robolectric.buildService(KeysAccessibilityService.class).create();
        service.get().onServiceConnected();
    }

    @After
    public void stop() {
        service.destroy();
        // glpad-link is idled after destroy, as after every step here, so work the service left
        // there runs before the driver stops. Stopping frees the socket name, since
        // GlpadDriver.start throws while a driver holds it.
        Host.idle("glpad-link");
        if (driver != null) driver.stop();
    }

    /** The hub's broadcast, as Android hands it to the manifest's receiver. */
    private void remotePad(boolean on) {
        // The explicit package sends the broadcast to this app's receiver. Idling the main looper
        // and then glpad-link lets the command reach the driver before the test reads it.
        app.sendBroadcast(new Intent(RemotePadReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(RemotePadReceiver.EXTRA_ON, on));
        ShadowLooper.idleMainLooper();
        Host.idle("glpad-link");
    }

    private void keepalive() {
        // Two seconds of main-looper time match the resend interval, so one call yields one more
        // on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.idle("glpad-link");
    }

    private void gameOnScreen() {
        // A window-state change naming com.retroarch is the event that puts a game in front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.retroarch");
        service.get().onAccessibilityEvent(event);
        Host.idle("glpad-link");
    }

    @Test
    public void broadcastArmsPadResendsOnEveryTwoSecondsAndTakesItOffAsDoesScreenOff() {
        // The driver must run before the first broadcast, since ShadowLocalSocket refuses to
        // connect when no driver runs under the name.
        driver = GlpadDriver.start("greenline.glpad");
        remotePad(true);
        assertEquals(Collections.singletonList("on"), driver.commands());
        assertTrue(driver.grabbed());
        keepalive();
        assertEquals(Arrays.asList("on", "on"), driver.commands());
        remotePad(false);
        assertEquals(Arrays.asList("on", "on", "off"), driver.commands());
        assertFalse(driver.grabbed());

        remotePad(true);
        // ACTION_SCREEN_OFF carries no package, and the armed pad answers it with off, the fifth
        // command.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Host.idle("glpad-link");
        assertEquals(Arrays.asList("on", "on", "off", "on", "off"), driver.commands());
    }

    @Test
    public void withoutDriverAppLogsItAndStaysRemoteUntilKeepaliveReachesOne() {
        // No driver runs yet, so the connection is refused and this on is lost. The driver started
        // afterwards sees only the on that the keepalive resends.
        remotePad(true);
        assertTrue(ShadowLog.getLogsForTag("GreenLineKeys").stream()
                .anyMatch(log -> log.msg.endsWith("пульт остаётся пультом")));
        driver = GlpadDriver.start("greenline.glpad");
        keepalive();
        assertEquals(Collections.singletonList("on"), driver.commands());
    }

    @Test
    public void sessionSurvivesProcessRestartWithinOneBootOnly() throws Exception {
        // The session saved under BOOT_COUNT 4 survives a process restart with the count
        // unchanged, and the returning game resends on. After the count moves to 5, the same
        // restart and game add no command.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        driver = GlpadDriver.start("greenline.glpad");
        gameOnScreen();
        remotePad(true);
        assertEquals(Collections.singletonList("on"), driver.commands());

        Host.restartProcess();
        gameOnScreen();
        assertEquals(Arrays.asList("on", "on"), driver.commands());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        Host.restartProcess();
        gameOnScreen();
        assertEquals(2, driver.commands().size());
    }
}
