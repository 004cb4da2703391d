package com.talvetor.keys;

// Невидимый трамплин: запускает назначение быстрой кнопки и сразу закрывается.
public class KeyRelayActivity extends android.app.Activity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleRelay(getIntent());
        // Finishes on every path, so this invisible activity never stays on screen.
        finish();
    }

    private void handleRelay(android.content.Intent intent) {
        if (intent == null) return;

        // Defaults to 0 when the extra is absent.
        int code = intent.getIntExtra("com.talvetor.keys.extra.KEY_CODE", 0);

        if (!QuickKeys.isQuickKey(this, code)) {
            android.util.Log.i(KeyMap.TAG,
                    "трамплин: код " + code + " не быстрая кнопка, игнорируем");
            return;
        }

        // В игровом режиме кнопки не перехватываем.
        if (KeyMap.isGameMode(this)) {
            android.util.Log.i(KeyMap.TAG,
                    "трамплин: игровой режим, кнопку " + code + " не перехватываем");
            return;
        }

        // Null means neither the preferences nor the system config map this code.
        String target = KeyMap.get(this, code);
        if (target == null) {
            android.util.Log.i(KeyMap.TAG, "трамплин: кнопка " + code + " не назначена");
            return;
        }

        android.util.Log.i(KeyMap.TAG, "трамплин: кнопка " + code + " -> " + target);
        QuickKeys.launchForKeyCode(this, code);
    }
}
