package unnamed;

/**
 * Holds the Curve25519 source that key generation, agreement and signing use.
 */
public final class RandomRegistry {

    private static HashPrngSource source;

    public static synchronized void install(HashPrngSource randomSource) {
        source = randomSource;
    }

    static synchronized HashPrngSource get() {
        if (source == null) {
            source = new HashPrngSource(HashPrng.create("SHA256PRNG"));
        }
        return source;
    }
}
