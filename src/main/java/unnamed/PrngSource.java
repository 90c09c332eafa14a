package unnamed;

/**
 * A source of pseudo-random bytes that can be given more seed at any time.
 */
public interface PrngSource {
    void addSeedBytes(byte[] seed);

    void addSeedLong(long seed);

    void nextBytes(byte[] bytes);
}
