package unnamed;

/**
 * Our long-term identity: the identity key and its private key.
 */
public final class IdentityKeyPair {

    private final EcPrivateKey key;
    private final EcSecretKey privateKey;

    public IdentityKeyPair(EcPrivateKey key, EcSecretKey privateKey) {
        this.key = key;
        this.privateKey = privateKey;
    }

    public final EcPrivateKey getKey() {
        return key;
    }

    public final EcSecretKey getPrivateKey() {
        return privateKey;
    }
}
