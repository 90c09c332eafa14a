package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The key of a message as the packets between the two MIDlets carry it (see
 * {@link PacketTask52}): chat, direction and id.
 */
public final class IdEncoder {

    public static byte[] encode(MessageKey key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        AppUtils.writeNullableUTF(key.jid, out);
        out.writeBoolean(key.fromMe);
        AppUtils.writeNullableUTF(key.id, out);
        out.flush();
        return bytes.toByteArray();
    }

    /** The key written by encode, or null if the bytes hold none. */
    public static MessageKey decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String jid = AppUtils.readNullableUTF(in);
            boolean fromMe = in.readBoolean();
            String id = AppUtils.readNullableUTF(in);
            return new MessageKey(jid, fromMe, id);
        } catch (IOException e) {
            AppUtils.logEntry(-1460929306581046785L, new Object[]{new StringBuffer().append(e).toString()});
            return null;
        }
    }
}
