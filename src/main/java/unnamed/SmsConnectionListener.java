package unnamed;

/**
 * Told by an {@link SmsConnection} of what it receives.
 */
public interface SmsConnectionListener {
    /** The connection is about to listen. */
    void logBegin();

    /** The port it listens on. */
    void logValue(int port);

    /** A message came from this address. */
    void logMessage(String address);

    /** A message came, of any kind. */
    void markReceived(boolean received);

    /** A text message came; id names it for {@link SmsConnection#markHandled}. */
    void onSmsReceived(String text, long id);

    /** The connection no longer listens. */
    void logEnd();
}
