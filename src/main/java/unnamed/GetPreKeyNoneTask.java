package unnamed;

/** The server has no pre-keys for the contact: the waiting messages cannot be encrypted. */
final class GetPreKeyNoneTask extends SendTask {

    private final KeyManager owner;
    private final String jid;

    GetPreKeyNoneTask(KeyManager owner, String name, String jid) {
        super(name);
        this.owner = owner;
        this.jid = jid;
    }

    public final boolean run() {
        AppUtils.logEntry(6619312830567290735L, new Object[] { AppUtils.maskJid(jid) });
        KeyManager.getFetchedKeys(owner).remove(jid);
        owner.keyStore.onPrekeyResult(jid, false);
        return true;
    }
}
