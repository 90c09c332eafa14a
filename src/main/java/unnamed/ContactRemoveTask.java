package unnamed;

import java.io.IOException;

final class ContactRemoveTask extends BaseTask {
    private final App owner5;

    ContactRemoveTask(App owner5) {
        this.owner5 = owner5;
    }

    public final void perform() throws IOException {
        UserRecord info = EntryReader.syncInfoFromBytes(this.data);
        App.getConnectionOf(this.owner5).updateContact(info.nick, info.host, info.lastActiveMillis, info.address, info.firstSeenMillis);
        App.getDisplayNamesOf(this.owner5).remove(info.nick);
        if (this.listener != null && this.listener instanceof ChatEventListener) {
            ChatEventListener listener = (ChatEventListener)this.listener;
            listener.onContactUpdated(info.nick);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onContactUpdated(info.nick);
        }
    }
}
