/*
 * Keeps a version number and a key pair's serialized halves in a RecordStructure, built from a
 * live pair or from bytes, and turns it back into a KeyPair or bytes.
 */
package unnamed;

public final class SerializedSession {
    private RecordStructure state;

    public SerializedSession(int version, KeyPair pairBase) {
        state = new RecordStructure();
        state.setVersion(version);
        state.setPublicKey(pairBase.getPublicKey().serialize());
        state.setPrivateKey(pairBase.getPrivateKey().serialize());
    }

    /**
     * Constructs an object from a serialized buffer.
     */
    public SerializedSession(byte[] buffer) {
        state = RecordStructure.parseFrom(buffer);
    }

    public int getVersion() {
        return state.getVersion();
    }

    /**
     * Decodes the stored bytes on every call, and an InvalidKeyException from bad data is rethrown
     * as the unchecked IoRuntimeException.
     */
    public KeyPair toSessionRecord() {
        try {
            EcPublicKey publicKey = KeyGenerator.decodePublicKey(state.getPublicKey(), 0);
            EcSecretKey privateKey = KeyGenerator.decodePrivateKey(state.getPrivateKey());
            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException ex) {
            throw new IoRuntimeException(ex);
        }
    }

    /**
     * @return Byte array of the serialized structure
     */
    public byte[] serialize() {
        return ByteCodec.toBytes(state);
    }
}
