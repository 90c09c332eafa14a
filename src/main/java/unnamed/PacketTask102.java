package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 102 from the background MIDlet: the key of the newest message handled so far; once it is the last offline message the loading indicator goes.
 * Payload: the chat, whether the message is the user's own and its id;
 * empty for none.
 */
final class PacketTask102 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask102(ChatSessionManager app) {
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
        this.app.lastRequest = key;
        ChatSessionManager.access$1500(this.app);
        if (this.owner instanceof StatusListener4) {
            ((StatusListener4)this.owner).onCode(this.app.getLoginStage());
        }
    }
}
