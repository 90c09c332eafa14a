package unnamed;

import java.io.IOException;

/**
 * Packet 61 from the background MIDlet: the download of a message's media
 * started. Payload: the message.
 */
final class PacketTask61 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask61(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Message message = EntryReader.messageFromBytes(this.data);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageUpdated(message);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageUpdated(message);
        }
    }
}
