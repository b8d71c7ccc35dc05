// Stand-in for the native tunnel client (not available here): instead of carrying the tunnel's
// traffic to the VPN endpoint it holds a plain TCP connection to the configured host:port and
// reports when that connection is up and when it is lost (refused, closed by the peer or closed
// here). Runs point the configuration at a listener on this machine.
package standin.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TunnelClient {
    public interface Listener {
        void onConnected();

        void onLost();
    }

    private static final int CONNECT_TIMEOUT_MS = 5_000;

    private final String host;
    private final int port;
    private final Listener listener;
    private volatile Socket socket;
    private volatile boolean closed;

    public TunnelClient(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /** Connects on a new thread; the listener hears onConnected, then onLost when the link ends. */
    public void connect() {
        Thread thread = new Thread(this::run, "TunnelClient");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the connection; the listener hears nothing more. */
    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void run() {
        try (Socket s = new Socket()) {
            socket = s;
            if (closed) {
                return;
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (!closed) {
                listener.onConnected();
            }
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0) {
                // The stand-in carries no traffic; it reads until the peer closes.
            }
        } catch (IOException ignored) {
            // Refused, reset or closed: reported as lost below.
        }
        if (!closed) {
            listener.onLost();
        }
    }
}
