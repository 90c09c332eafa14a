package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 79 from the background MIDlet: a chat was muted or unmuted.
 * Payload, as {@link MuteMenu} writes it: the chat and the time the mute
 * ends (0 when not muted).
 */
final class ReadTimestampTask extends BaseTask {
    private final ChatSessionManager app;

    ReadTimestampTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        String jid;
        long muteExpiryMillis;
        try {
            jid = AppUtils.readNullableUTF(in);
            muteExpiryMillis = in.readLong();
        }
        finally {
            AppUtils.closeInput(in);
        }
        if (jid == null) {
            return;
        }
        ChatUser chatData = this.app.getConnection().getData(jid, false);
        if (chatData == null) {
            return;
        }
        chatData.muteExpiryMillis = muteExpiryMillis;
        ChatEntry entry = this.app.getConnection().getEntry(jid);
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
