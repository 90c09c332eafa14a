/*
 * Routes a command chosen on a dialog alert to the Runnable paired with it, then decides whether
 * to leave the alert for the saved return screen. The three command and action pairs are matched
 * by reference, and a null action is simply skipped. The screen change goes through
 * ChatSessionManager.setScreenInternal, and only after the action has run.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AlertCommandListener implements CommandListener {
    private final Command firstCommand;
    private final Runnable firstAction;
    private final Command secondCommand;
    private final Runnable secondAction;
    private final Command thirdCommand;
    private final Runnable thirdAction;
    private final int alertKind;
    private final boolean keepOpen;
    private final Displayable2 returnScreen;

    AlertCommandListener(Command first, Runnable firstRun, Command second, Runnable secondRun, 
                        Command third, Runnable thirdRun, int kind, boolean autoDismiss, Displayable2 screen) {
        this.firstCommand = first;
        this.firstAction = firstRun;
        this.secondCommand = second;
        this.secondAction = secondRun;
        this.thirdCommand = third;
        this.thirdAction = thirdRun;
        this.alertKind = kind;
        this.keepOpen = autoDismiss;
        this.returnScreen = screen;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.firstCommand) {
            if (this.firstAction != null) {
                this.firstAction.run();
            }
        } else if (cmd == this.secondCommand) {
            if (this.secondAction != null) {
                this.secondAction.run();
            }
        } else if (cmd == this.thirdCommand && this.thirdAction != null) {
            this.thirdAction.run();
        }

        // Kinds 2 and 3 never switch screens here, so their actions own navigation. For other
        // kinds, any command returns to the saved screen, including one that matches none of the
        // three, such as the alert's own dismiss command.
        if (this.alertKind != 3 && this.alertKind != 2) {
            if (!(cmd == firstCommand && keepOpen)) {
                // dismiss is false only when the second command was chosen while the midlet
                // reports inHide(); for example, the third command always gives true.
                boolean dismiss = cmd != this.secondCommand || !ContactListMidlet.getInstance().inHide();
                ChatSessionManager.getInstance().setScreenInternal(this.returnScreen, dismiss);
            }
        }
    }
}
