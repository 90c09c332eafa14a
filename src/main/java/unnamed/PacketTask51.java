package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 51 from the background MIDlet: group chats were created or their
 * details changed. Payload: the chats, as {@code readEntries} of the chat
 * list reads them. The chat lists are refreshed.
 */
final class PacketTask51 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask51(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        try {
            this.app.getConnection().readEntries(in);
        }
        finally {
            AppUtils.closeInput(in);
        }
        if (this.owner != null) {
            this.owner.refreshAll();
        }
    }
}
