/*
 * Confirmation alert that ShareMediaForm raises when its items hold no supported media; its only
 * command hides the MIDlet through ContactListMidlet.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ConfirmAlert extends Alert implements CommandListener {
    private Command okCommand;
    private final ShareMediaForm owner;

    public ConfirmAlert(ShareMediaForm owner) {
        super(null, LangResources.getString(294), null, AlertType.CONFIRMATION);
        this.owner = owner;
        // Command type 4 is the MIDP OK type; commandAction matches this command by identity.
        this.okCommand = new Command(LangResources.getString(87), 4, 0);
        addCommand(this.okCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable src) {
        if (cmd == this.okCommand) {
            ContactListMidlet.getInstance().hide();
        }
    }
}
