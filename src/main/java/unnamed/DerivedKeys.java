package unnamed;

/**
 * 64 bytes of key material split into the next root key and a chain key.
 */
public final class DerivedKeys {

    private final byte[] rootKey;
    private final byte[] chainKey;

    public DerivedKeys(byte[] okm) {
        byte[][] keys = ByteUtils.split(okm, 32, 32);
        this.rootKey = keys[0];
        this.chainKey = keys[1];
    }

    public final byte[] getRootKey() {
        return rootKey;
    }

    public final byte[] getChainKey() {
        return chainKey;
    }
}
