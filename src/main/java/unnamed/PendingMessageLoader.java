package unnamed;

/**
 * Reads a message kept in the chat's shadow file, where messages are put
 * while the chat's data file is being rewritten.
 */
final class PendingMessageLoader extends NetTask {

    private final MessageKey key;

    /** The message read, or null. */
    public Message message;

    public PendingMessageLoader(MessageKey key) {
        super("load pending " + key, null);
        this.key = key;
    }

    public final boolean run() {
        long offset = GetMessageTask.locateOffset(key, -1L, true);
        if (offset == GetMessageTask.READ_ERROR) {
            return false;
        }
        if (offset >= 0) {
            message = GetMessageTask.readMessageAt(FileCache.shadowName(key.jid), offset, key);
        }
        return true;
    }
}
