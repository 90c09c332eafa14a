package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

public final class ChatMenuItem extends MenuCommand {
    private final MenuCommand self = this;

    public ChatMenuItem(Priority priority, int flags) {
        super(LangResources.getString(750), priority, flags);
    }

    public final boolean handleCommand(Screen screen, String jid, MenuCommand cmd) {
        if (cmd == self) {
            String message = LangResources.getString(218);
            ClearHistoryAction action = new ClearHistoryAction(this, "clear chat history", 1, jid);
            Dialogs.showAlertDialog(
                1,
                LangResources.getString(217),
                message,
                action,
                null,
                null,
                ContactListMidlet.getInstance()._display,
                screen,
                false
            );
            return true;
        }
        return false;
    }
}
