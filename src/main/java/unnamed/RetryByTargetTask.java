package unnamed;

/**
 * The contact could not decrypt our message and asks for it again: a session
 * set up before the contact's registration changed is dropped (the next send
 * sets up a new one), then the message is sent again.
 */
final class RetryByTargetTask extends SendTask {

    private final KeyManager owner;
    private final boolean v2Sender;
    private final DeliveryOptions options;
    private final MessageKey key;
    private final byte[] registrationId;
    private final int count;

    RetryByTargetTask(KeyManager owner, String name, boolean v2Sender, DeliveryOptions options, MessageKey key,
                      byte[] registrationId, int count) {
        super(name);
        this.owner = owner;
        this.v2Sender = v2Sender;
        this.options = options;
        this.key = key;
        this.registrationId = registrationId;
        this.count = count;
    }

    public final boolean run() {
        String target = v2Sender ? options.participant : key.jid;
        RetryServerRejectTask.dropStaleSession(KeyManager.getStore(owner), target, registrationId);
        Message message = new Message(key);
        if (v2Sender) {
            message.ackTarget = options.participant;
        }
        message.retryLevel = count;
        MainController.getInstance().sendMessage(message, false, new RetryDispatchCallback(owner, message));
        MainController.getInstance().setIndicatorActive(options, true, false);
        return true;
    }
}
