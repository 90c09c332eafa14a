package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Link to the background MIDlet over a local socket.
 */
final class LocalStreamConnector extends LocalConnectionHandler {
    /** The local socket port on which the background MIDlet takes the link. */
    static final int PORT = 16719;

    private LocalStreamConnector() {
    }

    LocalStreamConnector(byte unused) {
        this();
    }

    protected final SocketConnector open(ConnectionCallback callback, SessionEvents events) throws IOException {
        StreamConnection connection = (StreamConnection) AppUtils.openConnection(AppConstants.socketPrefix + "127.0.0.1:" + PORT);
        return new SocketConnector(connection, callback, events);
    }
}
