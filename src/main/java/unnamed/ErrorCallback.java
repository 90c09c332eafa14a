package unnamed;

/**
 * Told when a request to the server fails.
 */
public interface ErrorCallback {

    /** @param error the error code the server gave, or a negative code for a local failure */
    void onError(int error);
}
