package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;

/**
 * Packet 59 from the background MIDlet: a photo could not be prepared for
 * sending. Payload: a {@link Status} with the message and the error code.
 */
final class PacketTask59 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask59(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        Status status = EntryReader.statusFromBytes(this.data);
        Dialogs.showAlert(LangResources.getStringWithArg(17, String.valueOf(status.code)), -2, AlertType.ERROR,
                this.app.getCurrentScreen());
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageEvent(status.key, status.code);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageEvent(status.key, status.code);
        }
    }
}
