/*
 * Handles the OK command of the error alert built by Dialogs.showError. It first switches the
 * display back to the saved screen and then reports the error's messageId through
 * ChatSessionManager.sendTimestamp. Any other command is ignored, which leaves the alert in place.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ErrorDismissListener implements CommandListener {
    private final Command dismissCommand;
    private final DisplayManager display;
    private final Displayable2 returnScreen;
    private final AckMessage errorInfo;

    ErrorDismissListener(Command cmd, DisplayManager display, Displayable2 screen, AckMessage action) {
        this.dismissCommand = cmd;
        this.display = display;
        this.returnScreen = screen;
        this.errorInfo = action;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.dismissCommand) {
            this.display.showScreen(this.returnScreen);
            
            ChatSessionManager.getInstance().sendTimestamp(this.errorInfo.messageId);
        }
    }
}
