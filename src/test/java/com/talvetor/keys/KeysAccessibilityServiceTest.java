/*
 * Runs KeysAccessibilityService against a simulated MG4 remote and checks which key events it
 * consumes and what it launches. Two shadows stand in for the system's side: SystemConnection
 * keeps the service info so the key-filter flag can be read back, and FocusedNode answers
 * findFocus with a node the test picks. Setup creates and connects the service by hand, and after
 * the connect and each window change the "a11y-keys" thread is idled so the service's posted work
 * has run before the next assertion. Tests cover quick-key launches on key up, the store fallback,
 * OK handling on the stock launcher home, card-title matching, which input devices are ignored,
 * pass-through in game mode or game windows, and when key filtering is switched on.
 */
package com.talvetor.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KeysAccessibilityServiceTest.SystemConnection.class,
        KeysAccessibilityServiceTest.FocusedNode.class})
public class KeysAccessibilityServiceTest {
    // The stock launcher whose home window, version code and card title ids the OK handling
    // depends on.
    private static final String LAUNCHER = "com.google.android.tvlauncher";

    /** The system's side of the service connection: it keeps the info the service sets. */
    @Implements(AccessibilityService.class)
    public static class SystemConnection extends ShadowAccessibilityService {
        /**
         * Null until the service calls setServiceInfo; filtering() reads the flags from it.
         */
        private AccessibilityServiceInfo info;

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() { return info; }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo value) { info = value; }
    }

    /** The system's answer to findFocus: the node a test has given the input focus. */
    @Implements(AccessibilityNodeInfo.class)
    public static class FocusedNode extends ShadowAccessibilityNodeInfo {
        /**
         * Static and shared by every node: launcherHome sets it, and findFocus returns it whatever
         * focus type is asked for.
         */
        static AccessibilityNodeInfo focused;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) { return focused; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KeysAccessibilityService> controller;
    private KeysAccessibilityService service;

    @Before
    public void connect() {
        // The remote is registered before the service is created and connected.
        Host.addRemote();
        controller = Robolectric.buildService(KeysAccessibilityService.class).create();
        service = controller.get();
        // create() alone does not call onServiceConnected, so the test calls it and then runs the
        // work it posted on the service thread.
        service.onServiceConnected();
        Host.idle("a11y-keys");
    }

    @After
    public void cleanUp() {
        // Destroying the service and deleting the config files keeps one test's service and files
        // from reaching the next.
        controller.destroy();
        Host.removeSystemFiles();
    }

    private boolean press(int action, int code, int device) {
        // The result is onKeyEvent's answer: true means the service consumed the event.
        return service.onKeyEvent(Host.key(action, code, device));
    }

    private void windowState(String pkg, String cls) {
        // Simulates a new foreground window, then lets the service thread handle it so later
        // presses see the new state.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
        Host.idle("a11y-keys");
    }

    @Test
    public void assignedQuickKeyIsConsumedAndLaunchesOnUp() {
        KeyMap.set(app, 183, "com.example.kino/.Main");
        assertTrue(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
        // The key down is consumed but starts nothing; the launch waits for the key up.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(press(KeyEvent.ACTION_UP, 183, Host.MG4_REMOTE));
        // The launch is posted to the main looper, so it only shows up after that looper is run.
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName("com.example.kino", "com.example.kino.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());

        // A key with no assignment keeps its stock action.
        assertFalse(press(KeyEvent.ACTION_DOWN, 184, Host.MG4_REMOTE));
    }

    @Test
    public void configuredTvAppThatIsNotInstalledOpensItsStoreCard() throws Exception {
        // 183 maps to a package that is not installed, and a store activity is registered to view
        // greenlinestore URIs.
        Host.writeSystemFile(KeyMap.SYSTEM_CONF, "183=com.vk.tv\n");
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Card");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("greenlinestore");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        assertTrue(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
        assertTrue(press(KeyEvent.ACTION_UP, 183, Host.MG4_REMOTE));
        ShadowLooper.idleMainLooper();
        // The store URI is built from the scheme, the fixed "app" host and the missing package
        // name, and a toast names that package.
        assertEquals("greenlinestore://app/com.vk.tv", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("com.vk.tv не установлено, открываем магазин", ShadowToast.getTextOfLatestToast());
    }

    /** The stock launcher's home at the given version, its focused card titled as given. */
    private AccessibilityNodeInfo launcherHome(int versionCode, String title) {
        // The version code gates the OK handling: 90_902_809 is handled and 90_902_808 is left
        // alone, as the tests below show.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = LAUNCHER;
        launcher.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(launcher);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(LAUNCHER);
        AccessibilityNodeInfo card = AccessibilityNodeInfo.obtain();
        card.setClickable(true);
        AccessibilityNodeInfo text = AccessibilityNodeInfo.obtain();
        // The title is looked up by the resource id app_title under the focused clickable card.
        text.setViewIdResourceName(LAUNCHER + ":id/app_title");
        text.setText(title);
        shadowOf(card).addChild(text);
        shadowOf(root).addChild(card);
        ((SystemConnection) Shadow.extract(service)).setRootInActiveWindow(root);
        FocusedNode.focused = card;
        // Reports the launcher's main activity as the foreground window, so the service treats the
        // home screen as shown.
        windowState(LAUNCHER, LAUNCHER + ".MainActivity");
        return card;
    }

    @Test
    public void okOnStockLauncherLaunchesFocusedCardAndLongPressLongClicksIt() {
        ComponentName kino = Host.installApp("com.example.kino", "Кино ТВ", "com.example.kino.Tv",
                Intent.CATEGORY_LEANBACK_LAUNCHER);
        AccessibilityNodeInfo card = launcherHome(90_902_809, "Кино ТВ");

        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        assertTrue(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        // A short press matches the card title to the installed app's label and starts its
        // leanback launcher activity.
        assertEquals(kino, shadowOf(app).getNextStartedActivity().getComponent());

        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        // Holding OK for 600 ms counts as a long press: the card gets a long click, and the later
        // key up is consumed without launching anything.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Host.idle("a11y-keys");
        assertTrue(shadowOf(card).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_LONG_CLICK));
        assertTrue(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void okOnOtherLauncherVersionIsLeftAlone() {
        Host.installApp("com.example.kino", "Кино ТВ", "com.example.kino.Tv", Intent.CATEGORY_LEANBACK_LAUNCHER);
        launcherHome(90_902_808, "Кино ТВ");
        // On the unsupported launcher version neither the down nor the up is consumed, so the
        // launcher handles OK itself.
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A short OK press on a card with this title; returns the package launched, or null. */
    private String okOnCard(String title) {
        launcherHome(90_902_809, title);
        boolean taken = press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE);
        // Down and up must get the same answer, and something is launched only when the press was
        // consumed.
        assertEquals(taken, press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, Host.MG4_REMOTE));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(taken, started != null);
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void cardTitleResolvesToTheSingleBestLabelMatch() throws Exception {
        for (String[] app : new String[][] {{"com.yt", "YouTube"}, {"com.yt.kids", "YouTube Kids"},
                {"com.prime", "Prime Video"}, {"com.kino.one", "Кино"}, {"com.kino.two", "Кино"}}) {
            Host.installApp(app[0], app[1], app[0] + ".Main", Intent.CATEGORY_LEANBACK_LAUNCHER);
        }
        assertEquals("com.yt", okOnCard("YouTube"));            // equal beats contained
        assertEquals("com.prime", okOnCard("prime-video"));     // equal once normalized
        assertEquals("com.prime", okOnCard("Prime Video HD"));  // contains the app's label
        assertNull(okOnCard("Kids"));                           // under 5 characters
        assertNull(okOnCard("Кино"));                           // two packages tie
        // An entry in the home-apps file settles the tie between the two packages labelled Кино.
        Host.writeSystemFile(KeyMap.HOME_APPS_CONF, "com.kino.two=Кино\n");
        assertEquals("com.kino.two", okOnCard("Кино"));
    }

    @Test
    public void keysFromVirtualDevicesGlpadAndGameControllersPassUntouched() {
        KeyMap.set(app, 183, "com.example.kino/.Main");
        // Device 9 reports gamepad and joystick sources with two joystick axes. Device 10 is a
        // keyboard and D-pad with vendor 18252, and device 11 is a plain keyboard of another
        // vendor.
        Host.addDevice(9, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_KEYBOARD,
                0x045e, 0x028e, true);
        Host.addDevice(10, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, 18252, 1, false);
        Host.addDevice(11, InputDevice.SOURCE_KEYBOARD, 0x1234, 0x5678, false);
        // -1 is the virtual keyboard's device id, and its keys are not consumed.
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, -1));
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, 9));
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, 10));
        // Any other physical keyboard counts as a remote.
        assertTrue(press(KeyEvent.ACTION_DOWN, 183, 11));
    }

    @Test
    public void quickKeysPassInGameModeWithGameOnScreenAndInTvWallSettings() {
        KeyMap.set(app, 183, "com.example.kino/.Main");
        // With game mode on, the quick key passes through even though it is assigned.
        KeyMap.setGameMode(app, true);
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
        KeyMap.setGameMode(app, false);
        assertTrue(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));

        // Window class names decide the case: this emulator activity and the TV wall settings
        // activity both let quick keys pass, and an ordinary player window brings the handling
        // back.
        windowState("com.retroarch", "com.retroarch.browser.retroactivity.RetroActivityFuture");
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
        windowState("com.android.tv.settings",
                "com.android.tv.settings.sbxtv_settings.TVWall_settings.TvwallSettingsActivity");
        assertFalse(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
        windowState("com.example.video", "com.example.video.Player");
        assertTrue(press(KeyEvent.ACTION_DOWN, 183, Host.MG4_REMOTE));
    }

    private boolean filtering() {
        // Reads the key-filter flag from the info the service last stored through
        // SystemConnection.
        return (service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
    }

    @Test
    public void filteringGoesOffForRealControllerAwayFromHomeAndInGameModeIsOnOnlyAtHome() {
        // Registers the launcher activity as the HOME app, so the service can tell when home is in
        // front.
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        // With no game controller attached, key filtering starts on.
        assertTrue(filtering());

        Host.addDevice(9, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, 0x045e, 0x028e, true);
        windowState("com.example.video", "com.example.video.Player");
        // Once a real game controller is attached, filtering turns off while a non-home app is in
        // front and back on when home returns.
        assertFalse(filtering());
        windowState(LAUNCHER, LAUNCHER + ".MainActivity");
        assertTrue(filtering());

        KeyMap.setGameMode(app, true);
        windowState("com.example.video", "com.example.video.Player");
        // In game mode filtering follows the same rule, on only while home is in front.
        assertFalse(filtering());
        windowState(LAUNCHER, LAUNCHER + ".MainActivity");
        assertTrue(filtering());
    }
}
