package unnamed;

/** The contact cannot take encrypted messages: the message is sent again in plaintext. */
final class PlaintextReceiptTask extends SendTask {

    private final KeyManager owner;
    private final MessageKey key;
    private final DeliveryOptions options;

    PlaintextReceiptTask(KeyManager owner, String name, MessageKey key, DeliveryOptions options) {
        super(name);
        this.owner = owner;
        this.key = key;
        this.options = options;
    }

    public final boolean run() {
        Message message = new Message(key);
        MainController.getInstance().sendMessage(message, true, new RetryDispatchCallback(owner, message));
        MainController.getInstance().setIndicatorActive(options, true, false);
        return true;
    }
}
