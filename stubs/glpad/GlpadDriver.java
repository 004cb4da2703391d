/*
 * Stand-in for the glpad driver, the device daemon that the app reaches over the abstract local
 * socket "greenline.glpad". The real driver grabs the remote's input device and drives a virtual
 * gamepad; this one runs inside the host's process under a socket name, and ShadowLocalSocket
 * connects the app to it. It keeps every command line it receives, tracks grabbed from on/off,
 * answers status from that state, and with trace on reports each input event that the run feeds it
 * as an EV IN line and, while grabbed, as an EV OUT line of the gamepad.
 */
package glpad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GlpadDriver {
    private static final Map<String, GlpadDriver> RUNNING = new ConcurrentHashMap<>();

    private final String name;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private volatile String mode = "off";

    private GlpadDriver(String name) {
        this.name = name;
    }

    /** Starts a driver under the socket name; one name serves one driver at a time. */
    public static GlpadDriver start(String name) {
        GlpadDriver driver = new GlpadDriver(name);
        if (RUNNING.putIfAbsent(name, driver) != null) {
            throw new IllegalStateException("glpad already runs under " + name);
        }
        return driver;
    }

    /** The driver started under the name, or null. */
    static GlpadDriver running(String name) {
        return RUNNING.get(name);
    }

    /** Stops the driver and breaks every connection to it. */
    public void stop() {
        RUNNING.remove(name, this);
        for (Link link : links) link.close();
    }

    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    public boolean grabbed() {
        return !"off".equals(mode);
    }

    /** Feeds one Linux input event of the remote, as the kernel hands it to the driver. */
    public void input(int type, int code, int value) {
        long micros = System.nanoTime() / 1000;
        String event = micros + " " + type + " " + code + " " + value;
        for (Link link : links) {
            if (!link.trace) continue;
            link.send("EV IN " + event);
            // Grabbed, the remote's event comes out of the virtual gamepad.
            if (grabbed()) link.send("EV OUT " + event);
        }
    }

    Link connect() {
        Link link = new Link();
        links.add(link);
        return link;
    }

    private void command(Link link, String line) {
        commands.add(line);
        if (line.equals("on") || line.startsWith("on ")) {
            mode = line;
        } else if (line.equals("off")) {
            mode = "off";
        } else if (line.equals("trace on")) {
            link.trace = true;
        } else if (line.equals("status")) {
            link.send("GLPAD stand-in " + name + " mode=" + mode.replace(' ', '-')
                    + " grabbed=" + (grabbed() ? 1 : 0) + " trace=" + (link.trace ? 1 : 0));
        }
    }

    /** One connection: lines from the app come in through output, the driver's lines go out through input. */
    final class Link {
        private final StringBuilder toApp = new StringBuilder();
        private final StringBuilder fromApp = new StringBuilder();
        private volatile boolean trace;
        private boolean inputShut;
        private boolean closed;

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Link.this) {
                    while (toApp.length() == 0 && !inputShut) {
                        try {
                            Link.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted", e);
                        }
                    }
                    if (toApp.length() == 0) return -1;
                    byte[] bytes = toApp.toString().getBytes(StandardCharsets.US_ASCII);
                    int count = Math.min(length, bytes.length);
                    System.arraycopy(bytes, 0, buffer, offset, count);
                    toApp.delete(0, count);
                    return count;
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                String line = null;
                synchronized (Link.this) {
                    if (closed) throw new IOException("Broken pipe");
                    if (b == '\n') {
                        line = fromApp.toString();
                        fromApp.setLength(0);
                    } else {
                        fromApp.append((char) b);
                    }
                }
                if (line != null) command(Link.this, line);
            }
        };

        private synchronized void send(String line) {
            if (inputShut) return;
            toApp.append(line).append('\n');
            notifyAll();
        }

        synchronized void shutdownInput() {
            inputShut = true;
            notifyAll();
        }

        void close() {
            synchronized (this) {
                closed = true;
            }
            shutdownInput();
            links.remove(this);
        }
    }
}
