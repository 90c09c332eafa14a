package unnamed;

/** The server took our pre-keys: they count as sent, and the retries that waited for them go out. */
final class SetPreKeySuccessTask extends SendTask {

    private final KeyManager owner;
    private final byte[] registrationId;

    SetPreKeySuccessTask(KeyManager owner, String name, byte[] registrationId) {
        super(name);
        this.owner = owner;
        this.registrationId = registrationId;
    }

    public final boolean run() {
        AppUtils.logEntry(-1317566233785071106L, new Object[] { String.valueOf(ByteUtils.readInt24(registrationId, 1)) });
        KeyManager.getStore(owner).getPreKeyStore().finishGeneration();
        KeyManager.getFetchedKeys(owner).remove("self");
        KeyManager.resetRetryCount(owner, 0);
        KeyManager.sendPendingRetriesFor(owner);
        return true;
    }
}
