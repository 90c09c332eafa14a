package unnamed;

import java.io.IOException;

/**
 * Packet 10 from the background MIDlet: a message was added to a chat.
 * Payload: the message.
 */
final class IncomingMessageTask extends BaseTask {
    private final ChatSessionManager app;

    IncomingMessageTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Message message = EntryReader.messageFromBytes(this.data);
        this.app.getConnection().onMessage(message);
        ChatSessionManager.access$1400(this.app, message);
        ChatSessionManager.access$1500(this.app);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageAdded(message);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageAdded(message);
        }
    }
}
