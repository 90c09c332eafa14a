package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Packet 21 from the background MIDlet: the answer to a support request
 * sent from the {@link SupportScreen}. Payload: 1 when the request was
 * delivered, 0 when it failed.
 */
final class PacketTask21 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask21(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        if (!(this.listener instanceof SupportScreen)) {
            return;
        }
        SupportScreen screen = (SupportScreen)this.listener;
        screen.resetSending();
        if (this.data[0] != 1) {
            Dialogs.showAlert(LangResources.getString(92), -2, AlertType.ERROR, screen);
            return;
        }
        // elsewhere the thanks were shown when the request was sent
        if (PlatformDetector.isAshaPlatform()) {
            Dialogs.showAlertWithButton((String) null, LangResources.getString(749), 0, AlertType.INFO,
                    screen.parent, LangResources.getString(81));
        }
    }
}
