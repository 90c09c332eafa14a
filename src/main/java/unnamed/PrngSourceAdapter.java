package unnamed;

/**
 * A {@link PrngSource} built on a digest: the seed is a hash of all the seed
 * material given so far, and each block of output is the hash of a counter,
 * the previous block and the seed. Every so many blocks the seed is hashed
 * again, so that earlier output cannot be found from a later state.
 */
public final class PrngSourceAdapter implements PrngSource {
    private static final long reseedInterval = 10;

    private final Digest digest;
    private byte[] seed;
    private byte[] state;
    private long seedCounter = 1;
    private long stateCounter = 1;

    public PrngSourceAdapter(Digest digest) {
        this.digest = digest;
        digest.reset();
        this.seed = digest.digest();
        this.state = new byte[this.seed.length];
    }

    public final synchronized void addSeedBytes(byte[] material) {
        digest.update(material);
        digest.update(seed);
        seed = digest.digest();
    }

    public final synchronized void addSeedLong(long material) {
        digest.update(longBytes(material));
        digest.update(seed);
        seed = digest.digest();
    }

    public final synchronized void nextBytes(byte[] bytes) {
        int offset = state.length;
        for (int i = 0; i < bytes.length; i++) {
            if (offset == state.length) {
                nextState();
                offset = 0;
            }
            bytes[i] = state[offset++];
        }
    }

    private void nextState() {
        digest.update(longBytes(stateCounter++));
        digest.update(state);
        digest.update(seed);
        state = digest.digest();
        if (stateCounter % reseedInterval == 0) {
            digest.update(seed);
            digest.update(longBytes(seedCounter++));
            seed = digest.digest();
        }
    }

    private static byte[] longBytes(long value) {
        byte[] bytes = new byte[8];
        AppUtils.writeLong(bytes, value, 0);
        return bytes;
    }
}
