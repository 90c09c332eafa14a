package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.rms.RecordStoreException;

/**
 * Change number: takes the new number ("+CC NUMBER") and goes back to the
 * registration with it, as at the first start: the number screen, then the
 * code. The account id stays until the new number is registered.
 */
final class ChangePhoneMenu extends Screen {
    private final MenuCommand nextCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
    private final MenuCommand cancelCommand = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 0);
    private final TextInputField2 numberField;
    private final Screen parent;

    ChangePhoneMenu(Screen parent) {
        this.parent = parent;
        Container box = new Container(8L, true);
        box.add(new SectionHeader(LangResources.getString(405)));
        LinkTextItem label = new LinkTextItem(LangResources.getString(488), TextUtils2.plainFont, 4605767);
        label.setMargins(9, 12, 16, 0);
        box.add(label);
        this.numberField = new TextInputField2(this, null, 20, 3, -1, 1, 1);
        this.numberField.setHint(LangResources.getString(489), 10264998);
        this.numberField.setMargins(9, 7, 16, 7);
        box.add((Widget) this.numberField);
        addComponent(box);
        addItem(this.nextCommand);
        addItem(this.cancelCommand);
        setFocus2(this.numberField);
        requestLayout();
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);
        if (command == this.nextCommand) {
            submit(this.numberField.editor.getContent().trim());
            return true;
        }
        if (command == this.cancelCommand) {
            ChatSessionManager.getInstance().setScreen(this.parent);
            return true;
        }
        return handled;
    }

    private void submit(String text) {
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        int split = text.indexOf(' ');
        int cc = split > 0 ? AppUtils.parseIntSafe(text.substring(0, split), -1) : -1;
        String number = split > 0 ? text.substring(split + 1).trim() : "";
        if (cc <= 0 || cc > 999 || number.length() < 3 || !isDigits(number)) {
            Dialogs.showAlert(LangResources.getString(97), 0, null, this);
            return;
        }
        SettingEntry[] updates = new SettingEntry[5];
        updates[0] = new SettingEntry(45, null);
        updates[1] = new SettingEntry(46, null);
        updates[2] = new SettingEntry(3, new Integer(cc));
        updates[3] = new SettingEntry(2, number);
        updates[4] = new SettingEntry(4, null);
        try {
            PrivacyStore.setAll(updates);
        }
        catch (RecordStoreException e) {
            AppUtils.logEntry(6401735520969014733L, new Object[] { e });
            Dialogs.showAlert(LangResources.getString(98), 0, null, this);
            return;
        }
        ContactListMidlet.getInstance().startupScreenflow();
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
