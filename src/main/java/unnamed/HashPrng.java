package unnamed;

import java.util.Random;

/**
 * A {@link java.util.Random} whose bits come from a digest based {@link PrngSource}.
 * Each of the two shared sources is seeded once from a {@link CipherSeedSource}.
 */
public final class HashPrng extends Random implements org.whispersystems.curve25519.SecureRandomProvider {
	
	/** Prng source backed by {@link Digest2}, used for "SHA1PRNG" and by default. */
	private static final PrngSource sha1Source = 
		new PrngSourceAdapter( new Digest2());

	/** True once {@link #sha1Source} has been seeded successfully. */
	private static boolean sha1Seeded = false;

	/** Prng source backed by {@link Sha256Digest}, used for "SHA256PRNG". */
	private static final PrngSource sha256Source = 
		new PrngSourceAdapter( new Digest3());

	/** True once {@link #sha256Source} has been seeded successfully. */
	private static boolean sha256Seeded = false;

	/** Backing {@link PrngSource}. */
	private PrngSource source;
	
	/**
	 * Construct a new PRNG on the SHA1 source, additionally seeded with the
	 * current time.
	 */
	public HashPrng() {
		// The current time is nonzero, so setSeed mixes it into the shared SHA1 source.
		this( sha1Source);
		this.setSeed( System.currentTimeMillis());
	}
	
	/**
	 * Construct a new PRNG from a given source and use that source.
	 */
	private HashPrng( final PrngSource source) {
		
		// Random's own state is not used by the methods we override
		super(0);
		
		// Set before writeBlocks receives this instance, so calls on it during seeding reach the
		// source.
		this.source = source;

		// seed each shared source until seeding succeeded once
		if (source == sha256Source && !sha256Seeded  
		 || source == sha1Source && !sha1Seeded) {
			CipherSeedSource seedSrc = new CipherSeedSource();
			
			final int seedBytes = 128;
			int seedLen = seedSrc.writeBlocks( seedBytes, this);

			Checks.check( 3715802101906279334L, new Object[0], seedLen > 0);
			
			if ( source == sha256Source) {
				AppUtils.logEntry( -1726314937148295336L, new Object[] { String.valueOf( seedLen)});
				if ( seedLen > 0) {
					sha256Seeded = true;
				}
			} else {
				AppUtils.logEntry( 4573828020292380262L, new Object[] { String.valueOf( seedLen)});
				if ( seedLen > 0) {
					sha1Seeded = true;
				}
			}
		}
	}

	
	/**
	 * Factory method for a generator by algorithm name.
	 * @param algorithm the algorithm name, "SHA1PRNG" or "SHA256PRNG"
	 * @return a generator of the kind needed, or a default one if the algorithm is not identified
	 */
	static public HashPrng create (String algorithm) {
		// A null algorithm throws NullPointerException. Unknown names get the SHA1 source plus a
		// time seed.
		if (algorithm.equals( "SHA1PRNG")) {
			return new HashPrng( sha1Source);
		} else if (algorithm.equals( "SHA256PRNG")) {
			return new HashPrng( sha256Source);
		}
		return new HashPrng();
	}

	final public void mixBytes (byte[] bytes) {
		this.source.addSeedBytes(bytes);
	}

	/** Fills the array with random bytes from the source. */
	public final void nextBytes(byte[] bytes) {
		this.source.nextBytes( bytes);
	}

	/** Adds the seed to the source; zero is ignored. */
	final public void setSeed( long seed) {
		if (seed != 0) {
			this.source.addSeedLong( seed);
		}
	}
	
	/** Returns an integer with 32 random bits */
	public final int nextInt() {
		byte[] bytes = new byte[4];
		this.nextBytes(bytes);
		int val = 0;
		for (int i=0;i<4;i++) {
			// Big-endian: bytes 01 02 03 04 give 0x01020304.
			val = (val << 8) + (bytes[i]&0xFF);
		}
		return val;
	}
	
	/** Return an integer with the given number of random bits */
	final protected int next(int numBits) { 
		// Example: numBits 12 reads 2 bytes and keeps the low 12 bits. The mask is built as a long
		// so that numBits 32 gives 0xFFFFFFFF (all bits), not 0.
		int sz = (numBits+7) / 8;
		byte bytes[] = new byte[sz];
		this.nextBytes(bytes);
		int val = 0;
		for (int i=0;i<sz;i++) {
			val = (val << 8) + (bytes[i]&0xFF);
		}
		return val & (int) ((1L<<numBits)-1);
	}
	
}
