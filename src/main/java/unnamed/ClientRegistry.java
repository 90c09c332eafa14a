package unnamed;

import java.util.Vector;

/**
 * The Messaging Broker clients of the application that have connection status
 * listeners.
 */
public final class ClientRegistry {

    private static ClientRegistry instance;

    private final Vector clients = new Vector();

    private ClientRegistry() {
    }

    public static synchronized ClientRegistry getInstance() {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    public final void addClient(OmbClient client) {
        synchronized (clients) {
            if (!clients.contains(client)) {
                clients.addElement(client);
            }
        }
    }

    public final void removeClient(OmbClient client) {
        synchronized (clients) {
            clients.removeElement(client);
        }
    }
}
