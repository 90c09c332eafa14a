package unnamed;

/** Where our signed pre-keys are kept. */
public interface SignedPreKeyStorage {

    public SignedPreKey2 loadSignedPreKey(int signedPreKeyId) throws InvalidPreKeyException;
}
