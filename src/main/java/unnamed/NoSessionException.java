package unnamed;

/** A message for a session we do not have. */
public final class NoSessionException extends RetryableDecryptException {

    public NoSessionException(String message) {
        super(message);
    }
}
