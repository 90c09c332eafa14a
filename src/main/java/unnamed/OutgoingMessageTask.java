package unnamed;

import java.io.IOException;

/**
 * Packet 11 from the background MIDlet: a message changed, e.g. its
 * delivery state. Payload: the message.
 */
final class OutgoingMessageTask extends BaseTask {
    private final ChatSessionManager app;

    OutgoingMessageTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Message message = EntryReader.messageFromBytes(this.data);
        this.app.getConnection().onMessage(message);
        ChatScreen chat = ChatSessionManager.access$1200(this.app);
        if (chat != null && chat != this.listener) {
            chat.onMessageUpdated(message); // the chat behind another screen (the voice recorder) follows the state too
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageUpdated(message);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageUpdated(message);
        }
    }
}
