package unnamed;

import java.io.IOException;

/**
 * Packet 59 from the background MIDlet: how the preparing of a photo to send goes
 * (ScaleTask.sendNotice: 1 preview and 2 thumbnail made, 3 the file ready).
 * Payload: a {@link Status} with the message and the code. Errors come as showError.
 */
final class PacketTask59 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask59(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Status status = EntryReader.statusFromBytes(this.data);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageEvent(status.key, status.code);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageEvent(status.key, status.code);
        }
    }
}
