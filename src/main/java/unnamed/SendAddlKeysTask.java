package unnamed;

/** After an encryption failure: makes up the pre-keys to a full set again and uploads them. */
final class SendAddlKeysTask extends SendTask {

    private final KeyManager owner;

    SendAddlKeysTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        PreKeyStore preKeyStore = KeyManager.getStore(owner).getPreKeyStore();
        if (preKeyStore.commitGenerated(0, 200)) {
            KeyManager.sendPreKeysToServerFor(owner);
        }
        return true;
    }
}
