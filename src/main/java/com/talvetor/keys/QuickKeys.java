/*
 * Launches the app that KeyMap assigns to a remote key code. `launchForKeyCode` returns false only
 * when the key has no assignment; in every other case it returns true, even when the launch fails
 * and only a toast appears, so callers can treat the key as handled. When KeyMap has no launch
 * intent for the package, a store intent for it is tried before giving up.
 */
package com.talvetor.keys;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/** Запуск приложений, назначенных кнопкам пульта. */
public final class QuickKeys {
    /** Action and key code extra of the relay intent that KeyRelayActivity handles. */
    public static final String ACTION_RELAY_KEY =
            "com.talvetor.keys.action.RELAY_KEY";
    public static final String EXTRA_KEY_CODE =
            "com.talvetor.keys.extra.KEY_CODE";

    private QuickKeys() { }

    /**
     * A key counts as quick if it appears in `KeyMap.allCodes`, whether or not a package is
     * assigned to it.
     */
    public static boolean isQuickKey(Context context, int keyCode) {
        return KeyMap.allCodes(context).contains(keyCode);
    }

    public static boolean launchForKeyCode(Context context, int keyCode) {
        String packageName = KeyMap.get(context, keyCode);
        if (packageName == null) return false;

        Intent intent = KeyMap.intentFor(context, packageName);
        // A null intent is taken to mean the package is not installed.
        if (intent == null) {
            // Приложение не установлено — пробуем открыть его карточку в магазине.
            intent = KeyMap.storeIntentForDefault(context, keyCode, packageName);
            if (intent != null) {
                try {
                    context.startActivity(intent);
                    Log.i("GreenLineKeys", "кнопка " + keyCode + ": "
                            + packageName + " не установлен, открываем TV-карточку GreenLine Store");
                    Toast.makeText(context,
                            context.getString(R.string.opening_store, packageName),
                            Toast.LENGTH_SHORT).show();
                    return true;
                } catch (Throwable t) {
                    Log.w("GreenLineKeys", "не смогли открыть GreenLine Store для "
                            + packageName + ": " + t);
                }
            }
            // Reached when there is no store intent or starting it threw; the method still returns
            // true.
            Toast.makeText(context, context.getString(R.string.not_installed, packageName),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        // A failure to start is logged and shown as a toast, not propagated.
        try {
            context.startActivity(intent);
            Log.i("GreenLineKeys", "кнопка " + keyCode + " -> " + packageName);
        } catch (Throwable t) {
            Log.w("GreenLineKeys", "не смогли запустить " + packageName + ": " + t);
            Toast.makeText(context, context.getString(R.string.not_installed, packageName),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
