package unnamed;

import java.io.IOException;

/**
 * Packet 55 from the background MIDlet: progress of a media upload or
 * download. Payload: a {@link Status} with the message and the progress in
 * percent.
 */
final class PacketTask55 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask55(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Status status = EntryReader.statusFromBytes(this.data);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageEvent(status.key, status.progress);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageEvent(status.key, status.progress);
        }
    }
}
