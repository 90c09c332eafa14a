/*
 * Builds LCDUI alerts for confirmations, busy indicators, information and errors, and hands them
 * to ChatSessionManager or DisplayManager to show. The public helpers fill in defaults, and all of
 * them funnel into showAlertDialogFull except showError, which builds its own error alert.
 * showAlertDialogFull picks the commands from an integer mode and wires them to Runnables through
 * an AlertCommandListener. That listener returns to the given screen once a command is chosen.
 * Labels that are null fall back to LangResources strings 87, 88 and 89.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

public final class Dialogs {

    /**
     * Shows a mode 1 confirmation that waits for the user (timeout -2). onConfirm runs only for
     * the OK-type left command.
     */
    public static void showConfirm(String message, Runnable onConfirm, Displayable2 returnTo, boolean autoDismiss) {
        showConfirmWithLabels(message, onConfirm, returnTo, autoDismiss, null, null, null);
    }

    private static void showConfirmWithLabels(String message, Runnable onConfirm, Displayable2 returnTo, boolean autoDismiss, String leftLabel, String rightLabel, String ignored) {
        AlertType type = AlertType.CONFIRMATION;
        DisplayManager display = ContactListMidlet.getInstance()._display;
        showAlertDialogFull(1, null, message, -2, type, onConfirm, null, null, returnTo, autoDismiss, null, null, null);
    }

    /**
     * Mode 3 gives a spinner alert with only the centre command, whose listener slot is onRight,
     * so onCancel runs when that command is chosen. The listener never navigates for this mode,
     * which leaves navigation to onCancel.
     */
    public static void showBusy(String message, Runnable onCancel, Displayable2 returnTo) {
        showAlertDialog(3, null, message, null, null, onCancel, ContactListMidlet.getInstance()._display, returnTo, false);
    }

    public static void showInfo(String message, Displayable2 returnTo) {
        showAlert(message, -2, AlertType.INFO, returnTo);
    }

    public static void showInfoWithTitle(String title, String message, Displayable2 returnTo) {
        showAlertWithTitle(title, message, -2, AlertType.INFO, returnTo);
    }

    /**
     * Mode 4 adds its single OK command here only because onOk is non-null. With a null onOk and
     * no label, the alert would have no command at all.
     */
    public static void showInfoWithAction(String message, Runnable onOk, Displayable2 returnTo) {
        showAlertDialogTimed(4, null, message, -2, AlertType.INFO, onOk, null, null, ContactListMidlet.getInstance()._display, returnTo, false);
    }

    public static void showInfoWithActionPersistent(String message, Runnable onOk, Displayable2 returnTo, boolean keepOpen) {
        showAlertDialogTimed(4, null, message, -2, AlertType.INFO, onOk, null, null, ContactListMidlet.getInstance()._display, returnTo, true);
    }

    public static void showAlert(String message, int timeout, AlertType alertType, Displayable2 returnTo) {
        showAlertWithTitle(null, message, timeout, alertType, returnTo);
    }

    public static void showAlertWithAction(String message, Runnable onOk, int timeout, AlertType alertType, Displayable2 returnTo, boolean autoAdvance) {
        showAlertDialogTimed(4, null, message, timeout, alertType, onOk, null, null, ContactListMidlet.getInstance()._display, returnTo, true);
    }

    public static void showAlertWithTitle(String title, String message, int timeout, AlertType alertType, Displayable2 returnTo) {
        showAlertWithButton(title, message, timeout, alertType, returnTo, null);
    }

    public static void showAlertWithButton(String title, String message, int timeout, AlertType alertType, Displayable2 returnTo, String buttonText) {
        DisplayManager display = ContactListMidlet.getInstance()._display;
        showAlertDialogFull(4, title, message, timeout, alertType, null, null, null, returnTo, false, buttonText, null, null);
    }

    public static void showConfirmWithTitle(String title, String message, int timeout, Displayable2 returnTo, String leftButton, String rightButton, Runnable onSelect) {
        DisplayManager display = ContactListMidlet.getInstance()._display;
        showAlertDialogFull(1, null, message, -2, AlertType.CONFIRMATION, null, onSelect, null, returnTo, false, leftButton, rightButton, null);
    }

    public static void showAlertDialog(int mode, String title, String message, Runnable onOk, Runnable onLeft, Runnable onRight, DisplayManager display, Displayable2 returnTo, boolean autoDismiss) {
        showAlertDialogTimed(mode, title, message, -2, AlertType.CONFIRMATION, onOk, onLeft, onRight, display, returnTo, autoDismiss);
    }

    public static void showAlertDialogTimed(int mode, String title, String message, int timeout, AlertType type, Runnable onOk, Runnable onLeft, Runnable onRight, DisplayManager display, Displayable2 returnTo, boolean autoDismiss) {
        showAlertDialogFull(mode, title, message, timeout, type, onOk, onLeft, onRight, returnTo, autoDismiss, null, null, null);
    }

    public static void showAlertDialogFull(int mode, String title, String message, int timeout, AlertType type, Runnable onOk, Runnable onLeft, Runnable onRight, Displayable2 returnTo, boolean autoDismiss, String leftLabel, String rightLabel, String centerLabel) {
        // Mode 3 alerts get a null AlertType instead of the one passed in.
        Alert alert = new Alert(title, message, null, (mode == 3) ? null : type);
        // -2 is Alert.FOREVER, so the alert stays until a command is chosen. Zero and other
        // negative values fall back to the device default timeout rather than reaching setTimeout,
        // which rejects them.
        if (timeout > 0 || timeout == -2) {
            alert.setTimeout(timeout);
        } else {
            alert.setTimeout(alert.getDefaultTimeout());
        }
        Command selfCmd = null;
        Command leftCmd = null;
        Command rightCmd = null;

        String leftText = (leftLabel != null) ? leftLabel : LangResources.getString(87);
        String rightText = (rightLabel != null) ? rightLabel : LangResources.getString(88);
        String centerText = (centerLabel != null) ? centerLabel : LangResources.getString(89);

        // Mode 1: two commands; mode 2: three commands; mode 3: one command and a progress gauge;
        // mode 4: at most one command.
        if (mode == 1) {
            leftCmd = new Command(leftText, 4, 1);
            alert.addCommand(leftCmd);
            rightCmd = new Command(rightText, 3, 1);
            alert.addCommand(rightCmd);
        } else if (mode == 2) {
            leftCmd = new Command(leftText, 4, 1);
            alert.addCommand(leftCmd);
            rightCmd = new Command(rightText, 4, 1);
            alert.addCommand(rightCmd);
            selfCmd = new Command(centerText, 3, 1);
            alert.addCommand(selfCmd);
        } else if (mode == 3) {
            selfCmd = new Command(centerText, 3, 1);
            alert.addCommand(selfCmd);
            try {
            alert.setIndicator(new Gauge(null, false, -1 /* INDEFINITE */, 2 /* CONTINUOUS_RUNNING */));
            } catch (IllegalArgumentException e) {
                // MicroEmulator 2.0.4 refuses every gauge here (its Gauge hides Item's preferred size): no spinner then
            }
        } else if (mode == 4) {
            if (onOk != null || leftLabel != null) {
                leftCmd = new Command(leftText, 4, 1);
                alert.addCommand(leftCmd);
            }
        } else {
            // Any other mode returns before a listener is set, so nothing is shown.
            return;
        }

        // The listener slots pair leftCmd with onOk, rightCmd with onLeft and selfCmd with
        // onRight. Commands that were never created stay null and match nothing.
        AlertCommandListener mainListener = new AlertCommandListener(leftCmd, onOk, rightCmd, onLeft, selfCmd, onRight, mode, autoDismiss, returnTo);
        alert.setCommandListener(mainListener);
        ChatSessionManager.getInstance().showAlert(alert, returnTo);
    }

    /**
     * Shows a modal error alert whose text comes from LangResources by errorInfo.messageType,
     * formatted with errorInfo.body when that is present. Its single OK command is handled by
     * ErrorDismissListener, which returns to returnTo and reports errorInfo.messageId. display is
     * used both to show the alert and for that return.
     */
    public static void showError(AckMessage errorInfo, DisplayManager display, Displayable2 returnTo) {
        String title = "";
        String text;
        
        if (errorInfo.body != null) {
            text = LangResources.getStringWithArg(errorInfo.messageType, errorInfo.body);
        } else {
            text = LangResources.getString(errorInfo.messageType);
        }
        
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(-2);
        
        Command okCmd = new Command(LangResources.getString(81), 4, 1);
        alert.addCommand(okCmd);
        alert.setCommandListener(new ErrorDismissListener(okCmd, display, returnTo, errorInfo));
        display.showAlertFrom(alert, returnTo);
    }
}
