package unnamed;

/**
 * SHA-1 (FIPS 180-4), carried with the program since not every phone has a
 * MessageDigest for it.
 */
public final class Digest2 implements Digest {

    private static final int DIGEST_LENGTH = 20;

    private final int[] h = new int[5];
    private final int[] w = new int[80];
    private final byte[] block = new byte[64];
    private int blockLen;
    private long byteCount;

    public Digest2() {
        reset();
    }

    public final int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public final void reset() {
        h[0] = 0x67452301;
        h[1] = 0xefcdab89;
        h[2] = 0x98badcfe;
        h[3] = 0x10325476;
        h[4] = 0xc3d2e1f0;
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
        for (int i = 0; i < 5; i++) {
            out[outOff + i * 4] = (byte) (h[i] >>> 24);
            out[outOff + i * 4 + 1] = (byte) (h[i] >>> 16);
            out[outOff + i * 4 + 2] = (byte) (h[i] >>> 8);
            out[outOff + i * 4 + 3] = (byte) h[i];
        }
        reset();
        return DIGEST_LENGTH;
    }

    public final byte[] digest() {
        byte[] out = new byte[DIGEST_LENGTH];
        doFinal(out, 0);
        return out;
    }

    private void processBlock() {
        for (int t = 0; t < 16; t++) {
            w[t] = ((block[t * 4] & 0xff) << 24) | ((block[t * 4 + 1] & 0xff) << 16)
                    | ((block[t * 4 + 2] & 0xff) << 8) | (block[t * 4 + 3] & 0xff);
        }
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (x << 1) | (x >>> 31);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int t = 0; t < 80; t++) {
            int f, k;
            if (t < 20) {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            } else if (t < 40) {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            } else if (t < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            } else {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            int temp = ((a << 5) | (a >>> 27)) + f + e + k + w[t];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
    }
}
