package unnamed;

/**
 * A JSON text could not be read, or a value it should have is missing or of another type.
 */
public final class XmlException extends RuntimeException {

    public XmlException(String message) {
        super(message);
    }
}
