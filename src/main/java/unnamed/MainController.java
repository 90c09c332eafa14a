package unnamed;

/**
 * The application's controller: one instance, shared by the parts that
 * need to know whether the app is online or busy sending.
 */
public final class MainController {
    private static MainController instance = null;

    /** Set while a send to the server is in progress. */
    public boolean busy = false;

    /** Whether the connection to the server is up. */
    private boolean online = false;

    public static synchronized MainController getInstance() {
        if (instance == null) {
            instance = new MainController();
        }
        return instance;
    }

    private MainController() {
    }

    /** Records whether the connection to the server is up. */
    public final synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public final synchronized boolean isConnected() {
        return online;
    }

    public final boolean isBusy() {
        return busy;
    }
}
