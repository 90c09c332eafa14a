package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the background MIDlet which chat the user has open (the chat of the
 * message), or that none is open any more.
 */
final class PresenceUpdate {
    private final MessageKey key;

    PresenceUpdate(Message message) {
        this.key = message.key;
    }

    PresenceUpdate() {
        this.key = null;
    }

    final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(this.key != null);
        if (this.key != null) {
            out.writeUTF(this.key.jid);
            out.writeBoolean(this.key.fromMe);
            out.writeUTF(this.key.id);
        }
        out.flush();
        return bytes.toByteArray();
    }
}
