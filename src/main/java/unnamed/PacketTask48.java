package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet 48 from the background MIDlet: the groups whose changes are still
 * being sent to the server. Payload: the list of group ids. A group screen
 * shows a spinner while its group is on the list.
 */
final class PacketTask48 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask48(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        Vector list;
        try {
            list = EntryReader.readStringList(in);
        }
        finally {
            AppUtils.closeInput(in);
        }
        String[] labels = new String[list.size()];
        list.copyInto(labels);
        ChatSessionManager.access$502(this.app, labels);
        if (this.listener instanceof StringsListener) {
            ((StringsListener)this.listener).onList(labels);
        }
    }
}
