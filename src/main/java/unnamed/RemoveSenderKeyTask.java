package unnamed;

import java.util.Vector;

/** Forgets the sender keys of the given members of a group, so that new ones are made and sent. */
final class RemoveSenderKeyTask extends SendTask {

    private final KeyManager owner;
    private final String groupJid;
    private final Vector senders;

    RemoveSenderKeyTask(KeyManager owner, String name, String groupJid, Vector senders) {
        super(name);
        this.owner = owner;
        this.groupJid = groupJid;
        this.senders = senders;
    }

    public final boolean run() {
        KeyManager.getStore(owner).getSenderKeyStore().invalidate(groupJid, senders);
        return true;
    }
}
