package unnamed;

/**
 * The part that SHA-1 (Digest2) and SHA-256 (Digest3) share: 64-byte blocks,
 * the length padding of FIPS 180-4 and the big-endian output of the state.
 */
abstract class BlockDigest implements Digest {

    protected final int[] h;
    protected final int[] w;
    protected final byte[] block = new byte[64];
    private int blockLen;
    private long byteCount;

    BlockDigest(int words, int schedule) {
        h = new int[words];
        w = new int[schedule];
    }

    /** Sets the initial state words; called by reset. */
    protected abstract void initState();

    /** Mixes the full block into the state. */
    protected abstract void processBlock();

    public final int getDigestSize() {
        return h.length * 4;
    }

    public final void reset() {
        initState();
        blockLen = 0;
        byteCount = 0;
    }

    public final void update(byte b) {
        block[blockLen++] = b;
        byteCount++;
        if (blockLen == 64) {
            processBlock();
            blockLen = 0;
        }
    }

    public final void update(byte[] in, int off, int len) {
        while (len > 0 && blockLen != 0) {
            update(in[off++]);
            len--;
        }
        while (len >= 64) {
            System.arraycopy(in, off, block, 0, 64);
            processBlock();
            byteCount += 64;
            off += 64;
            len -= 64;
        }
        while (len > 0) {
            update(in[off++]);
            len--;
        }
    }

    public final void update(byte[] in) {
        update(in, 0, in.length);
    }

    public final int doFinal(byte[] out, int outOff) {
        long bitLength = byteCount << 3;
        update((byte) 0x80);
        while (blockLen != 56) {
            update((byte) 0);
        }
        for (int i = 7; i >= 0; i--) {
            update((byte) (bitLength >>> (i * 8)));
        }
        for (int i = 0; i < h.length; i++) {
            out[outOff + i * 4] = (byte) (h[i] >>> 24);
            out[outOff + i * 4 + 1] = (byte) (h[i] >>> 16);
            out[outOff + i * 4 + 2] = (byte) (h[i] >>> 8);
            out[outOff + i * 4 + 3] = (byte) h[i];
        }
        reset();
        return h.length * 4;
    }

    public final byte[] digest() {
        byte[] out = new byte[h.length * 4];
        doFinal(out, 0);
        return out;
    }
}
