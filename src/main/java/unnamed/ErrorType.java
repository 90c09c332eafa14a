package unnamed;

/** Why an end-to-end message failed, as recorded in the statistics. */
public final class ErrorType {

    public static final ErrorType INVALID_KEY = new ErrorType(1);
    public static final ErrorType INVALID_MESSAGE = new ErrorType(2);
    public static final ErrorType INVALID_PREKEY = new ErrorType(3);
    public static final ErrorType NO_SESSION = new ErrorType(4);
    public static final ErrorType DUPLICATE_MESSAGE = new ErrorType(5);
    public static final ErrorType UNTRUSTED_IDENTITY = new ErrorType(6);
    public static final ErrorType INVALID_VERSION = new ErrorType(7);
    public static final ErrorType STORE_ERROR = new ErrorType(8);
    public static final ErrorType ENCRYPTION_FAILED = new ErrorType(9);
    public static final ErrorType INVALID_PAYLOAD = new ErrorType(10);
    public static final ErrorType ZERO_LENGTH = new ErrorType(11);
    public static final ErrorType BAD_KEY_LENGTH = new ErrorType(12);
    public static final ErrorType BAD_URL = new ErrorType(13);
    public static final ErrorType BAD_MIME_TYPE = new ErrorType(14);
    public static final ErrorType BAD_HASH_LENGTH = new ErrorType(15);

    public final double code;

    private ErrorType(double code) {
        this.code = code;
    }
}
