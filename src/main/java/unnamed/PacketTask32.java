package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * Packet 32 from the background MIDlet: an error to show to the user.
 * Payload: an {@link AckMessage}: a string and its argument, or (type 0) a notice's own text.
 * It is shown at once over the current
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
        if (current != null && message.messageType == 0 && message.body != null) {
            // a notice about a message whose text the background made (MainController.sendNotice): shown as it is
            Alert alert = new Alert("", message.body, null, AlertType.ERROR);
            alert.setTimeout(-2);
            Command ok = new Command(LangResources.getString(81), 4, 1);
            alert.addCommand(ok);
            alert.setCommandListener(new ErrorDismissListener(ok, ContactListMidlet.getInstance()._display, current, message));
            ContactListMidlet.getInstance()._display.showAlertFrom(alert, current);
            return;
        }
        if (current != null) {
            Dialogs.showError(message, ContactListMidlet.getInstance()._display, current);
            return;
        }
        ChatSessionManager.access$2702(this.app, message);
    }
}
