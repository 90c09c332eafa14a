package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * Packet 32 from the background MIDlet: an error to show to the user.
 * Payload: an {@link AckMessage}. It is shown at once over the current
 * screen, or kept until a screen is shown; dismissing it acknowledges it.
 */
final class PacketTask32 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask32(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        AckMessage message = AckMessage.deserialize(this.data);
        Screen current = this.app.getCurrentScreen();
        if (current != null) {
            Dialogs.showError(message, ContactListMidlet.getInstance()._display, current);
            return;
        }
        ChatSessionManager.access$2702(this.app, message);
    }
}
