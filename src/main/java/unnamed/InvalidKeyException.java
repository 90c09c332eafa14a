package unnamed;

/** A key that cannot be decoded or used. */
public final class InvalidKeyException extends Exception {

    public InvalidKeyException(String message) {
        super(message);
    }
}
