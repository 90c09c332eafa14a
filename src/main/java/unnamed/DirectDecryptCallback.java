/*
 * Stores the decrypted bytes unchanged as the message data, sets the task's needsRetry flag and
 * passes the message on for delivery.
 */
package unnamed;

final class DirectDecryptCallback implements DecryptCallback
{
    private final MessageDecryptTask task;

    DirectDecryptCallback(MessageDecryptTask task)
    {
        this.task = task;
    }

    public final void deliver(byte[] bytes)
    {
        this.task.message.setData(bytes);
        this.task.needsRetry = true;
        MainController.getInstance().deliverMessage(this.task.message);
    }
}
