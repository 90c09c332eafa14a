package unnamed;

/** The contact got our message: it needs no retry any more. */
final class MsgRcvdByTargetTask extends SendTask {

    private final KeyManager owner;
    private final MessageKey key;

    MsgRcvdByTargetTask(KeyManager owner, String name, MessageKey key) {
        super(name);
        this.owner = owner;
        this.key = key;
    }

    public final boolean run() {
        synchronized (KeyManager.getLock(owner)) {
            KeyManager.getSenderRetries(owner).remove(key);
        }
        return true;
    }
}
