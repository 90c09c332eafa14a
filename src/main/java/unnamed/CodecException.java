package unnamed;

/**
 * Unchecked exception that may carry a message.
 */
public final class CodecException extends RuntimeException {
  public CodecException(String msg) {
    super(msg);
  }

  public CodecException() {
  }
}
