/*
 * Reads a key code extra and drops it unless it is a quick key, game mode is off and a target is
 * assigned. It then hands the code to QuickKeys to launch, and finishes in onCreate whichever way
 * that goes.
 */
package com.talvetor.keys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// Невидимый трамплин: запускает назначение быстрой кнопки и сразу закрывается.
public class KeyRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleRelay(getIntent());
        finish();
    }

    private void handleRelay(Intent intent) {
        if (intent == null) return;

        // A missing extra gives code 0, which goes through the same quick-key check.
        int code = intent.getIntExtra(QuickKeys.EXTRA_KEY_CODE, 0);

        if (!QuickKeys.isQuickKey(this, code)) {
            Log.i(KeyMap.TAG,
                    "трамплин: код " + code + " не быстрая кнопка, игнорируем");
            return;
        }

        // В игровом режиме кнопки не перехватываем.
        if (KeyMap.isGameMode(this)) {
            Log.i(KeyMap.TAG,
                    "трамплин: игровой режим, кнопку " + code + " не перехватываем");
            return;
        }

        String target = KeyMap.get(this, code);
        if (target == null) {
            Log.i(KeyMap.TAG, "трамплин: кнопка " + code + " не назначена");
            return;
        }

        Log.i(KeyMap.TAG, "трамплин: кнопка " + code + " -> " + target);
        // Only the code is passed on; target here serves just the null check and the log.
        QuickKeys.launchForKeyCode(this, code);
    }
}
