/*
 * Receives connection status updates as two ints and authentication-failure notices.
 */
package unnamed;

public interface ProgressListener {
    void onConnectionStatus(int i, int i2);

    void onAuthFailed();
}
