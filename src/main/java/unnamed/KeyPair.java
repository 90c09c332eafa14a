package unnamed;

public final class KeyPair {

    private final EcPublicKey publicKey;
    private final EcSecretKey privateKey;

    public KeyPair(EcPublicKey publicKey, EcSecretKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public final EcPublicKey getPublicKey() {
        return publicKey;
    }

    public final EcSecretKey getPrivateKey() {
        return privateKey;
    }
}
