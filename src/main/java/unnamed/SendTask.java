package unnamed;

/**
 * A task for the outgoing queue that sends an encryption (pre-key) request
 * or reply to the server; {@link KeyManager#enqueue} sets the delivery
 * options before it is queued.
 */
public abstract class SendTask extends NetTask {
    /** How the request is delivered; null for the defaults. */
    public DeliveryOptions options;

    public SendTask(String name) {
        super(name, null);
    }
}
