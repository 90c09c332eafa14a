package unnamed;

import java.io.IOException;

/**
 * Control connection to the Messaging Broker server of the Notifications
 * Enabler, used to ask a running enabler to exit (before it is updated).
 */
public final class OmbControlClient extends BaseClient {

    OmbControlClient() {
        super("localmsg://nokia.ombserver", "2.3");
    }

    /**
     * Asks the server to shut down. A server that closes the connection
     * without answering has shut down too.
     *
     * @throws MbException if the server refuses.
     */
    public final void sendShutdown() throws MbException {
        int status;
        try {
            BebWriter writer = new BebWriter();
            long transactionId = nextRequestId();
            writer.startStruct("event");
            writer.writeAsciiString("name", "Shutdown");
            writer.writeULong("trans_id", transactionId);
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId, 5000L);
            status = response.expectName("status").getInt();
        } catch (IOException e) {
            return;
        } catch (ServiceException e) {
            status = 7;
        }
        if (status != 0) {
            throw new MbException(status, (byte) 0);
        }
    }
}
