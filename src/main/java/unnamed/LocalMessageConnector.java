package unnamed;

import java.io.IOException;

/**
 * Link to the background MIDlet over Nokia's local message protocol.
 */
final class LocalMessageConnector extends LocalConnectionHandler {
    /** The local message service that the background MIDlet opens. */
    static final String SERVICE = "localmsg://lanvedor.bg";

    private LocalMessageConnector() {
    }

    LocalMessageConnector(byte unused) {
        this();
    }

    protected final SocketConnector open(ConnectionCallback callback, SessionEvents events) throws IOException {
        return new SocketConnector(LocalMessageConnections.openConnection(SERVICE), callback, events);
    }
}
