/*
 * Resolves which app a remote's quick-key code should open and builds the intents for it. An
 * assignment stored in the "keys" SharedPreferences under "key_<code>" takes precedence over a
 * line in the system key config. fromSystemConf parses that config anew on every call, with no
 * caching. Intents come either from an explicit component or from a package's launcher entry. For
 * unchanged system defaults from a short fixed package list, a store-page intent can be built
 * instead. A game-mode flag and a lookup from home-screen titles to packages, read from a second
 * config file, sit alongside.
 */
package com.talvetor.keys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KeyMap {

    public static final String HOME_APPS_CONF = "/system/etc/greenline_home_apps.conf";
    public static final String PREFS = "keys";
    public static final String PREF_GAME_MODE = "game_mode";
    public static final String SYSTEM_CONF = "/system/etc/greenline_keys.conf";
    public static final String TAG = "GreenLineKeys";

    /**
     * Defaults to off when the flag was never stored.
     */
    public static boolean isGameMode(Context context) {
        return prefs(context).getBoolean(PREF_GAME_MODE, false);
    }

    public static void setGameMode(Context context, boolean on) {
        prefs(context).edit().putBoolean(PREF_GAME_MODE, on).apply();
    }

    /**
     * allCodes always lists these first, whether or not anything is assigned to them.
     */
    public static final int[] DEFAULT_CODES = { KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_YELLOW,
            KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_BLUE };

    // Зашитые коды + коды из системного конфига + всё, что назначено в prefs.
    public static List<Integer> allCodes(Context context) {
        // The order is defaults, then config codes in file order, then preference codes; the
        // contains checks keep each code once.
        List<Integer> result = new ArrayList<>();
        for (int k : DEFAULT_CODES) result.add(k);
        for (int k : fromSystemConf().keySet()) {
            if (!result.contains(k)) result.add(k);
        }
        // Only "key_<number>" entries count. The game-mode flag and keys with a non-numeric suffix
        // are skipped, so "key_183" yields 183.
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith("key_")) {
                try {
                    int k = Integer.parseInt(key.substring(4));
                    if (!result.contains(k)) result.add(k);
                } catch (NumberFormatException ignored) {}
            }
        }
        return result;
    }

    private KeyMap() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A non-empty preference wins; otherwise the config entry is used, or null when neither
     * assigns the code.
     */
    public static String get(Context context, int keyCode) {
        String appPref = prefs(context).getString(key(keyCode), null);
        if (appPref != null && !appPref.isEmpty()) return appPref;
        return fromSystemConf().get(keyCode);
    }

    public static void set(Context context, int keyCode, String component) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Removing the override lets get fall back to the system config again, so a config
        // assignment can't be cleared from here; empty strings are never stored.
        if (component == null || component.isEmpty()) {
            editor.remove(key(keyCode));
        } else {
            editor.putString(key(keyCode), component);
        }
        editor.apply();
    }

    public static boolean isMapped(Context context, int keyCode) {
        return get(context, keyCode) != null;
    }

    private static String key(int keyCode) {
        return "key_" + keyCode;
    }

    // /system/etc/greenline_keys.conf вида «183=pkg/Act». Нет файла или он
    // не читается -> пустая карта; строки с ошибками пропускаются.
    public static Map<Integer, String> fromSystemConf() {
        Map<Integer, String> result = new LinkedHashMap<>();
        File f = new File(SYSTEM_CONF);
        if (!f.canRead()) return result;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            String line;
            while ((line = reader.readLine()) != null) {
                // Everything after '#' is dropped before trimming, so "183 = pkg/.Act  # note"
                // yields 183 mapped to "pkg/.Act".
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                line = line.trim();
                if (line.isEmpty()) continue;
                int eq = line.indexOf('=');
                // Skips lines with no '=' or with nothing before it.
                if (eq <= 0) continue;
                try {
                    int code = Integer.parseInt(line.substring(0, eq).trim());
                    String component = line.substring(eq + 1).trim();
                    // A repeated code keeps the last component, but stays at the position of its
                    // first appearance.
                    if (!component.isEmpty()) result.put(code, component);
                } catch (NumberFormatException ignored) { /* bad line — skip */ }
            }
        } catch (Exception e) {
            Log.w("GreenLineKeys", "не прочитали " + SYSTEM_CONF + ": " + e);
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    // Компонент «pkg/Act» (или «pkg/.Act») запускается явно; для одного пакета
    // берётся его Leanback- или обычный launch-интент.
    public static Intent intentFor(Context context, String component) {
        if (component == null || component.isEmpty()) return null;
        // Example: "pkg/.Main" becomes an explicit intent for class "pkg.Main". "pkg" or "pkg/"
        // has no class name and uses the package's launch intent instead.
        String packageName = packageName(component);
        int slash = component.indexOf('/');
        String className;
        if (slash > 0) {
            className = component.substring(slash + 1);
            if (className.startsWith(".")) className = packageName + className;
        } else {
            className = null;
        }
        Intent intent;
        if (className != null && !className.isEmpty()) {
            intent = new Intent();
            intent.setClassName(packageName, className);
        } else {
            PackageManager pm = context.getPackageManager();
            // The Leanback launcher entry is preferred; the result is null when the package has
            // neither entry.
            intent = pm.getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) return null;
        }
        // NEW_TASK allows the intent to be started from a non-activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    // Если у кнопки осталось назначение из системного конфига и это одно из
    // TV-приложений списка, открываем его карточку в greenlinestore.
    public static Intent storeIntentForDefault(Context context, int keyCode, String component) {
        String configured = fromSystemConf().get(keyCode);
        // Only applies while the key still has exactly its system-config assignment; a differing
        // component yields null.
        if (configured == null || !configured.equals(component)) return null;
        String packageName = packageName(component);
        if (!isLazyTvPackage(packageName)) return null;
        // Builds a custom-scheme view URI of the form <scheme>://app/<package>; one listed package
        // gets an extra source query parameter.
        Uri.Builder uri = new Uri.Builder()
                .scheme("greenlinestore")
                .authority("app")
                .appendPath(packageName);
        if ("limehd.ru.lite".equals(packageName)) {
            uri.appendQueryParameter("source", "google_play");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Null when no installed activity handles the URI.
        if (intent.resolveActivity(context.getPackageManager()) == null) return null;
        return intent;
    }

    private static String packageName(String component) {
        int slash = component.indexOf('/');
        // Returns the whole string when there is no slash or the slash sits at position 0, so
        // "/Act" is treated as a package name.
        return slash > 0 ? component.substring(0, slash) : component;
    }

    // Конфиг вида <пакет>=<заголовок главного экрана>. Возвращает пакет для
    // заголовка; нет файла или заголовок есть у разных пакетов -> null.
    public static String homePackageForLabel(String label) {
        // Blank labels match nothing.
        if (label == null || label.trim().isEmpty()) return null;
        File f = new File(HOME_APPS_CONF);
        if (!f.canRead()) return null;
        String result = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String packageName = line.substring(0, eq).trim();
                String configuredLabel = line.substring(eq + 1).trim();
                // The comparison is case-insensitive on trimmed text.
                if (!configuredLabel.equalsIgnoreCase(label.trim())) continue;
                // The same package listed twice for a title is fine; a second, different package
                // ends the search with null.
                if (result != null && !result.equals(packageName)) return null;
                result = packageName;
            }
        } catch (Exception e) {
            // On a read error, any match found so far is still returned.
            Log.w("GreenLineKeys", "не прочитали " + HOME_APPS_CONF + ": " + e);
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * A fixed set of five packages that are eligible for the store-page intent.
     */
    private static boolean isLazyTvPackage(String packageName) {
        return "com.vk.tv".equals(packageName)
                || "ru.rutube.app.tv".equals(packageName)
                || "ru.rutube.app".equals(packageName)
                || "ru.kinopoisk.tv".equals(packageName)
                || "limehd.ru.lite".equals(packageName);
    }

    // Метка приложения из пакета компонента; если не вышло — имя пакета.
    public static String label(Context context, String component) {
        if (component == null || component.isEmpty()) return null;
        String pkg = packageName(component);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception ignored) {
            return pkg;
        }
    }
}
