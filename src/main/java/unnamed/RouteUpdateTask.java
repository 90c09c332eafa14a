package unnamed;

import java.io.IOException;

/**
 * Packet 108 from the background MIDlet: who is typing in a group changed.
 * Payload: a {@link PresenceRequest} with the group, the state and the
 * participant (null when nobody types any more).
 */
final class RouteUpdateTask extends BaseTask {
    private final ChatSessionManager app;

    RouteUpdateTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        PresenceRequest presence = EntryReader.pendingTaskFromBytes(this.data);
        if (this.listener instanceof StatusListener4) {
            ((StatusListener4)this.listener).onTextEvent(presence.jid, presence.extra, presence.kind);
        }
        if (this.owner instanceof StatusListener4 && this.owner != this.listener) {
            ((StatusListener4)this.owner).onTextEvent(presence.jid, presence.extra, presence.kind);
        }
    }
}
