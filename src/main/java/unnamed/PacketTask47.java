package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Packet 47 from the background MIDlet: the answer to setting a profile or
 * group photo. Payload: 1 when the photo was set, 0 when it failed, then
 * the contact or group.
 */
final class PacketTask47 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask47(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        if (this.data[0] != 1) {
            Dialogs.showAlert(LangResources.getString(92), -2, AlertType.ERROR, this.app.getCurrentScreen());
            return;
        }
        String jid = AppUtils.decodeUtf8Range(this.data, 1, this.data.length - 1, false);
        ChatSessionManager.getProfilesOf(this.app).remove(jid);
        if (this.listener instanceof ImagePreviewScreen) {
            ((ImagePreviewScreen)this.listener).checkForUpdate();
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onContactUpdated(jid);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onContactUpdated(jid);
        }
    }
}
