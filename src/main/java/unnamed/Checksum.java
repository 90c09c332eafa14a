package unnamed;

/**
 * Running Adler-32 checksum, as zlib streams carry it after the compressed
 * data.
 */
public final class Checksum {
	// largest prime smaller than 65536
	private static final int BASE = 65521;
	// largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
	private static final int NMAX = 5552;

	private long s1 = 1L;
	private long s2 = 0L;

	/** Continues the checksum from the given value. */
	public final void setValue(long value) {
		s1 = value & 0xffff;
		s2 = (value >> 16) & 0xffff;
	}

	public final void reset() {
		s1 = 1L;
		s2 = 0L;
	}

	public final long getValue() {
		return (s2 << 16) | s1;
	}

	public final void update(byte[] buf, int index, int len) {
		while (len > 0) {
			int k = len < NMAX ? len : NMAX;
			len -= k;
			while (k-- > 0) {
				s1 += buf[index++] & 0xff;
				s2 += s1;
			}
			s1 %= BASE;
			s2 %= BASE;
		}
	}
}
