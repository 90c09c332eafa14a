package unnamed;

/**
 * A Curve25519 public key. Serialized as the type byte 0x05 and the 32 key bytes.
 */
public final class EcPublicKey {

    static final int DJB_TYPE = 0x05;

    private final byte[] publicKey;

    EcPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public final byte[] serialize() {
        byte[] out = new byte[publicKey.length + 1];
        out[0] = (byte) DJB_TYPE;
        System.arraycopy(publicKey, 0, out, 1, publicKey.length);
        return out;
    }

    final byte[] getPublicKey() {
        return publicKey;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof EcPublicKey)) return false;
        return !AppUtils.bytesDiffer(publicKey, ((EcPublicKey) other).publicKey);
    }

    public final int hashCode() {
        int h = 0;
        for (int i = 0; i < 4; i++) {
            h = (h << 8) | (publicKey[i] & 0xff);
        }
        return h;
    }
}
