/*
 * Swaps the stick-pad driver process for the bundled libglpad.so binary when the stick remote is
 * current and /system/bin/glpad matches one expected digest. ensureRunning gathers the wrapper
 * path and its SHA-256, launchScript builds a shell script from them, and the script runs as root
 * through su under a shell timeout. Errors, timeouts and script failures are only logged and leave
 * the firmware driver running.
 */
package com.talvetor.keys;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

/** Starts the bundled stick-pad driver in place of the known firmware driver when the stick remote is selected. */
final class StickPadDriver {
    /**
     * Expected SHA-256 of /system/bin/glpad as 64 lowercase hex characters.
     */
    private static final String OLD_SHA =
            "40ad94892cbf41741f104cfe2a6dc64155ffce6f21b74c27092c741c68e4d014";

    private StickPadDriver() {}

    static void ensureRunning(@NonNull Context context) {
        if (GameRemote.current() != GameRemote.STICK) return;
        File wrapper = new File(
                context.getApplicationInfo().nativeLibraryDir, "libglpad.so");
        if (!wrapper.isFile() || !knownOldSystemDriver()) return;
        String sha = sha256(wrapper);
        // sha256 returns an empty string on any read error, so any length other than 64 means the
        // wrapper could not be hashed.
        if (sha.length() != 64) return;

        String payload = launchScript(wrapper.getAbsolutePath(), sha);
        // timeout sends TERM after 3 seconds. The script's trap turns that into exit 124, which
        // runs the EXIT trap and restarts the glpad service if the script had stopped it.
        String command = "timeout -s TERM 3 /system/bin/sh -c " + quote(payload);
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", command)
                    .redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null"))
                    .start();
            // The 5-second wait is longer than the 3-second shell timeout, so the su process
            // normally ends on its own. A nonzero exit means the script declined or failed.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
                Log.w("GreenLineKeys", "glpad: запуск драйвера стика не завершился вовремя");
            } else if (process.exitValue() != 0) {
                Log.w("GreenLineKeys", "glpad: оставлен драйвер прошивки");
            }
        } catch (Exception error) {
            Log.w("GreenLineKeys", "glpad: драйвер прошивки оставлен: "
                    + error.getMessage());
        } finally {
            // Runs on every path, so the su process is not left running after an exception or a
            // timeout.
            if (process != null) process.destroy();
        }
    }

    @NonNull
    static String launchScript(@NonNull String wrapper, @NonNull String sha) {
        // The format check limits sha to hex characters before it is placed unquoted in the case
        // pattern.
        if (!sha.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("driver digest missing");
        }
        // restore=1 marks that the service is stopped and must be restarted on exit. A running
        // process whose exe is already the wrapper stops the service and exits 0. An unlisted
        // digest exits 1. A listed one gets TERM and is polled ten times at 0.05 s, about half a
        // second. The new binary must still be alive after 0.2 s to clear restore.
        return
                "exe=" + quote(wrapper) + "; "
                + "restore=0; "
                + "trap '[ \"$restore\" = 1 ] && setprop ctl.start glpad' EXIT; "
                + "trap 'exit 124' HUP INT TERM; "
                + "for p in $(pidof libglpad.so); do "
                + "old=$(readlink /proc/$p/exe); "
                + "[ \"$old\" = \"$exe\" ] && { setprop ctl.stop glpad; restore=0; exit 0; }; "
                + "hash=$(sha256sum /proc/$p/exe); hash=${hash%% *}; "
                + "case \"$hash\" in "
                // Digests of running driver binaries that may be stopped and replaced.
                +"af9288227fea8ca969e8a6c69c62580aae4c6ba3249e76b1c57226f52e0e4a1a|"
                +"8290714f481d2db64b7df3707cbc5732cff499d9874a9668cc506db42845d832|"
                +"17bc3ecddc5b758aedb28fd08dd103d7ffef29dbcbad3e6ceb2d33e46c1b60fc|"
                + sha + ") "
                + "restore=1; setprop ctl.stop glpad; kill -TERM $p || exit 1; "
                + "n=0; while kill -0 $p 2>/dev/null; do [ $n -lt 10 ] || exit 1; n=$((n+1)); "
                + "sleep 0.05; done;; "
                + "*) exit 1;; esac; done; "
                + "restore=1; setprop ctl.stop glpad; sleep 0.2; "
                + "nohup \"$exe\" </dev/null >/dev/null 2>&1 & newpid=$!; "
                + "sleep 0.2; kill -0 $newpid 2>/dev/null || exit 1; restore=0";
    }

    private static boolean knownOldSystemDriver() {
        // A missing or unreadable file hashes to "", which never equals OLD_SHA.
        return OLD_SHA.equals(sha256(new File("/system/bin/glpad")));
    }

    @NonNull
    private static String sha256(@NonNull File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder output = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff avoids sign extension, so byte -1 prints as "ff".
                output.append(String.format("%02x", value & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            return "";
        }
    }

    @NonNull
    private static String quote(@NonNull String value) {
        // Each quote closes the string, adds an escaped quote and reopens it, so it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
