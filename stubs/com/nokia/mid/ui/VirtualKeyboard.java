/* Stand-in for Nokia's com.nokia.mid.ui.VirtualKeyboard (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP.
 * The emulator has no on-screen keyboard: it is never visible and takes no room. */
package com.nokia.mid.ui;

public class VirtualKeyboard {
    private static KeyboardVisibilityListener listener;

    private VirtualKeyboard() {
    }

    /** Keeps the listener; with no on-screen keyboard it is never called. */
    public static void setVisibilityListener(KeyboardVisibilityListener visibilityListener) {
        listener = visibilityListener;
    }

    public static boolean isVisible() {
        return false;
    }

    public static int getYPosition() {
        return 0;
    }

    public static int getHeight() {
        return 0;
    }
}
