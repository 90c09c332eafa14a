package unnamed;

/** A pre-key id that is not in the store. */
public final class InvalidPreKeyException extends RetryableDecryptException {

    public InvalidPreKeyException(String message) {
        super(message);
    }
}
