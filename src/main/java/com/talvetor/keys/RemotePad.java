/*
 * Drives the gamepad emulation for the hub as a process-wide singleton that owns one "glpad-link"
 * handler thread. Every entry point and the screen receiver post to that thread, ask
 * RemotePadPolicy for an action, and pass it to apply(). apply() writes an ON or OFF line to an
 * abstract local socket, re-posts the tick at the delay the policy asks for, and saves the policy
 * snapshot to SharedPreferences when it changed. At construction the saved session is restored,
 * but only when it was written during the current boot.
 */
package com.talvetor.keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Hub side of remote-as-gamepad.
 *
 * The decisions live in RemotePadPolicy; this file does the I/O around them:
 * the socket that speaks to StickPadDriver, the handler thread, the tick that
 * re-announces us while armed, the persisted session, and the receiver that
 * tells us the screen turned off or on.
 */
final class RemotePad {
    /**
     * connect() dials this name in the abstract socket namespace, after asking StickPadDriver to
     * run.
     */
    static final String SOCKET_NAME = "greenline.glpad";

    private static final String PREFS = "remote_pad";
    private static final String KEY_SESSION = "session";
    private static final String KEY_GAME_AT = "game_at";
    private static final String KEY_GAME_VISIBLE = "game_visible";
    /**
     * Stored with each save so that restoreSession() can reject a session written before a reboot.
     */
    private static final String KEY_BOOT = "boot_count";

    // Commands written to the glpad socket, one per line.
    private static final byte[] ON = (GameRemote.current().glpadOn + "\n").getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OFF = "off\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Created lazily under the class lock in get(); it lives for the rest of the process.
     */
    private static RemotePad instance;

    /** Decides when to arm and disarm; this class only carries the decisions out. */
    private final RemotePadPolicy policy;

    // handler-thread state
    private final Runnable tick = this::onTick;
    /**
     * The socket fields, the failure flag and saved are read and written only on the handler
     * thread.
     */
    private LocalSocket socket;
    private OutputStream out;
    private boolean connectFailureLogged;
    /**
     * The last snapshot written or restored. It starts null, and equals(null) is false, so the
     * first apply() always writes.
     */
    private RemotePadPolicy.Snapshot saved;

    /** The live verdict of the accessibility service, read when the policy asks. */
    private final RemotePadPolicy.Env env = new RemotePadPolicy.Env() {
        @Override public boolean accessibilityConnected() {
            // Read at the moment the policy asks, not cached.
            return KeysAccessibilityService.isConnected();
        }

        @Override public boolean realGamepad() {
            return KeysAccessibilityService.hasRealGameController();
        }
    };

    private final Context app;
    private final Handler handler;

    static synchronized RemotePad get(Context context) {
        // The application context is kept, so the singleton never holds on to an Activity.
        if (instance == null) instance = new RemotePad(context.getApplicationContext());
        return instance;
    }

    private RemotePad(Context app) {
        policy = RemotePadPolicy.forRemote(GameRemote.current());
        this.app = app;

        HandlerThread thread = new HandlerThread("glpad-link");
        thread.start();
        handler = new Handler(thread.getLooper());

        // Restore the session remembered before the restart, on the handler thread,
        // so everything that touches the policy stays on one thread.
        handler.post(this::restoreSession);

        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        // Passing the handler makes onReceive run on the glpad-link thread, so the policy needs no
        // locking.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    RemotePadPolicy.Action action = policy.onScreenOn(now(), env);
                    logRearm(action);
                    apply(action);
                } else {
                    apply(policy.onScreenOff(now()));
                }
            }
        }, screen, null, handler);
    }

    // ─── entry points ───────────────────────────────────────────────────

    void requestArm() {
        handler.post(() -> {
            // Captured before onArm() so the log can tell a renewed arm from a first one.
            boolean wasArmed = policy.isArmed();
            RemotePadPolicy.Action action = policy.onArm(now(),
                    KeysAccessibilityService.isConnected(), KeysAccessibilityService.hasRealGameController());
            if (action == RemotePadPolicy.Action.SEND_ON) {
                Log.i("GreenLineKeys", wasArmed ? "геймпад: продлён" : "геймпад: взведён");
            } else if (action == RemotePadPolicy.Action.NONE) {
                Log.i("GreenLineKeys", "геймпад: не взводим — " + policy.reason());
            }
            apply(action);
        });
    }

    /**
     * Takes the pad off, closes the link and then runs the key tester, so the
     * tester sees the remote's own keys.
     */
    void prepareInputTest(Runnable then) {
        handler.post(() -> {
            // The pad is taken off first. close() still runs when nothing was armed, because
            // apply() only closes on SEND_OFF, and the callback then runs on the handler thread.
            apply(policy.onHubOff("тестер кнопок"));
            close();
            then.run();
        });
    }

    void requestHubOff(String reason) {
        handler.post(() -> apply(policy.onHubOff(reason)));
    }

    void requestDisarm(String reason) {
        handler.post(() -> apply(policy.onDisarm(reason, now())));
    }

    void onForeground(CharSequence pkg, CharSequence imePackage) {
        // Turned into Strings before the post. A null package stays null, and the policy treats it
        // as an overlay and returns NONE.
        final String packageName = pkg != null ? pkg.toString() : null;
        final String imePackageName = imePackage != null ? imePackage.toString() : null;
        handler.post(() -> {
            RemotePadPolicy.Action action = policy.onForeground(packageName, imePackageName, now(), env);
            logRearm(action);
            apply(action);
        });
    }

    // ─── the machinery ──────────────────────────────────────────────────

    private void onTick() {
        // The policy chooses between keepalive, appear timeout and leave grace, and apply()
        // schedules the next tick.
        apply(policy.onTick(now()));
    }

    private void logRearm(RemotePadPolicy.Action action) {
        if (action == RemotePadPolicy.Action.SEND_ON) {
            Log.i("GreenLineKeys", "геймпад: взведён снова — " + policy.reason());
        }
    }

    private void restoreSession() {
        try {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!prefs.getBoolean(KEY_SESSION, false)) return;
            // A new boot invalidates the saved session: the timestamp was taken
            // on a different elapsed-realtime clock.
            int boot = bootCount();
            // An unreadable count (-2) or a missing one (-1 default) never matches. For example, a
            // session saved at boot 7 is dropped at boot 8, because its elapsedRealtime stamp
            // belongs to the old clock.
            if (boot < 0 || prefs.getInt(KEY_BOOT, -1) != boot) return;
            // Recording it as saved means that an unchanged state is not written straight back.
            RemotePadPolicy.Snapshot snapshot = saved = new RemotePadPolicy.Snapshot(true,
                    prefs.getLong(KEY_GAME_AT, 0L),
                    prefs.getBoolean(KEY_GAME_VISIBLE, false));
            policy.restore(snapshot, now());
            Log.i("GreenLineKeys", "геймпад: сессия хаба восстановлена после перезапуска");
        } catch (Throwable t) {
            Log.w("GreenLineKeys", "геймпад: сессию не восстановили: " + t.getMessage());
        }
    }

    private void saveSessionIfChanged() {
        RemotePadPolicy.Snapshot snapshot = policy.snapshot();
        // equals() compares session, gameAt and gameVisible, so a tick that changes none of them
        // skips the write.
        if (snapshot.equals(saved)) return;
        saved = snapshot;
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_SESSION, snapshot.session)
                    .putLong(KEY_GAME_AT, snapshot.gameAt)
                    .putBoolean(KEY_GAME_VISIBLE, snapshot.gameVisible)
                    .putInt(KEY_BOOT, bootCount())
                    .apply();
        } catch (Throwable t) {
            Log.w("GreenLineKeys", "геймпад: сессию не сохранили: " + t.getMessage());
        }
    }

    private int bootCount() {
        try {
            return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Throwable t) {
            return -2;   // unreadable: a negative count never restores a session
        }
    }

    /**
     * The only place actions are carried out. Every decision is followed by rescheduling and
     * persistence.
     */
    private void apply(RemotePadPolicy.Action action) {
        switch (action) {
            case SEND_ON:
                sendOn();
                break;
            case SEND_OFF:
                Log.i("GreenLineKeys", "геймпад: снят — " + policy.reason());
                sendOffAndClose();
                break;
            default:
                break;
        }
        // Removing the tick first keeps at most one pending. A delay of -1 (disarmed) stops
        // ticking. For example, armed at 1000 with no game seen gives a deadline of min(3000,
        // 11000) = 3000, so at 1500 the delay is 1500.
        handler.removeCallbacks(tick);
        long delay = policy.nextTickDelay(now());
        if (delay >= 0) handler.postDelayed(tick, delay);
        saveSessionIfChanged();
    }

    // ─── socket ─────────────────────────────────────────────────────────

    private void sendOn() {
        // Connects lazily. If that fails, the ON is dropped and the next keepalive tick tries
        // again, since ticks continue while armed.
        if (out == null && !connect()) return;
        try {
            out.write(ON);
            out.flush();
        } catch (IOException e) {
            Log.w("GreenLineKeys", "glpad: связь оборвалась: " + e.getMessage());
            // Dropping the link lets the next sendOn() reconnect.
            close();
        }
    }

    private void sendOffAndClose() {
        // OFF is sent only over an open link; no connection is made just to send it.
        if (out != null) {
            try {
                out.write(OFF);
                out.flush();
            } catch (IOException ignore) {
            }
        }
        close();
        // Reset so that the next outage gets logged again.
        connectFailureLogged = false;
    }

    private boolean connect() {
        // Asks the driver to run before dialing, so the socket has a listener to reach.
        StickPadDriver.ensureRunning(app);
        LocalSocket candidate = new LocalSocket();
        try {
            candidate.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            // The fields change only on success, and a failed candidate is closed below.
            socket = candidate;
            out = candidate.getOutputStream();
            connectFailureLogged = false;
            Log.i("GreenLineKeys", "glpad: подключились");
            return true;
        } catch (IOException e) {
            try {
                candidate.close();
            } catch (IOException ignore) {
            }
            // Logged once per outage, not at every tick.
            if (!connectFailureLogged) {
                connectFailureLogged = true;
                Log.i("GreenLineKeys", "glpad: службы нет или не пускает (" + e.getMessage() + "), пульт остаётся пультом");
            }
            return false;
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
        socket = null;
        out = null;
    }

    /**
     * Time since boot, including deep sleep; this is why saved timestamps are only valid together
     * with the boot count.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
