package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Display helpers of the Notifications Enabler installer.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * Shows a short information note, after which the given displayable stays
     * on the display.
     */
    public static void showSoftNotification(Display display, Displayable next, String text) {
        Alert note = new Alert(null, text, null, AlertType.INFO);
        display.setCurrent(note, next);
    }

    /**
     * Asks the platform to move the MIDlet to the background.
     */
    public static void sendToBackground(Display display) {
        display.setCurrent(null);
    }
}
