package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;

/**
 * Packet 106 from the background MIDlet: a notice about a message, e.g.
 * why its media could not be sent. Payload: the chat, whether the message
 * is the user's own, its id and the text to show.
 */
final class TextMessageTask extends BaseTask {
    private final ChatSessionManager app;

    TextMessageTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
        MessageKey key;
        String text;
        try {
            key = new MessageKey(in.readUTF(), in.readBoolean(), in.readUTF());
            text = in.readUTF();
        }
        finally {
            AppUtils.closeInput(in);
        }
        Dialogs.showAlert(text, -2, AlertType.ERROR, this.app.getCurrentScreen());
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageEvent(key, this.flags);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageEvent(key, this.flags);
        }
    }
}
