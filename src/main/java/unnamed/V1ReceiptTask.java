package unnamed;

/** A server account takes only version 1 payloads: the message is sent again in plaintext. */
final class V1ReceiptTask extends SendTask {

    private final KeyManager owner;
    private final boolean serverJid;
    private final MessageKey key;
    private final DeliveryOptions options;

    V1ReceiptTask(KeyManager owner, String name, boolean serverJid, MessageKey key, DeliveryOptions options) {
        super(name);
        this.owner = owner;
        this.serverJid = serverJid;
        this.key = key;
        this.options = options;
    }

    public final boolean run() {
        AppUtils.logEntry(1468123690915458166L, new Object[] { String.valueOf(key), String.valueOf(serverJid) });
        Message message = new Message(key);
        MainController.getInstance().sendMessage(message, true, new RetryDispatchCallback(owner, message));
        MainController.getInstance().setIndicatorActive(options, true, false);
        return true;
    }
}
