package unnamed;

/**
 * Puts a message sent to a broadcast list into the chat of each recipient,
 * as sent by us with the id of the broadcast message.
 */
final class BroadcastHistoryWriter extends NetTask {

    private final MessagingService service;
    private final Message message;
    private final String[] recipients;
    private final DoneCallback progress;

    /** The next recipient to write. */
    private int next;

    public BroadcastHistoryWriter(MessagingService service, Message message, String[] recipients,
                                  Cancelable cancelable, DoneCallback progress, DoneCallback done) {
        super("broadcast history of " + message.key, done, null, cancelable);
        this.service = service;
        this.message = message;
        this.recipients = recipients;
        this.progress = progress;
    }

    public final boolean run() {
        for (; next < recipients.length; next++) {
            if (cancelable != null && cancelable.isCancelled()) {
                AppUtils.logEntry(-734415983014265107L, new Object[]{String.valueOf(message.key),
                        String.valueOf(next)});
                return true;
            }
            Message copy = MessageCodec.copyMessage(message, null, true);
            copy.key = new MessageKey(recipients[next], true, message.key.id);
            copy.broadcast = true;
            if (!new PutMessageJob(service, copy, cancelable, null).run()) {
                return false;
            }
            if (progress != null) {
                progress.onComplete();
            }
        }
        return true;
    }

    public final int remainingWork() {
        return (recipients.length - next) * message.size();
    }
}
