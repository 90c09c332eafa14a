package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet 54 from the background MIDlet: participants were added to a group.
 * Payload: the list of the group followed by the participants.
 */
class PacketTask54 extends BaseTask {
    private final ChatSessionManager app;
    /** True when the participants were added, false when removed (PacketTask57). */
    private final boolean added;

    PacketTask54(ChatSessionManager app) {
        this(app, true);
    }

    PacketTask54(ChatSessionManager app, boolean added) {
        this.app = app;
        this.added = added;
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
            this.app.getConnection().updateName(group, (String)list.elementAt(i), this.added, store);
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
