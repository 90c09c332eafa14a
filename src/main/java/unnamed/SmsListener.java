/*
 * Callback for an SMS send, with one method each for success and failure.
 */
package unnamed;

public interface SmsListener {
    void onSuccess();

    void onFailure();
}
