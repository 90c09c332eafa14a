package unnamed;

/**
 * A Curve25519 private key, the 32 key bytes.
 */
public final class EcSecretKey {

    private final byte[] privateKey;

    EcSecretKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public final byte[] serialize() {
        return privateKey;
    }
}
