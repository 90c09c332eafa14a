package unnamed;

import java.io.IOException;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The foreground MIDlet's side of the link to the background MIDlet: the one
 * open session, and the local socket on which the background MIDlet asks the
 * foreground to open network sockets for it (see ConnectionListener).
 */
public abstract class LocalConnectionHandler {
    /** The local socket port of the relay (ConnectionListener). */
    private static final int RELAY_PORT = 16720;

    private SocketConnector session;
    private ServerSocketConnection relay;

    /** Opens a new link to the background MIDlet. */
    protected abstract SocketConnector open(ConnectionCallback callback, SessionEvents events) throws IOException;

    /** Opens the link, unless one is open, and starts reading it. */
    public final SocketConnector connect(ConnectionCallback callback, SessionEvents events) throws IOException {
        SocketConnector connector;
        synchronized (this) {
            if (this.session != null) {
                return this.session;
            }
            connector = open(callback, events);
            this.session = connector;
        }
        connector.start();
        return connector;
    }

    public final synchronized SocketConnector getSession() {
        return this.session;
    }

    /** Closes the open link, if any. */
    public final void closeSession() {
        SocketConnector connector;
        synchronized (this) {
            connector = this.session;
            this.session = null;
        }
        if (connector != null) {
            connector.close();
        }
    }

    /** Opens the relay socket. */
    public final void bind() throws IOException {
        synchronized (this) {
            if (this.relay != null) {
                return;
            }
        }
        ServerSocketConnection server = (ServerSocketConnection) AppUtils.openConnection(AppConstants.socketPrefix + ':' + RELAY_PORT);
        synchronized (this) {
            this.relay = server;
        }
    }

    /** Waits for the next connection to the relay socket. */
    public final StreamConnection acceptAndOpen() throws IOException {
        ServerSocketConnection server;
        synchronized (this) {
            server = this.relay;
        }
        if (server == null) {
            throw new IOException("relay not bound");
        }
        return server.acceptAndOpen();
    }
}
