package unnamed;

import java.io.IOException;

/**
 * The key of one group message: iteration and seed, from which the IV and the
 * AES key are derived.
 */
public final class SenderMessageKey implements ByteStreamable {

    private int iteration;
    private byte[] seed;
    private byte[] iv;
    private byte[] cipherKey;

    SenderMessageKey() {
    }

    SenderMessageKey(int iteration, byte[] seed) {
        this.iteration = iteration;
        this.seed = seed;
        derive();
    }

    private void derive() {
        byte[] derivative = new KeyDerivation().deriveSecrets(seed, "WhisperGroup".getBytes(), 48);
        byte[][] parts = ByteUtils.split(derivative, 16, 32);
        this.iv = parts[0];
        this.cipherKey = parts[1];
    }

    final int getIteration() {
        return iteration;
    }

    final byte[] getIv() {
        return iv;
    }

    final byte[] getCipherKey() {
        return cipherKey;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, iteration);
        out.writeBytes(2, seed);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    derive();
                    return;
                case 8:
                    iteration = in.readUInt32();
                    break;
                case 18:
                    seed = in.readBytes();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
