package unnamed;

/** A message that is malformed or does not authenticate. */
public final class InvalidMessageException extends RetryableDecryptException {

    public InvalidMessageException(String message) {
        super(message);
    }
}
