package unnamed;

/**
 * A long-term identity key: the public half of an identity key pair, as it is
 * stored, sent and compared.
 */
public final class EcPrivateKey {

    private final EcPublicKey point;

    public EcPrivateKey(EcPublicKey point) {
        this.point = point;
    }

    public EcPrivateKey(byte[] bytes, int offset) throws InvalidKeyException {
        this.point = KeyGenerator.decodePublicKey(bytes, offset);
    }

    public final EcPublicKey getPoint() {
        return point;
    }

    public final byte[] toBytes() {
        return point.serialize();
    }

    public final boolean equals(Object other) {
        if (!(other instanceof EcPrivateKey)) return false;
        return point.equals(((EcPrivateKey) other).point);
    }

    public final int hashCode() {
        return point.hashCode();
    }
}
