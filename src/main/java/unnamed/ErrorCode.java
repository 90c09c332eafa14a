package unnamed;

/**
 * The error status of a Messaging Broker result event.
 */
public final class ErrorCode {

    /** The status code, 0 for no error. */
    public final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Returns the error of the given status code.
     */
    public static ErrorCode fromCode(int code) {
        return new ErrorCode(code);
    }
}
