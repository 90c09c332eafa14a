package unnamed;

/**
 * A pre-key as it goes over the wire: 3-byte id, 32-byte public key and, for a
 * signed pre-key, the 64-byte signature.
 */
public final class SignedPreKey {

    public final byte[] id;
    public final byte[] value;
    public final byte[] signature;

    public SignedPreKey(byte[] id, byte[] value, byte[] signature) {
        this.id = id;
        this.value = value;
        this.signature = signature;
    }
}
