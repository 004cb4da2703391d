/*
 * Stand-in for android.net.LocalSocket under Robolectric, which has no local sockets. It connects
 * to the GlpadDriver stand-in started under the address's name and refuses with an IOException when
 * none runs, as a socket refuses when no daemon listens. Registered for every run through
 * shadows= in robolectric.properties.
 */
package glpad;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private GlpadDriver.Link link;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        GlpadDriver driver = GlpadDriver.running(endpoint.getName());
        if (driver == null) throw new IOException("Connection refused");
        link = driver.connect();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().output;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void close() {
        if (link != null) link.close();
    }

    private GlpadDriver.Link connected() throws IOException {
        if (link == null) throw new IOException("socket not connected");
        return link;
    }
}
