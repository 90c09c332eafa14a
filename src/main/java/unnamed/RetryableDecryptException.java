package unnamed;

/** A message that could not be decrypted now and may be sent again by its sender. */
public class RetryableDecryptException extends Exception {

    public RetryableDecryptException(String message) {
        super(message);
    }
}
