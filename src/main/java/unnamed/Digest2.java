package unnamed;

/**
 * SHA-1 (FIPS 180-4), carried with the program since not every phone has a
 * MessageDigest for it.
 */
public final class Digest2 extends BlockDigest {

    public Digest2() {
        super(5, 80);
        reset();
    }

    protected final void initState() {
        h[0] = 0x67452301;
        h[1] = 0xefcdab89;
        h[2] = 0x98badcfe;
        h[3] = 0x10325476;
        h[4] = 0xc3d2e1f0;
    }

    protected final void processBlock() {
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
