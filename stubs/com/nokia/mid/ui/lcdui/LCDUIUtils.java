/* Stand-in for Nokia's com.nokia.mid.ui.lcdui.LCDUIUtils (Nokia S40 platform API), which no registry serves: only the members this project calls, working on MIDP.
 * It answers from the lcdui Display it is handed. */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {

    private LCDUIUtils() {
    }

    /** True when the MIDlet's current screen is the one shown, i.e. the MIDlet is in the foreground. */
    public static boolean isDisplayActive(Display display) {
        Displayable current = display.getCurrent();
        return current != null && current.isShown();
    }

    /** Makes the displayable current without asking to be brought to the foreground. */
    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }
}
