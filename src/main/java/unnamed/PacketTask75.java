package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

/**
 * Packet 75 from the background MIDlet: the answer to deleting the account.
 * Payload: 1 when the account was deleted, 0 when it failed. After a
 * deletion the registration starts over.
 */
final class PacketTask75 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask75(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        if (this.data[0] != 1) {
            Dialogs.showAlert(LangResources.getString(92), -2, AlertType.ERROR, this.app.getCurrentScreen());
            return;
        }
        try {
            RegistrationScreen.resetStoredState();
        }
        catch (RecordStoreException e) {
            Dialogs.showAlert(LangResources.getString(98), -2, AlertType.ERROR, this.app.getCurrentScreen());
            return;
        }
        this.app.setScreen(ContactListMidlet.getInstance().startupScreenflow());
    }
}
