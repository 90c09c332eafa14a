package unnamed;

/**
 * A picture from the phone to be sent in a chat.
 */
final class RequestTask extends TransferTask {

    RequestTask(ChatScreen chat, String path, long size) {
        super(chat, (byte) 1, path, size);
    }
}
