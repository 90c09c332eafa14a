package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet 96 from the background MIDlet: the answer to saving the privacy
 * settings. Payload: the list of settings the server refused, as pairs of
 * setting and value; empty when all were saved. Wakes the
 * {@link SavePrivacySettingsTask} that waits for it.
 */
final class PacketTask96 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask96(ChatSessionManager app) {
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
        String[] refused = new String[list.size()];
        list.copyInto(refused);
        this.app.selected = refused;
        this.app.loading.exchange(Boolean.TRUE);
    }
}
