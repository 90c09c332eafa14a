package unnamed;

/** A message of a protocol version we do not speak. */
public final class InvalidVersionException extends Exception {

    public InvalidVersionException(String message) {
        super(message);
    }
}
