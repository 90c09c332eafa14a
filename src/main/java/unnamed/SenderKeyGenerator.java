package unnamed;

/**
 * Sets up group sender keys: makes our own sender key for a group and stores
 * the sender keys other members send us.
 */
public final class SenderKeyGenerator {

    private final SenderKeyStore store;

    public SenderKeyGenerator(SenderKeyStore store) {
        this.store = store;
    }

    /** Stores a member's sender key; one we have already is not stored again. */
    public final void process(SenderKeyName senderKeyName, PreKeyBundleInput message)
            throws DuplicateMessageException, UntrustedIdentityException {
        synchronized (store) {
            SenderKeyData record = store.loadKey(senderKeyName);
            if (record.getSenderKeyState(message.getId()) != null) {
                throw new DuplicateMessageException("sender key " + message.getId() + " already known");
            }
            record.addSenderKeyState(message.getId(), message.getIteration(), message.getChainKey(), message.getSignatureKey());
            store.storeKey(senderKeyName, record);
        }
    }

    /** Our sender key for the group, made if we have none, as it is sent to the members. */
    public final PreKeyBundleInput generate(SenderKeyName senderKeyName, HashPrng random) {
        synchronized (store) {
            SenderKeyData record = store.loadKey(senderKeyName);
            if (record.isEmpty()) {
                byte[] chainKey = new byte[32];
                random.nextBytes(chainKey);
                int keyId = random.nextInt(Limits.MAX_VALUE);
                record.setSenderKeyState(keyId, 0, chainKey, KeyGenerator.generateKeyPair(new HashPrngSource(random)));
                store.storeKey(senderKeyName, record);
            }
            SenderKeyState state = record.getSenderKeyState();
            return new PreKeyBundleInput(state.getKeyId(), state.getIteration(), state.getChainKey(),
                    state.getSigningKeyPublic());
        }
    }
}
