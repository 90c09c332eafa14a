package unnamed;

/**
 * Keys expanded from a media key with HKDF for one kind of media (the kind's
 * info bytes): IV, AES key, MAC key and reference key, 112 bytes in all.
 */
public final class DerivedKey {

    private static final int LENGTH = 112;

    private final byte[] keys;

    private DerivedKey(byte[] keys) {
        this.keys = keys;
    }

    public static DerivedKey create(byte[] mediaKey, byte[] info) {
        return new DerivedKey(new KeyDerivation().deriveSecrets(mediaKey, info, LENGTH));
    }

    public final byte[] toBytes() {
        return keys;
    }
}
