package unnamed;

import java.io.IOException;

/**
 * Packet 4 from the background MIDlet: a contact's presence changed.
 * Payload: a {@link PresenceRequest} with the contact, its state (0 online,
 * 1 paused, 2 offline, 3 recording) and when it was last seen.
 */
final class RoutingTask extends BaseTask {
    private final ChatSessionManager app;

    RoutingTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        PresenceRequest presence = EntryReader.pendingTaskFromBytes(this.data);
        if (this.listener instanceof StatusListener4) {
            ((StatusListener4)this.listener).onEventTime(presence.jid, presence.kind, presence.timestamp);
        }
        if (this.owner instanceof StatusListener4 && this.owner != this.listener) {
            ((StatusListener4)this.owner).onEventTime(presence.jid, presence.kind, presence.timestamp);
        }
    }
}
