package unnamed;

/**
 * A chain key of the ratchet: each step gives the keys of one message and the
 * next chain key, both by HMAC-SHA256 of the chain key.
 */
public final class MessageChainKey {

    private static final byte[] MESSAGE_KEY_SEED = { 0x01 };
    private static final byte[] CHAIN_KEY_SEED = { 0x02 };

    private final KeyDerivation kdf;
    private final byte[] key;
    private final int index;

    public MessageChainKey(KeyDerivation kdf, byte[] key, int index) {
        this.kdf = kdf;
        this.key = key;
        this.index = index;
    }

    public final byte[] getKey() {
        return key;
    }

    public final int getIndex() {
        return index;
    }

    public final MessageChainKey getNextChainKey() {
        return new MessageChainKey(kdf, KeyDerivation.mac(key, CHAIN_KEY_SEED), index + 1);
    }

    public final MessageKeys getMessageKeys() {
        byte[] inputKeyMaterial = KeyDerivation.mac(key, MESSAGE_KEY_SEED);
        byte[] keyMaterial = kdf.deriveSecrets(inputKeyMaterial, "WhisperMessageKeys".getBytes(), 80);
        byte[] cipherKey = new byte[32];
        byte[] macKey = new byte[32];
        byte[] iv = new byte[16];
        System.arraycopy(keyMaterial, 0, cipherKey, 0, 32);
        System.arraycopy(keyMaterial, 32, macKey, 0, 32);
        System.arraycopy(keyMaterial, 64, iv, 0, 16);
        return new MessageKeys(cipherKey, macKey, iv, index);
    }
}
