package unnamed;

/** Fetching the contact's pre-keys failed with an error code. */
final class GetPreKeyErrorTask extends SendTask {

    private final KeyManager owner;
    private final String jid;
    private final int code;

    GetPreKeyErrorTask(KeyManager owner, String name, String jid, int code) {
        super(name);
        this.owner = owner;
        this.jid = jid;
        this.code = code;
    }

    public final boolean run() {
        AppUtils.logEntry(-5190637410393322711L, new Object[] { AppUtils.maskJid(jid), String.valueOf(code) });
        KeyManager.getFetchedKeys(owner).remove(jid);
        owner.keyStore.onPrekeyResult(jid, false);
        return true;
    }
}
