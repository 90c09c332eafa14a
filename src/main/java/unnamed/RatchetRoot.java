/*
 * Holds a root key and derives from a key agreement the next root plus a fresh message chain key.
 */
package unnamed;

public final class RatchetRoot {

    private final KeyDerivation cipher;
    private final byte[] rootKey;

    public RatchetRoot(KeyDerivation cipher, byte[] rootKey) {
        this.cipher = cipher;
        this.rootKey = rootKey;
    }

    public byte[] getRootKey() {
        return rootKey;
    }

    public Pair deriveSession(EcPublicKey theirPublicKey, KeyPair ourKeyPair) {
        byte[] startHandshakeKey = KeyGenerator.calculateAgreement(theirPublicKey, ourKeyPair.getPrivateKey());

        // The agreement output is mixed with the current root key under the label
        // "WhisperRatchet"; 64 bytes are requested so that DerivedKeys can yield both a new root
        // key and a chain key.
        byte[] keysBuffer = cipher.deriveSecrets(startHandshakeKey, rootKey, "WhisperRatchet".getBytes(), 64);

        DerivedKeys kdf = new DerivedKeys(keysBuffer);
        RatchetRoot root = new RatchetRoot(cipher, kdf.getRootKey());

        // The new chain starts at index 0; this root stays unchanged, and the caller gets the new
        // root and chain as a Pair.
        MessageChainKey chainKey = new MessageChainKey(cipher, kdf.getChainKey(), 0);

        return new Pair(root, chainKey);
    }
}
