package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Packet 62 from the background MIDlet: a media file could not be
 * downloaded because the phone memory is full. Payload: the chat.
 */
final class PacketTask62 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask62(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        Dialogs.showAlert(LangResources.getString(98), -2, AlertType.ERROR, this.app.getCurrentScreen());
    }
}
