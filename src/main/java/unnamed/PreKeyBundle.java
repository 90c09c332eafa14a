/*
 * Carries pre-key ids, public keys, a signature and a record, all fixed by the constructor and
 * read back only through getters, since there are no setters.
 */
package unnamed;

public final class PreKeyBundle {

    private int reserved;
    private int preKeyId;
    private int signedPreKeyId;
    private EcPublicKey identityKey;
    private int kyberPreKeyId;
    private EcPublicKey kyberPublicKey;
    /**
     * The array is stored and returned without copying, so changing either the array passed in or
     * the array returned also changes the bundle's signature.
     */
    private byte[] signature;
    private EcPrivateKey kyberRecord;

    // the second argument is not stored
    public PreKeyBundle(int preKeyId, int unusedReserved, int signedPreKeyId, EcPublicKey identityKey, int kyberPreKeyId,
                        EcPublicKey kyberPublicKey, byte[] signature, EcPrivateKey kyberRecord) {
        this.preKeyId = preKeyId;
        this.reserved = 0;
        this.signedPreKeyId = signedPreKeyId;
        this.identityKey = identityKey;
        this.kyberPreKeyId = kyberPreKeyId;
        this.kyberPublicKey = kyberPublicKey;
        this.signature = signature;
        this.kyberRecord = kyberRecord;
    }

    public int getSignedPreKeyId() {
        return signedPreKeyId;
    }

    public EcPublicKey getIdentityKey() {
        return identityKey;
    }

    public int getKyberPreKeyId() {
        return kyberPreKeyId;
    }

    public EcPublicKey getKyberPublicKey() {
        return kyberPublicKey;
    }

    public byte[] getSignature() {
        return signature;
    }

    public EcPrivateKey getKyberRecord() {
        return kyberRecord;
    }

    public int getPreKeyId() {
        return preKeyId;
    }
}
