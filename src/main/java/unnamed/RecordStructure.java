package unnamed;

import java.io.IOException;

/**
 * The stored form of a one-time pre-key: its id and its key pair.
 */
public final class RecordStructure implements ByteStreamable {

    private int version;
    private byte[] publicKey;
    private byte[] privateKey;

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final byte[] getPublicKey() {
        return publicKey;
    }

    public final void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public final byte[] getPrivateKey() {
        return privateKey;
    }

    public final void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, version);
        if (publicKey != null) out.writeBytes(2, publicKey);
        if (privateKey != null) out.writeBytes(3, privateKey);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 8:
                    version = in.readUInt32();
                    break;
                case 18:
                    publicKey = in.readBytes();
                    break;
                case 26:
                    privateKey = in.readBytes();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }

    public static RecordStructure parseFrom(byte[] buffer) {
        RecordStructure structure = new RecordStructure();
        ByteCodec.fromBytes(buffer, structure);
        return structure;
    }
}
