package unnamed;

/** Makes a new signed pre-key and sends it to the server. */
final class RotateSignedPreKeyTask extends SendTask {

    private final KeyManager owner;

    RotateSignedPreKeyTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        Config store = KeyManager.getStore(owner);
        IdentityKeyPair identityKeyPair = store.getIdentityKeyPair();
        if (identityKeyPair == null || store.getIdentityStore().generatePreKey("self", identityKeyPair) == null) {
            AppUtils.logEntry(3371286426591536049L, new Object[] { String.valueOf(identityKeyPair != null) });
            return true;
        }
        SignedPreKey signedPreKey = store.getIdentityStore().getLatestPayload();
        StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
        if (stanzaProcessor == null || signedPreKey == null) {
            AppUtils.logEntry(3371286426591536049L, new Object[] { String.valueOf(stanzaProcessor != null) });
            return true;
        }
        synchronized (MainController.getInstance().lock) {
            MainController.getInstance().busy = true;
            stanzaProcessor.rotateSignedPreKey(signedPreKey);
            MainController.getInstance().busy = false;
        }
        return true;
    }
}
