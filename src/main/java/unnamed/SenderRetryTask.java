package unnamed;

/** A message that could not be decrypted and waits for our pre-keys to be uploaded before we ask for it again. */
final class SenderRetryTask extends SendTask {

    private final KeyManager owner;
    private final Message message;

    SenderRetryTask(KeyManager owner, Message message) {
        super("AX_SENDER_RETRY");
        this.owner = owner;
        this.message = message;
    }

    public final boolean run() {
        owner.retryMessage(message);
        return true;
    }
}
