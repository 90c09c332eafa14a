/*
 * Runs on its own SafeThread. Its execute sends the prepared ack bytes for the owner task's
 * message key to the URL that was passed in as recipient.
 */
package unnamed;

final class DocumentAckWriter extends SafeThread
{
    private final String recipient;
    private final byte[] data;
    private final IncomingMessageCallback owner;

    DocumentAckWriter(IncomingMessageCallback owner, String threadName, String recipient, byte[] data)
    {
        super(threadName);
        this.owner = owner;
        this.recipient = recipient;
        this.data = data;
    }

    public final void execute()
    {
        MediaDownloadManager.sendAck(this.owner.task.message.key, this.recipient, this.data);
    }
}
