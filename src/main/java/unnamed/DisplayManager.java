/*
 * Wraps an LCDUI Display so callers can work with Displayable2 screens. Screens are converted
 * through createDisplayable when shown, and the current ScreenCanvas is mapped back to its owner.
 * With a null Display, every method does nothing or returns null.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayManager {
    private final Display _lcduiDisplay;

    public DisplayManager(Display lcduiDisplay) {
        this._lcduiDisplay = lcduiDisplay;
    }

    public final void callSerially(Runnable r) {
        if (_lcduiDisplay != null) {
            _lcduiDisplay.callSerially(r);
        }
    }

    /**
     * Returns null while an alert, or any displayable other than a ScreenCanvas, is current.
     */
    public final Displayable2 getCurrentScreen() {
        if (_lcduiDisplay != null) {
            Displayable disp = _lcduiDisplay.getCurrent();
            if (disp instanceof ScreenCanvas) {
                ScreenCanvas canvas = (ScreenCanvas) disp;
                return canvas.getOwner();
            }
        }

        return null;
    }

    public final Alert getCurrentAlert() {
        if (_lcduiDisplay != null) {
            Displayable current = _lcduiDisplay.getCurrent();
            if (current instanceof Alert) {
                return (Alert) current;
            }
        }
        return null;
    }

    /**
     * previousScreen must be non-null, because its displayable becomes current once the alert is
     * dismissed.
     */
    public final void showAlertFrom(Alert alert, Displayable2 previousScreen) {
        if (_lcduiDisplay != null) {
            _lcduiDisplay.setCurrent(alert, previousScreen.createDisplayable());
        }
    }

    public final void showAlert(Alert alert) {
        if (_lcduiDisplay != null) {
            _lcduiDisplay.setCurrent(alert);
        }
    }

    public final void showScreen(Displayable2 screen) {
        if (_lcduiDisplay != null) {
            _lcduiDisplay.setCurrent(screen.createDisplayable());
        }
    }
}
