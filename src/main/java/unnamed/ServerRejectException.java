package unnamed;

/**
 * The server refused the login for good, with a code saying why.
 */
public final class ServerRejectException extends ConnectionException {

    private final int code;

    public ServerRejectException(int code, String stanza) {
        super(null, stanza);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
