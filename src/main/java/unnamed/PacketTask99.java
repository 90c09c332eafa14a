package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 99 from the background MIDlet: the key of the last message that arrived while offline; the main screen shows its loading indicator until that message was handled.
 * Payload: the chat, whether the message is the user's own and its id;
 * empty for none.
 */
final class PacketTask99 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask99(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        MessageKey key = null;
        if (this.data.length > 1) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
            try {
                key = new MessageKey(in.readUTF(), in.readBoolean(), in.readUTF());
            }
            finally {
                AppUtils.closeInput(in);
            }
        }
        this.app.flagW = true;
        this.app.needsSync = false;
        this.app.pendingRequest = key;
        ChatSessionManager.access$1500(this.app);
        if (this.owner instanceof StatusListener4) {
            ((StatusListener4)this.owner).onCode(this.app.getLoginStage());
        }
    }
}
