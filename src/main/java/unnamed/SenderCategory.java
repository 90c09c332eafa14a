package unnamed;

/**
 * Kinds of senders of end-to-end messages, with the weight each has in the
 * decryption statistics.
 */
public final class SenderCategory {

    public static final SenderCategory SERVER = new SenderCategory(1.0);
    public static final SenderCategory GROUP = new SenderCategory(2.0);
    public static final SenderCategory STATUS = new SenderCategory(3.0);

    public final double weight;

    private SenderCategory(double weight) {
        this.weight = weight;
    }
}
