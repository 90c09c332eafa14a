package unnamed;

/**
 * Checks the server's digest of our keys (SHA-1 over our identity key, the
 * signed pre-key and its signature, and the one-time pre-keys it has) against
 * our own; when they differ, or the registration id or signed pre-key is not
 * ours, our keys are uploaded again.
 */
final class GetPreKeyDigestTask extends SendTask {

    private final KeyManager owner;
    private final byte keyType;
    private final byte[] registrationId;
    private final byte[] signedPreKeyId;
    private final byte[][] preKeyIds;
    private final byte[] hash;

    GetPreKeyDigestTask(KeyManager owner, String name, byte keyType, byte[] registrationId, byte[] signedPreKeyId,
                        byte[][] preKeyIds, byte[] hash) {
        super(name);
        this.owner = owner;
        this.keyType = keyType;
        this.registrationId = registrationId;
        this.signedPreKeyId = signedPreKeyId;
        this.preKeyIds = preKeyIds;
        this.hash = hash;
    }

    public final boolean run() {
        Config store = KeyManager.getStore(owner);
        IdentityKeyPair identityKeyPair = store.getIdentityKeyPair();
        SignedPreKey signedPreKey = store.getIdentityStore().getLatestPayload();
        boolean valid = identityKeyPair != null && signedPreKey != null && keyType == EcPublicKey.DJB_TYPE
                && !AppUtils.bytesDiffer(registrationId, ByteUtils.encodePublicKey(store.getRegistrationId()))
                && !AppUtils.bytesDiffer(signedPreKeyId, signedPreKey.id);
        if (valid) {
            Digest2 digest = new Digest2();
            byte[] identityKey = identityKeyPair.getKey().toBytes();
            digest.update(identityKey, 1, identityKey.length - 1);
            digest.update(signedPreKey.value, 0, signedPreKey.value.length);
            digest.update(signedPreKey.signature, 0, signedPreKey.signature.length);
            int[] ids = KeyManager.toIntArrayFor(owner, preKeyIds);
            int found = store.getPreKeyStore().updateDigest(digest, ids);
            byte[] ours = new byte[digest.getDigestSize()];
            digest.doFinal(ours, 0);
            valid = found == ids.length && !AppUtils.bytesDiffer(ours, hash);
        }
        AppUtils.logEntry(-4152932411117447417L, new Object[] { String.valueOf(valid), String.valueOf(preKeyIds.length) });
        if (!valid) {
            owner.resetSession();
        } else {
            // the server has our keys as they are: the messages we could not decrypt are asked for again
            KeyManager.sendPendingRetriesFor(owner);
        }
        return true;
    }
}
