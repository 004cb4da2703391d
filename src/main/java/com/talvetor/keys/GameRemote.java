/*
 * Picks the remote revision from device name strings. current() reads the device model and two
 * system properties once, through reflection, and caches the answer. forNames returns the first
 * match among them. Each constant carries a badge drawable, a gamepad flag and a command string.
 */
package com.talvetor.keys;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Ревизия пульта STICK/BOX. Определяется по имени модели, Bluetooth-имени и CEC-имени
 * устройства; при неудаче — STICK.
 */
public enum GameRemote {
    STICK(R.drawable.remote_game_stick, true, "on"),
    BOX(R.drawable.remote_game_box, true, "on box");

    /** Картинка бейджа «игровой режим». */
    public final int picture;

    /**
     * True for both constants.
     */
    public final boolean remoteAsGamepad;

    public final String glpadOn;

    GameRemote(int picture, boolean remoteAsGamepad, String glpadOn) {
        this.picture = picture;
        this.remoteAsGamepad = remoteAsGamepad;
        this.glpadOn = glpadOn;
    }

    /**
     * Lazily set by current() under the class lock, and never reset afterwards.
     */
    private static GameRemote current;

    /** Определяет ревизию пульта один раз и запоминает результат. STICK — по умолчанию. */
    public static synchronized GameRemote current() {
        if (current == null) {
            current = forNames(Build.MODEL,
                    systemProperty("bluetooth.device.default_name"),
                    systemProperty("persist.vendor.sys.cec.device_name"));
        }
        return current;
    }

    /**
     * Checks names in order and returns on the first one that matches. For example "Y5 Box-2"
     * becomes "y5box2" and yields BOX. Within one name "box" is tested before "stick". A null
     * array, null names or no match all give STICK.
     */
    public static GameRemote forNames(String... names) {
        if (names == null) return STICK;
        for (String name : names) {
            if (name == null) continue;
            String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (key.contains("box")) return BOX;
            if (key.contains("stick")) return STICK;
        }
        return STICK;
    }

    /**
     * Reads a hidden Android property by reflection. Any failure is logged and returns null, which
     * forNames skips.
     */
    private static String systemProperty(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, name);
        } catch (Throwable error) {
            Log.w("GreenLineKeys", "нет свойства " + name + ": " + error);
            return null;
        }
    }
}
