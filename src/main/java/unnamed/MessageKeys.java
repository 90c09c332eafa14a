package unnamed;

import java.io.IOException;

/**
 * The keys of one message: AES key, MAC key, IV and the message's counter.
 * Kept in the session for messages that arrive out of order.
 */
public final class MessageKeys implements ByteStreamable {

    private byte[] cipherKey;
    private byte[] macKey;
    private byte[] iv;
    private int counter;

    MessageKeys() {
    }

    public MessageKeys(byte[] cipherKey, byte[] macKey, byte[] iv, int counter) {
        this.cipherKey = cipherKey;
        this.macKey = macKey;
        this.iv = iv;
        this.counter = counter;
    }

    public final byte[] getCipherKey() {
        return cipherKey;
    }

    public final byte[] getMacKey() {
        return macKey;
    }

    public final byte[] getIv() {
        return iv;
    }

    public final int getCounter() {
        return counter;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, counter);
        out.writeBytes(2, cipherKey);
        out.writeBytes(3, macKey);
        out.writeBytes(4, iv);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 8:
                    counter = in.readUInt32();
                    break;
                case 18:
                    cipherKey = in.readBytes();
                    break;
                case 26:
                    macKey = in.readBytes();
                    break;
                case 34:
                    iv = in.readBytes();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
