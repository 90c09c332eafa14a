package unnamed;

/** A message whose key was already used: it was decrypted before. */
public final class DuplicateMessageException extends Exception {

    public DuplicateMessageException(String message) {
        super(message);
    }
}
