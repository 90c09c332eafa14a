package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet 57 from the background MIDlet: participants were removed from a group.
 * Payload: the list of the group followed by the participants.
 */
final class PacketTask57 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask57(ChatSessionManager app) {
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
        String group = (String)list.elementAt(0);
        ChatDatabase store = this.app.getStore();
        for (int i = 1; i < list.size(); i++) {
            this.app.getConnection().updateName(group, (String)list.elementAt(i), false, store);
        }
        ChatEntry entry = this.app.getConnection().getEntry(group);
        if (entry == null) {
            return;
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onChatEntryUpdated(entry);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onChatEntryUpdated(entry);
        }
    }
}
