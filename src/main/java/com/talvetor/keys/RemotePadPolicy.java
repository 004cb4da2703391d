package com.talvetor.keys;

/*
 * Decides whether the hub pretends to be a gamepad. A pure state machine:
 * facts enter, the one thing to do leaves.
 */
final class RemotePadPolicy {

    /** Packages of the games the pad is armed for. */
    static final String[] GAME_PACKAGES = {
            "com.retroarch", "com.retroarch.aarch64", "com.retroarch.ra32",
            "org.ppsspp.ppsspp", "org.ppsspp.ppssppgold",
    };

    /** Reason given when glpad cannot drive this remote. */
    static final String UNSUPPORTED_REMOTE = "у glpad нет таблицы кнопок этого пульта";

    /** Packages that appear over an app without replacing it; ignored as foreground changes. */
    private static final String[] OVERLAY_PACKAGES = {
            "com.android.systemui", "android",
            "com.google.android.permissioncontroller", "com.android.permissioncontroller",
            "com.talvetor.keys", // our own overlay and Activity
    };

    /** How often the armed pad is re-announced. */
    static final long KEEPALIVE_MS = 2000;

    /** How long after the game leaves the screen the pad is taken off. */
    static final long LEAVE_GRACE_MS = 1000;

    /** How long a session lives without a visible game. */
    static final long SESSION_MS = 10 * 60_000;

    /** How long after arming the game has to appear on screen. */
    static final long APPEAR_TIMEOUT_MS = 10_000;

    /**
     * SEND_ON arms or re-announces, SEND_OFF takes the pad off, and NONE changes nothing on the
     * socket.
     */
    enum Action { NONE, SEND_ON, SEND_OFF }

    /**
     * The facts the policy reads, supplied by the caller so no test ever needs
     * to start an accessibility service or pull a gamepad out.
     */
    interface Env {
        /** Is the accessibility service alive? Without it the pad could not be used. */
        boolean accessibilityConnected();

        /** Is a real game controller connected? */
        boolean realGamepad();
    }

    /** The session state persisted across a process restart. */
    static final class Snapshot {
        final boolean session;
        final long gameAt;
        final boolean gameVisible;

        Snapshot(boolean session, long gameAt, boolean gameVisible) {
            this.session = session;
            this.gameAt = gameAt;
            this.gameVisible = gameVisible;
        }

        /**
         * RemotePad relies on this to skip writes when nothing has changed.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Snapshot)) return false;
            Snapshot s = (Snapshot) o;
            return session == s.session && gameAt == s.gameAt && gameVisible == s.gameVisible;
        }

        @Override public int hashCode() {
            // Built from the same three fields as equals, so it stays consistent with it.
            return Long.hashCode(gameAt) * 4 + (session ? 2 : 0) + (gameVisible ? 1 : 0);
        }
    }

    private boolean session;        // the hub asked for the pad
    private long gameAt;            // when the game was last known to be on screen
    private String foreground;      // package on the screen now, null = unknown
    private boolean armed;
    private boolean gameSeen;       // a game appeared since arming
    private long armedAt;
    private long leftAt = -1;
    private long lastOnAt;
    private String reason = "";
    private boolean screenOn = true;

    // Whether glpad has a button table for this remote.
    private final boolean remoteSupported;

    /** Whether the pad may be armed while a real gamepad is connected. */
    private final boolean allowAlongsideGamepad;

    private RemotePadPolicy(boolean remoteSupported, boolean allowAlongsideGamepad) {
        this.remoteSupported = remoteSupported;
        this.allowAlongsideGamepad = allowAlongsideGamepad;
    }

    RemotePadPolicy() {
        this(true);
    }

    RemotePadPolicy(boolean remoteSupported) {
        this(remoteSupported, true);
    }

    /**
     * A null remote counts as supported. Only BOX refuses to arm while a real gamepad is
     * connected.
     */
    static RemotePadPolicy forRemote(GameRemote remote) {
        return new RemotePadPolicy(remote == null || remote.remoteAsGamepad,
                remote != GameRemote.BOX);
    }

    static boolean isGamePackage(CharSequence pkg) {
        if (pkg == null) return false;
        for (String game : GAME_PACKAGES) {
            if (game.contentEquals(pkg)) return true;
        }
        return false;
    }

    static boolean isOverlayPackage(CharSequence pkg, CharSequence imePackage) {
        // A null package counts as an overlay, which lets onForeground call pkg.toString() safely.
        if (pkg == null) return true;
        if (imePackage != null && imePackage.toString().contentEquals(pkg)) return true;
        for (String overlay : OVERLAY_PACKAGES) {
            if (overlay.contentEquals(pkg)) return true;
        }
        return false;
    }

    boolean isArmed() {
        return armed;
    }

    /** Why the last decision was made, for the log. */
    String reason() {
        return reason;
    }

    /**
     * A session without a visible game ends SESSION_MS after the game was
     * last known to be on screen.
     */
    boolean sessionAlive(long now) {
        if (!session) return false;
        // Has a side effect: an expired session is cleared here. With gameAt 0 and now 600000, the
        // session ends.
        if (!gameVisible() && now - gameAt >= SESSION_MS) {
            session = false;
            return false;
        }
        return true;
    }

    Snapshot snapshot() {
        // gameVisible is stored only while a session holds.
        return new Snapshot(session, gameAt, session && gameVisible());
    }

    void restore(Snapshot snapshot, long now) {
        if (!remoteSupported) return;
        // A gameAt later than now comes from another clock, so the snapshot is rejected.
        if (snapshot == null || !snapshot.session || snapshot.gameAt > now) return;
        session = true;
        // If the game was visible when saved, the session window restarts at the restore.
        gameAt = snapshot.gameVisible ? now : snapshot.gameAt;
        foreground = null;
        // Not armed: arming waits until the game is seen on screen again.
    }

    Action onArm(long now, boolean accessibilityConnected, boolean realGamepad) {
        if (!remoteSupported) {
            // Clearing the session also stops later re-arms from foreground or screen events.
            session = false;
            reason = UNSUPPORTED_REMOTE;
            return armed ? disarm(UNSUPPORTED_REMOTE) : Action.NONE;
        }
        if (!accessibilityConnected) {
            reason = "нет службы доступности";
            return armed ? disarm(reason) : Action.NONE;
        }
        if (!allowAlongsideGamepad && realGamepad) {
            reason = "подключён настоящий геймпад";
            return armed ? disarm(reason) : Action.NONE;
        }
        session = true;
        // Arming while already armed also returns SEND_ON, and it resets the appear timeout and
        // the keepalive.
        gameAt = now;   // the request restarts the session clock
        reason = "";
        // If a game is already in front on a lit screen, gameSeen starts true and the 10 s appear
        // timeout does not apply.
        return arm(now, gameVisible());
    }

    Action onHubOff(String why) {
        session = false;
        return armed ? disarm(why) : Action.NONE;
    }

    Action onDisarm(String why, long now) {
        // The session is kept, so coming back to the game can re-arm. A null foreground hides the
        // game until the next foreground event.
        markGameLeftIfVisible(now);
        foreground = null;
        return armed ? disarm(why) : Action.NONE;
    }

    Action onScreenOff(long now) {
        // This must run before screenOn goes false, because gameVisible reads screenOn.
        markGameLeftIfVisible(now);
        screenOn = false;
        return armed ? disarm("экран погас") : Action.NONE;
    }

    Action onScreenOn(long now, Env env) {
        // This is checked before screenOn is set, while the game still counts as hidden. Expiry is
        // therefore measured from gameAt, which was set when the screen went off.
        boolean alive = sessionAlive(now);
        screenOn = true;
        // A pad armed while the screen was off sees its game once the screen shows it.
        if (armed && gameVisible()) gameSeen = true;
        // Re-arm only when a known game is what is on screen.
        return rearmIfGame(now, alive, env, "экран включился, на нём RetroArch");
    }

    /**
     * Overlays are ignored; leaving the game while armed starts the leave
     * grace, coming back to it while disarmed re-arms.
     */
    Action onForeground(CharSequence pkg, CharSequence imePackage, long now, Env env) {
        if (isOverlayPackage(pkg, imePackage)) return Action.NONE;
        boolean game = isGamePackage(pkg);
        // This runs before foreground is overwritten, because gameVisible reads the old package.
        if (!game) markGameLeftIfVisible(now);
        boolean alive = sessionAlive(now);
        foreground = pkg.toString();
        if (!armed) {
            // Left and came back: the game is on the screen again, re-arm.
            return rearmIfGame(now, alive, env, "RetroArch снова на экране");
        }
        if (game) {
            gameSeen = true;
            leftAt = -1;
        } else if (gameSeen && leftAt < 0) {
            leftAt = now;
        }
        return Action.NONE;
    }

    /** Records the moment a visible game stops being visible. */
    private void markGameLeftIfVisible(long now) {
        if (gameVisible()) gameAt = now;
    }

    private Action rearmIfGame(long now, boolean sessionAlive, Env env, String reason) {
        // Re-arming needs a live session and a game in front on a lit screen.
        if (armed || !sessionAlive || !gameVisible()) return Action.NONE;
        if (!remoteSupported) {
            this.reason = UNSUPPORTED_REMOTE;
            return Action.NONE;
        }
        if (!env.accessibilityConnected()) {
            this.reason = "нет службы доступности";
            return Action.NONE;
        }
        if (!allowAlongsideGamepad && env.realGamepad()) {
            this.reason = "подключён настоящий геймпад";
            return Action.NONE;
        }
        this.reason = reason;
        return arm(now, true);
    }

    private boolean gameVisible() {
        return screenOn && isGamePackage(foreground);
    }

    Action onTick(long now) {
        if (!armed) return Action.NONE;
        // Armed, but no game appeared in time.
        if (!gameSeen && now - armedAt >= APPEAR_TIMEOUT_MS) {
            // The session ends too, so no later event re-arms.
            session = false;
            return disarm("RetroArch не появился за 10 с");
        }
        if (leftAt >= 0 && now - leftAt >= LEAVE_GRACE_MS) {
            return disarm("RetroArch ушёл с экрана, теперь " + foreground);
        }
        if (now - lastOnAt >= KEEPALIVE_MS) {
            lastOnAt = now;
            return Action.SEND_ON;
        }
        return Action.NONE;
    }

    /** -1 = the tick can stop: nobody holds the pad. */
    long nextTickDelay(long now) {
        if (!armed) return -1;
        // With lastOnAt 5000, leftAt 6500 and now 6600, the deadline is min(7000, 7500) = 7000, so
        // the delay is 400.
        long deadline = lastOnAt + KEEPALIVE_MS;
        if (!gameSeen) deadline = Math.min(deadline, armedAt + APPEAR_TIMEOUT_MS);
        if (leftAt >= 0) deadline = Math.min(deadline, leftAt + LEAVE_GRACE_MS);
        // An overdue deadline gives 0, never a negative delay.
        return Math.max(0, deadline - now);
    }

    private Action arm(long now, boolean gameSeen) {
        armed = true;
        armedAt = now;
        leftAt = -1;
        this.gameSeen = gameSeen;
        lastOnAt = now;
        return Action.SEND_ON;
    }

    /**
     * The session is left as it is; callers that must end it clear it themselves.
     */
    private Action disarm(String why) {
        armed = false;
        gameSeen = false;
        leftAt = -1;
        reason = why;
        return Action.SEND_OFF;
    }
}
