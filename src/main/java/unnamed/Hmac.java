package unnamed;

/**
 * HMAC-SHA256 (RFC 2104) over {@link Digest3}.
 */
public final class Hmac {

    private static final int BLOCK_LENGTH = 64;

    private final Digest3 digest = new Digest3();
    private final byte[] inputPad = new byte[BLOCK_LENGTH];
    private final byte[] outputPad = new byte[BLOCK_LENGTH];

    public Hmac(byte[] key) {
        byte[] k = key;
        if (k.length > BLOCK_LENGTH) {
            digest.update(k, 0, k.length);
            k = new byte[digest.getDigestSize()];
            digest.doFinal(k, 0);
        }
        for (int i = 0; i < BLOCK_LENGTH; i++) {
            byte b = i < k.length ? k[i] : 0;
            inputPad[i] = (byte) (b ^ 0x36);
            outputPad[i] = (byte) (b ^ 0x5c);
        }
        digest.update(inputPad, 0, BLOCK_LENGTH);
    }

    public final int getMacSize() {
        return digest.getDigestSize();
    }

    public final void update(byte[] in, int off, int len) {
        digest.update(in, off, len);
    }

    /** Writes the MAC to out and makes the object ready for the next message under the same key. */
    public final int doFinal(byte[] out, int outOff) {
        byte[] inner = new byte[digest.getDigestSize()];
        digest.doFinal(inner, 0);
        digest.update(outputPad, 0, BLOCK_LENGTH);
        digest.update(inner, 0, inner.length);
        int len = digest.doFinal(out, outOff);
        digest.update(inputPad, 0, BLOCK_LENGTH);
        return len;
    }
}
