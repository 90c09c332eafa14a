package unnamed;

import java.io.IOException;

/**
 * Opens connections to the Messaging Broker server of the Notifications
 * Enabler, e.g. to find out whether the enabler runs. A server that cannot be
 * reached gives an MbException with reason 10.
 */
public final class OmbConnector {

    private OmbConnector() {
    }

    /**
     * Connects a client that is not bound to a service.
     *
     * @throws MbException if the server cannot be reached.
     */
    public static ClientApi connect() throws MbException {
        OmbClient client = new OmbClient();
        try {
            client.parseVersion();
        } catch (IOException e) {
            client.close();
            throw new MbException(10, (byte) 0);
        }
        return client;
    }

    /**
     * Tries to connect until it succeeds or waitMs have passed, pausing sleepMs
     * after each failed attempt.
     *
     * @throws MbException if the server could not be reached in time.
     */
    public static ClientApi connectWithRetry(long waitMs, long sleepMs) throws MbException {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                return connect();
            } catch (MbException e) {
                if (System.currentTimeMillis() - startTime + sleepMs >= waitMs) {
                    throw e;
                }
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Connects the control client of the server.
     *
     * @throws MbException if the server cannot be reached.
     */
    public static OmbControlClient connectControl() throws MbException {
        OmbControlClient client = new OmbControlClient();
        try {
            client.connect();
        } catch (Exception e) {
            client.close();
            throw new MbException(10, (byte) 0);
        }
        return client;
    }
}
