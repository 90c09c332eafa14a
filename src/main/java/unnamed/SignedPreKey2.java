package unnamed;

import java.io.IOException;

/**
 * A signed pre-key as we keep it: id, key pair, our identity's signature of the
 * public key, and when it was made.
 */
public final class SignedPreKey2 implements ByteStreamable {

    private int id;
    private byte[] publicKey;
    private byte[] privateKey;
    private byte[] signature;
    private long timestamp;

    public SignedPreKey2(int id, long timestamp, KeyPair keyPair, byte[] signature) {
        this.id = id;
        this.timestamp = timestamp;
        this.publicKey = keyPair.getPublicKey().serialize();
        this.privateKey = keyPair.getPrivateKey().serialize();
        this.signature = signature;
    }

    public SignedPreKey2(byte[] serialized) {
        ByteCodec.fromBytes(serialized, this);
    }

    public final int getId() {
        return id;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final byte[] getSignature() {
        return signature;
    }

    public final KeyPair getKeyPair() {
        try {
            return new KeyPair(KeyGenerator.decodePublicKey(publicKey, 0), KeyGenerator.decodePrivateKey(privateKey));
        } catch (InvalidKeyException e) {
            throw new IoRuntimeException(e);
        }
    }

    public final byte[] serialize() {
        return ByteCodec.toBytes(this);
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, id);
        out.writeBytes(2, publicKey);
        out.writeBytes(3, privateKey);
        out.writeBytes(4, signature);
        out.writeInt64(5, timestamp);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 8:
                    id = in.readUInt32();
                    break;
                case 18:
                    publicKey = in.readBytes();
                    break;
                case 26:
                    privateKey = in.readBytes();
                    break;
                case 34:
                    signature = in.readBytes();
                    break;
                case 40:
                    timestamp = in.readInt64();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
