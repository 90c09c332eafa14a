package unnamed;

/**
 * HKDF (RFC 5869) with HMAC-SHA256; the expand counter starts at 1.
 */
public final class KeyDerivation {

    private static final int HASH_OUTPUT_SIZE = 32;

    public final byte[] deriveSecrets(byte[] inputKeyMaterial, byte[] info, int outputLength) {
        return deriveSecrets(inputKeyMaterial, new byte[HASH_OUTPUT_SIZE], info, outputLength);
    }

    public final byte[] deriveSecrets(byte[] inputKeyMaterial, byte[] salt, byte[] info, int outputLength) {
        byte[] prk = mac(salt, inputKeyMaterial);
        return expand(prk, info, outputLength);
    }

    private static byte[] expand(byte[] prk, byte[] info, int outputLength) {
        int iterations = (outputLength + HASH_OUTPUT_SIZE - 1) / HASH_OUTPUT_SIZE;
        byte[] result = new byte[outputLength];
        byte[] previous = new byte[0];
        int written = 0;
        for (int i = 1; i <= iterations; i++) {
            Hmac mac = new Hmac(prk);
            mac.update(previous, 0, previous.length);
            if (info != null) {
                mac.update(info, 0, info.length);
            }
            mac.update(new byte[] { (byte) i }, 0, 1);
            previous = new byte[HASH_OUTPUT_SIZE];
            mac.doFinal(previous, 0);
            int n = Math.min(HASH_OUTPUT_SIZE, outputLength - written);
            System.arraycopy(previous, 0, result, written, n);
            written += n;
        }
        return result;
    }

    static byte[] mac(byte[] key, byte[] data) {
        Hmac mac = new Hmac(key);
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
