package unnamed;

/**
 * A contact's pre-keys arrived: sets up the session with the contact and lets
 * the messages that waited for it go on.
 */
final class GetPreKeySuccessTask extends SendTask {

    private final KeyManager owner;
    private final String jid;
    private final byte[] identity;
    private final byte keyType;
    private final SignedPreKey preKey;
    private final SignedPreKey signedPreKey;
    private final byte[] registrationId;

    GetPreKeySuccessTask(KeyManager owner, String name, String jid, byte[] identity, byte keyType,
                         SignedPreKey preKey, SignedPreKey signedPreKey, byte[] registrationId) {
        super(name);
        this.owner = owner;
        this.jid = jid;
        this.identity = identity;
        this.keyType = keyType;
        this.preKey = preKey;
        this.signedPreKey = signedPreKey;
        this.registrationId = registrationId;
    }

    public final boolean run() {
        boolean success = false;
        try {
            byte[] type = { keyType };
            EcPrivateKey identityKey = new EcPrivateKey(ByteUtils.concat(type, identity), 0);
            int preKeyId = -1;
            EcPublicKey preKeyPublic = null;
            if (preKey != null) {
                preKeyId = ByteUtils.readInt24(preKey.id, 0);
                preKeyPublic = KeyGenerator.decodePublicKey(ByteUtils.concat(type, preKey.value), 0);
            }
            EcPublicKey signedPreKeyPublic = KeyGenerator.decodePublicKey(ByteUtils.concat(type, signedPreKey.value), 0);
            int regId = ((registrationId[0] & 0xff) << 24) | ((registrationId[1] & 0xff) << 16)
                    | ((registrationId[2] & 0xff) << 8) | (registrationId[3] & 0xff);
            PreKeyBundle bundle = new PreKeyBundle(regId, 0, preKeyId, preKeyPublic,
                    ByteUtils.readInt24(signedPreKey.id, 0), signedPreKeyPublic, signedPreKey.signature, identityKey);
            new SessionBuilder(KeyManager.getStore(owner), Config.toProtocolAddress(jid)).process(bundle);
            success = true;
        } catch (InvalidKeyException e) {
            AppUtils.logEntry(-2253904651870227716L, new Object[] { AppUtils.maskJid(jid), String.valueOf(e) });
        } catch (UntrustedIdentityException e) {
            AppUtils.logEntry(-2253904651870227716L, new Object[] { AppUtils.maskJid(jid), String.valueOf(e) });
        }
        KeyManager.getFetchedKeys(owner).remove(jid);
        owner.keyStore.onPrekeyResult(jid, success);
        return true;
    }
}
