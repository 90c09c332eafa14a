package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * A failure of the {@link AudioPlayer}, with a text for the user.
 */
public final class PlayerException extends Exception {

    /** The clip or the capture device could not be opened. */
    public static final int OPEN_FAILED = 1;

    /** The device is in use by another application. */
    public static final int DEVICE_BUSY = 2;

    /** Starting, stopping or recording failed. */
    public static final int CONTROL_FAILED = 3;

    private final int errorCode;

    public PlayerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    /** Shows the message in an error alert that returns to the given screen. */
    public final void showAlert(Screen screen) {
        Dialogs.showAlert(getMessage(), -2, AlertType.ERROR, screen);
    }
}
