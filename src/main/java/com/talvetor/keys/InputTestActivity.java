/*
 * Records remote input in three layers: the driver's input and gamepad-output trace lines read
 * over a local socket, plus the key and joystick events Android delivers to this activity. Each
 * start first runs stopCapture, which bumps a generation counter. Every async step captures that
 * counter and does nothing once it changes. In game mode, connect runs on the worker thread, sends
 * commands, schedules heartbeat every 1.5 s and starts a reader thread that posts each line to the
 * UI thread. Journal lines are shown on screen and written to a file after a debounce.
 */
package com.talvetor.keys;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class InputTestActivity extends Activity {
    private static final String JOURNAL_NAME = "input-test-last.txt";

    /**
     * Trace states, the journal and all views are changed only from callbacks on this main-looper
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs connect, heartbeats and journal file writes in submission order.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Published by connect and cleared by stopCapture, both under the activity lock. send reads
     * output under the same lock.
     */
    private volatile LocalSocket socket;
    private volatile OutputStream output;
    /**
     * Session id. Incremented on the UI thread by stopCapture and read from the worker and reader
     * threads, hence volatile.
     */
    private volatile int generation;
    /**
     * Receives trace lines tagged IN. Every other EV line goes to mapped.
     */
    private InputTraceState raw = new InputTraceState();
    private InputTraceState mapped = new InputTraceState();
    private InputTraceState androidState = new InputTraceState();
    /**
     * A value no device id is expected to have, so the first Android event resets androidState.
     */
    private int androidDevice = Integer.MIN_VALUE;
    /**
     * Last status or GLPAD line journaled. Identical repeats are shown but not logged again.
     */
    private String lastStatus = "";
    private boolean capturing;
    private boolean driverAnswered;
    /**
     * Capped at 2,500 lines by add, which drops the oldest first.
     */
    private final ArrayDeque<String> journal = new ArrayDeque<>();
    private TextView status;
    private TextView rawView;
    private TextView mappedView;
    private TextView androidView;
    private TextView recent;
    private Button normalButton;
    private Button gameButton;
    /**
     * Held as a field so add and stopCapture can cancel a pending write before posting or running
     * another.
     */
    private final Runnable persist = this::persistJournal;
    private final Runnable refresh = () -> {
        rawView.setText(raw.summary());
        mappedView.setText(mapped.summary());
        StringBuilder lines = new StringBuilder();
        int index = 0;
        int first = Math.max(0, journal.size() - 7);
        for (String event : journal) {
            if (index++ >= first) lines.append(event).append('\n');
        }
        recent.setText(lines);
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(16));
        root.setBackgroundColor(Color.rgb(16, 22, 31));
        root.addView(text("Тестер пульта Y5", 26));
        root.addView(text("Выберите режим. Удерживайте направление, нажмите удар, затем отпустите обе кнопки.\n"
                + "Назад — выйти и вернуть обычный пульт. Запись сохраняется автоматически.", 15));

        LinearLayout actions = new LinearLayout(this);
        normalButton = button("Обычный режим", actions, () -> startCapture(false));
        gameButton = button("Игровой режим", actions, () -> startCapture(true));
        // Игровой режим — только для STICK; на BOX кнопка не активируется.
        if (GameRemote.current() != GameRemote.STICK) {
            gameButton.setEnabled(false);
            gameButton.setText("BOX — позже");
        }
        button("Закрыть", actions, this::finish);
        root.addView(actions);

        status = text("Запись не начата", 15);
        status.setTextColor(Color.rgb(135, 210, 230));
        root.addView(status);

        LinearLayout columns = new LinearLayout(this);
        rawView = column(columns, "1 · Вход драйвера (Linux)");
        mappedView = column(columns, "2 · Выход геймпада (Linux)");
        androidView = column(columns, "3 · Получает приложение (Android)");
        // Weight 1 with zero height lets the columns take whatever height the other rows leave.
        root.addView(columns, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        recent = text("", 12);
        recent.setTypeface(Typeface.MONOSPACE);
        root.addView(recent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(128)));
        setContentView(root);
        // Posted so the columns show the empty summaries before any event arrives.
        ui.post(refresh);
        normalButton.requestFocus();
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, dp(3), dp(10), dp(3));
        return view;
    }

    private TextView column(LinearLayout row, String title) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(title, 16));
        TextView body = text("—", 19);
        col.addView(body);
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        return body;
    }

    private Button button(String label, LinearLayout row, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> action.run());
        row.addView(button);
        return button;
    }

    /**
     * Truncates toward zero. At density 2.0, 28 becomes 56 px, and at 1.5, 3 becomes 4.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * stopCapture runs first so the previous session's tasks and socket are invalidated before the
     * state is replaced. The session is read after that increment. Normal mode only resets and
     * journals, and no socket is opened. Both mode buttons stay disabled until the next
     * stopCapture.
     */
    private void startCapture(boolean grabbed) {
        stopCapture();
        raw = new InputTraceState(); mapped = new InputTraceState(); androidState = new InputTraceState();
        androidDevice = Integer.MIN_VALUE; lastStatus = "";
        journal.clear();
        capturing = true;
        driverAnswered = false;
        normalButton.setEnabled(false);
        gameButton.setEnabled(false);
        androidView.setText("Кнопки: —");
        status.setText(grabbed ? "Подключение к драйверу…" : "Обычный режим: события Android. Linux-вход доступен в игровом режиме.");
        add("START Keys 1.25 " + System.currentTimeMillis() + " " + (grabbed ? "GAME" : "NORMAL"));
        int session = generation;
        RemotePad.get(this).prepareInputTest(() -> {
            if (grabbed && generation == session) {
                try {
                    // Rejected once onDestroy has shut the worker down, and that case is ignored.
                    worker.execute(() -> connect(session));
                } catch (RejectedExecutionException ignored) {
                }
            }
        });
    }

    /**
     * Runs on the worker. Generation is checked before connecting and again under the lock before
     * publishing the socket. That way stopCapture either sees this socket and closes it, or the
     * check fails and this method closes it.
     */
    private void connect(int session) {
        LocalSocket localSocket = new LocalSocket();
        try {
            StickPadDriver.ensureRunning(this);
            if (generation != session) {
                localSocket.close();
                return;
            }
            localSocket.connect(new LocalSocketAddress(RemotePad.SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            synchronized (this) {
                if (generation != session) {
                    localSocket.close();
                    return;
                }
                socket = localSocket;
                output = localSocket.getOutputStream();
            }
            // Sets driverAnswered through a GLPAD reply. If no reply arrives within 1200 ms, a
            // warning is shown.
            send("on\ntrace on\nstatus\n");
            ui.postDelayed(() -> {
                if (generation == session && !driverAnswered) {
                    showStatus("Драйвер не ответил: версия и сочетания не подтверждены. Проверьте Android-колонку.");
                }
            }, 1200);
            worker.schedule(() -> heartbeat(session), 1500, TimeUnit.MILLISECONDS);
            // A separate thread because readLine blocks, and the worker must stay free for
            // heartbeats and file writes.
            new Thread(() -> readTrace(localSocket, session), "glpad-test-reader").start();
        } catch (Exception error) {
            // Any failure in setup closes the socket. The error is reported only if the session is
            // still current.
            try {
                localSocket.close();
            } catch (Exception ignored) {
            }
            ui.post(() -> {
                if (generation == session) {
                    showStatus("Нет связи с драйвером: " + error.getMessage());
                }
            });
        }
    }

    /**
     * Reschedules itself only after a successful send. A failed send, including the exception
     * thrown when output was cleared, ends the chain.
     */
    private void heartbeat(int session) {
        if (generation != session) return;
        try {
            send("on\nstatus\n");
            worker.schedule(() -> heartbeat(session), 1500, TimeUnit.MILLISECONDS);
        } catch (Exception error) {
            ui.post(() -> {
                if (generation == session) {
                    showStatus("Связь с драйвером потеряна");
                }
            });
        }
    }

    /**
     * Synchronized with the socket swap in connect and stopCapture, so a write never uses a stream
     * being replaced.
     */
    private synchronized void send(String command) throws Exception {
        OutputStream stream = output;
        if (stream == null) {
            throw new IllegalStateException("socket closed");
        }
        stream.write(command.getBytes(StandardCharsets.US_ASCII));
        stream.flush();
    }

    /**
     * The loop tests generation only between lines. stopCapture's shutdownInput and close unblock
     * readLine, which ends it with null or an exception. The finally block closes the socket
     * either way.
     */
    private void readTrace(LocalSocket localSocket, int session) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    localSocket.getInputStream(), StandardCharsets.US_ASCII));
            while (generation == session) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IllegalStateException("соединение закрыто");
                }
                ui.post(() -> {
                    if (generation == session) accept(line);
                });
            }
        } catch (Exception error) {
            ui.post(() -> {
                if (generation == session) showStatus("Запись прервана: " + error.getMessage());
            });
        } finally {
            try {
                localSocket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Always updates the status view, but journals only a change.
     */
    private void showStatus(String value) {
        status.setText(value);
        if (!value.equals(lastStatus)) {
            add(value);
            lastStatus = value;
        }
    }

    /**
     * GLPAD lines are driver status. Trace lines must have exactly six fields starting with EV:
     * "EV IN x 3 16 -1" calls raw.event(3, 16, -1). The third field is not used. Lines with
     * non-numeric values are dropped without journaling.
     */
    private void accept(String line) {
        if (line.startsWith("GLPAD ")) {
            driverAnswered = true;
            if (!line.equals(lastStatus)) {
                add(line);
                lastStatus = line;
            }
            boolean grabbed = line.contains("grabbed=1");
            status.setText(line + (grabbed ? " · Пульт захвачен, запись идёт" : " · Отпустите кнопки; ожидаю пульт"));
            return;
        }
        String[] values = line.split(" ");
        if (values.length != 6 || !"EV".equals(values[0])) return;
        try {
            InputTraceState state = "IN".equals(values[1]) ? raw : mapped;
            state.event(Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]));
            add(line);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Each call cancels and reposts both timers. A burst therefore gives one refresh 16 ms and one
     * file write 500 ms after the last line, and a steady stream faster than that keeps postponing
     * them.
     */
    private void add(String line) {
        journal.addLast(line);
        while (journal.size() > 2_500) journal.removeFirst();
        ui.removeCallbacks(refresh);
        ui.postDelayed(refresh, 16);
        ui.removeCallbacks(persist);
        ui.postDelayed(persist, 500);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!capturing) return super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE) {
            if (event.getAction() == KeyEvent.ACTION_UP) finish();
            return true;
        }
        String keyName = KeyEvent.keyCodeToString(event.getKeyCode()).replace("KEYCODE_", "");
        prepareAndroidDevice(event.getDeviceId());
        // ACTION_UP maps to 0, and every other action, including down, maps to 1.
        androidState.event(InputTraceState.EV_KEY, linuxCode(event.getKeyCode()),
                event.getAction() == KeyEvent.ACTION_UP ? 0 : 1);
        InputDevice device = event.getDevice();
        String name = device == null ? "?" : device.getName();
        androidView.setText(name + "\n" + androidState.summary());
        // Auto-repeats still update the state but are not journaled.
        if (event.getRepeatCount() == 0) {
            add("ANDROID " + event.getEventTime() + " " + name + " " + keyName + " " + event.getAction());
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Requires all bits of the joystick source. Other motion events pass to the default
        // handling.
        if (!capturing || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.onGenericMotionEvent(event);
        }
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        prepareAndroidDevice(event.getDeviceId());
        // Hat axes are reduced to their sign, so -0.7 becomes -1.
        androidState.event(InputTraceState.EV_ABS, InputTraceState.ABS_HAT0X, (int) Math.signum(hatX));
        androidState.event(InputTraceState.EV_ABS, InputTraceState.ABS_HAT0Y, (int) Math.signum(hatY));
        InputDevice device = event.getDevice();
        String name = device == null ? "?" : device.getName();
        androidView.setText(name + "\n" + androidState.summary());
        add("ANDROID " + event.getEventTime() + " AXIS X=" + hatX + " Y=" + hatY);
        return true;
    }

    /**
     * Events from a different device id start a fresh state, so one device's presses do not mix
     * with another's.
     */
    private void prepareAndroidDevice(int deviceId) {
        if (androidDevice != deviceId) {
            androidState = new InputTraceState();
            androidDevice = deviceId;
        }
    }

    /**
     * Translates Android key codes to the InputTraceState codes used by the trace columns, so all
     * three columns can be compared. An unlisted key code k becomes 10000 + k.
     */
    private static int linuxCode(int keyCode) {
        return switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP -> InputTraceState.KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> InputTraceState.KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> InputTraceState.KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> InputTraceState.KEY_RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> InputTraceState.KEY_OK;
            case KeyEvent.KEYCODE_BUTTON_A -> InputTraceState.BTN_A;
            case KeyEvent.KEYCODE_BUTTON_B -> InputTraceState.BTN_B;
            case KeyEvent.KEYCODE_BUTTON_X -> InputTraceState.BTN_X;
            case KeyEvent.KEYCODE_BUTTON_Y -> InputTraceState.BTN_Y;
            case KeyEvent.KEYCODE_BUTTON_SELECT -> InputTraceState.BTN_SELECT;
            case KeyEvent.KEYCODE_BUTTON_START -> InputTraceState.BTN_START;
            case KeyEvent.KEYCODE_VOLUME_UP -> InputTraceState.KEY_VOLUMEUP;
            case KeyEvent.KEYCODE_VOLUME_DOWN -> InputTraceState.KEY_VOLUMEDOWN;
            default -> 10_000 + keyCode;
        };
    }

    /**
     * Generation is bumped first so every pending post and task of the old session becomes a
     * no-op. shutdownInput before close unblocks the reader. The pending debounced write is
     * replaced by an immediate one. The game button is enabled again only on STICK.
     */
    private void stopCapture() {
        generation++;
        capturing = false;
        synchronized (this) {
            try {
                if (socket != null) socket.shutdownInput();
            } catch (Exception ignored) {
            }
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
            output = null;
            socket = null;
        }
        ui.removeCallbacks(persist);
        persistJournal();
        if (normalButton != null) normalButton.setEnabled(true);
        if (gameButton != null) gameButton.setEnabled(GameRemote.current() == GameRemote.STICK);
    }

    /**
     * The journal is joined into text on the calling thread and written on the worker. AtomicFile
     * replaces the file only on finishWrite, and failWrite discards the partial write. Nothing is
     * written if the journal is empty or the worker is shut down.
     */
    private void persistJournal() {
        if (journal.isEmpty() || worker.isShutdown()) return;
        String text = String.join("\n", journal) + "\n";
        worker.execute(() -> {
            AtomicFile file = new AtomicFile(new File(getFilesDir(), JOURNAL_NAME));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                stream.write(text.getBytes(StandardCharsets.UTF_8));
                file.finishWrite(stream);
            } catch (Exception ignored) {
                if (stream != null) file.failWrite(stream);
            }
        });
    }

    @Override
    protected void onPause() {
        stopCapture();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending refresh and persist posts. shutdown lets already queued worker tasks run
        // but rejects new ones.
        ui.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }
}
