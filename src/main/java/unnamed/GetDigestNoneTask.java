package unnamed;

/** The server has no keys of ours: they are uploaded again. */
final class GetDigestNoneTask extends SendTask {

    private final KeyManager owner;

    GetDigestNoneTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        AppUtils.logEntry(-1929561183493937413L, new Object[0]);
        owner.resetSession();
        return true;
    }
}
