package unnamed;

/**
 * A message digest: bytes go in with update, the hash comes out of digest,
 * which also resets it for the next message.
 */
public interface Digest {

    public void reset();

    public void update(byte[] b);

    public byte[] digest();
}
