package unnamed;

/** While offline: makes a batch of pre-keys ahead, so that a full set is ready to upload. */
final class CreateAdditionalPreKeysTask extends SendTask {

    private final KeyManager owner;

    CreateAdditionalPreKeysTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        PreKeyStore preKeyStore = KeyManager.getStore(owner).getPreKeyStore();
        boolean generated = preKeyStore.generateBatch(0, 200);
        AppUtils.logEntry(-6436046101583624375L, new Object[] { String.valueOf(generated), String.valueOf(preKeyStore.getGeneratedCount()) });
        KeyManager.clearAdditionalKeysPending(owner, false);
        return true;
    }
}
