package unnamed;

import java.io.IOException;

/**
 * A group sender key inside a message: the group's jid and the sender key as
 * sent to the members ({@link PreKeyBundleInput}).
 */
public final class KeyBundle implements ByteStreamable {

    private String jid;
    private byte[] seed;

    public final String getSenderJid() {
        return jid;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final byte[] getPayload() {
        return seed;
    }

    public final void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public final boolean isValid() {
        return jid != null && jid.length() > 0;
    }

    public final boolean isComplete() {
        return seed != null && seed.length > 0;
    }

    public final void writeTo(Output out) throws IOException {
        if (jid != null) out.writeString(1, jid);
        out.writeBytes(2, seed);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 10:
                    jid = in.readString();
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
