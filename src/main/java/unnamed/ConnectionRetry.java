/*
 * Opens a client connection and parses its version, retrying on I/O failure for up to a minute,
 * then initializes it; the client is closed whenever an attempt or the initialization fails.
 */
package unnamed;

import java.io.IOException;

public final class ConnectionRetry {
    public static ClientApi connect(String address, String name) throws MbException {
        // The five reserved arguments are always passed as null.
        return ConnectionRetry.connectWithRetry(address, name, null, null, null, null, null);
    }

    private static ClientApi connectWithRetry(String address, String name, String reserved1, String reserved2, String reserved3, String reserved4, String reserved5) throws MbException {
        OmbClient client = null;
        long startTime = System.currentTimeMillis();
        // retry for up to a minute, pausing ten seconds after each failed attempt
        while (client == null && System.currentTimeMillis() - startTime < 60000L) {
            try {
                client = new OmbClient(address, name);
                client.parseVersion();
            } catch (IOException e) {
                if (client != null) {
                    client.close();
                }
                client = null;
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException interruptedException) {}
            }
        }
        // If every attempt fails at once, attempts start at about 0, 10, 20, 30, 40 and 50 seconds
        // before this error is thrown.
        if (client == null) {
            throw new MbException(10, (byte) 0);
        }
        try {
            client.initialize();
            return client;
        } catch (MbException e) {
            client.close();
            throw e;
        }
    }
}
