package unnamed;

import java.io.IOException;

/**
 * The fields of a whisper message: the sender's ratchet key, the counters and
 * the ciphertext.
 */
public final class WhisperPayload implements ByteStreamable {

    byte[] ratchetKey;
    int counter;
    int previousCounter;
    byte[] ciphertext;

    public final boolean hasPayload() {
        return ciphertext != null;
    }

    public final String toString() {
        return new StringBuffer().append("counter=").append(counter)
                .append(" previous=").append(previousCounter)
                .append(" ciphertext=").append(ciphertext == null ? -1 : ciphertext.length).toString();
    }

    public final void writeTo(Output out) throws IOException {
        out.writeBytes(1, ratchetKey);
        out.writeUInt32(2, counter);
        out.writeUInt32(3, previousCounter);
        out.writeBytes(4, ciphertext);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 10:
                    ratchetKey = in.readBytes();
                    break;
                case 16:
                    counter = in.readUInt32();
                    break;
                case 24:
                    previousCounter = in.readUInt32();
                    break;
                case 34:
                    ciphertext = in.readBytes();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
