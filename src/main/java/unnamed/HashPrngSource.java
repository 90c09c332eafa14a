package unnamed;

import org.whispersystems.curve25519.Curve25519;

/**
 * The Curve25519 implementation, drawing its random bytes from a {@link HashPrng}.
 */
public final class HashPrngSource {

    private final Curve25519 curve;

    public HashPrngSource(HashPrng random) {
        this.curve = Curve25519.getInstance(Curve25519.JAVA, random);
    }

    final Curve25519 getCurve() {
        return curve;
    }
}
