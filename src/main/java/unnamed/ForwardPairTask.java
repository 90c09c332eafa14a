package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 124 from the background MIDlet: the capabilities of a contact or
 * group, asked for by the group and security code screens. Payload: the
 * contact and its capability flags.
 */
final class ForwardPairTask extends BaseTask {
    private final ChatSessionManager app;

    ForwardPairTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        String jid;
        long capabilities;
        try {
            jid = in.readUTF();
            capabilities = in.readLong();
        }
        finally {
            AppUtils.closeInput(in);
        }
        if (this.listener instanceof ChangeListener) {
            ((ChangeListener)this.listener).onChange(jid, capabilities);
        }
        else if (this.listener instanceof CapabilityListener) {
            ((CapabilityListener)this.listener).onChange(jid, capabilities);
        }
    }
}
