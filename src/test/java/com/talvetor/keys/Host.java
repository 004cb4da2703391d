package com.talvetor.keys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the device gives the app in the tests: installed apps, input devices, key events, files. */
final class Host {
    static final int MG4_REMOTE = 7;

    private Host() {}

    /** Installs a package with one activity that answers ACTION_MAIN in the given category. */
    static ComponentName installApp(String pkg, String label, String activity, String category) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Adds an input device; vendor 11092 with product 5632 is the MG4 remote. */
    static void addDevice(int id, int sources, int vendor, int product, boolean joystick) {
        InputDeviceBuilder device = InputDeviceBuilder.newBuilder().setId(id).setName("device " + id)
                .setSources(sources).setVendorId(vendor).setProductId(product);
        if (joystick) {
            device.addMotionRange(0, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
            device.addMotionRange(1, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        ((ShadowInputManager) Shadow.extract(input)).addInputDevice(device.build());
    }

    static void addRemote() {
        addDevice(MG4_REMOTE, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, 11092, 5632, false);
    }

    static KeyEvent key(int action, int code, int deviceId) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, code, 0, 0, deviceId, 0);
    }

    /** Writes a file under /system/etc as the firmware would; CI runs as root. */
    static void writeSystemFile(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void removeSystemFiles() {
        new File(KeyMap.SYSTEM_CONF).delete();
        new File(KeyMap.HOME_APPS_CONF).delete();
        // Only succeed when the tests made these folders and left them empty.
        new File("/system/etc").delete();
        new File("/system").delete();
    }

    /** Runs what was posted to the app's background thread of that name ("a11y-keys", "glpad-link"). */
    static void idle(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (thread.equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
    }

    /** Lets the main thread and the clock run until the condition holds, for 5 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** What a restart of the app's process does to the remote pad: the next get() builds it anew. */
    static void restartProcess() throws Exception {
        Field instance = RemotePad.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
