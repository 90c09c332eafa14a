package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet 53 from the background MIDlet: a group's subject changed.
 * Payload: the list of the group and its new subject.
 */
final class PacketTask53 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask53(ChatSessionManager app) {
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
        String subject = (String)list.elementAt(1);
        ChatEntry entry = this.app.getConnection().getEntry(group);
        if (entry != null && entry.info != null) {
            entry.info.displayName = subject;
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onSubjectChanged(group);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onSubjectChanged(group);
        }
    }
}
