package unnamed;

/** Stored data that should always decode but did not. */
public final class IoRuntimeException extends RuntimeException {

    public IoRuntimeException(Throwable cause) {
        super(String.valueOf(cause));
    }
}
