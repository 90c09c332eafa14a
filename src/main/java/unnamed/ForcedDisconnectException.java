package unnamed;

/**
 * The server ended the session because the account logged in elsewhere.
 */
public final class ForcedDisconnectException extends ConnectionException {

    public ForcedDisconnectException(String stanza) {
        super(null, stanza);
    }
}
