package unnamed;

/**
 * Answers a received message once it is stored: sends the receipt for it
 * (an error receipt naming the unknown tags, if it had any) and the ack of
 * the stanza that carried it. Run as the DoneCallback of the storing task;
 * subclasses add their own work to dispatch().
 */
public class Task implements DoneCallback {
    public final Message message;
    private final DeliveryOptions listener;
    private final int[] unknownTags;

    public Task(Message message, DeliveryOptions listener, int[] unknownTags) {
        this.message = message;
        this.listener = listener;
        this.unknownTags = unknownTags;
    }

    public final void onComplete() {
        dispatch();
    }

    public void dispatch() {
        perform();
    }

    public final void perform() {
        MainController controller = MainController.getInstance();

        synchronized (controller.stanzaLock) {
            controller.sendingFlag = true;
            StanzaProcessor processor = controller.getStanzaProcessor();

            if (processor != null) {
                if (this.unknownTags != null) {
                    try {
                        processor.sendUnknownTagsReceipt(this.message, this.unknownTags);
                    } catch (java.io.IOException e) {
                        AppUtils.logEntry(0L, new Object[] { "unknown tags receipt", String.valueOf(this.message.key), e });
                    }
                } else {
                    processor.sendReceiptForMessage(this.message, null,
                        this.message.cipher != null || this.message.senderKeyCipher != null);
                }

                if (this.listener != null) {
                    processor.sendAck(this.listener, true);
                }
            } else {
                AppUtils.logEntry(-1838224563704590532L, new Object[] { String.valueOf(this.message.key) });
            }

            controller.sendingFlag = false;
        }
    }
}
