package unnamed;

/**
 * A contact's identity key as last stored, and when it was stored.
 */
public final class IdentityEntry {

    private final EcPrivateKey key;
    private final long timestamp;

    public IdentityEntry(EcPrivateKey key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }

    public final EcPrivateKey getKey() {
        return key;
    }
}
