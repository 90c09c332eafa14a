package unnamed;

/**
 * Combines two Adler-32 checksums (those of zlib streams, see {@link Checksum})
 * into the checksum of the two pieces of data one after the other.
 */
public final class CrcCombiner {

    private static final long BASE = 65521L;

    /**
     * @param adler1 checksum of the first piece
     * @param adler2 checksum of the second piece
     * @param len2   length of the second piece
     */
    public static long combine(long adler1, long adler2, long len2) {
        long rem = len2 % BASE;
        long sum1 = adler1 & 0xFFFFL;
        long sum2 = (rem * sum1) % BASE;
        sum1 += (adler2 & 0xFFFFL) + BASE - 1;
        sum2 += ((adler1 >> 16) & 0xFFFFL) + ((adler2 >> 16) & 0xFFFFL) + BASE - rem;
        if (sum1 >= BASE) {
            sum1 -= BASE;
        }
        if (sum1 >= BASE) {
            sum1 -= BASE;
        }
        if (sum2 >= (BASE << 1)) {
            sum2 -= (BASE << 1);
        }
        if (sum2 >= BASE) {
            sum2 -= BASE;
        }
        return sum1 | (sum2 << 16);
    }
}
