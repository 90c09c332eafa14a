/* Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP.
 * The emulator has no lights to drive; the requested level is only remembered. */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel = 100;

    private DeviceControl() {
    }

    /** {@code num} 0 is the display backlight; {@code level} is 0..100. */
    public static void setLights(int num, int level) {
        if (num < 0 || level < 0 || level > 100) {
            throw new IllegalArgumentException("lights " + num + " level " + level);
        }
        if (num == 0) {
            lightLevel = level;
        }
    }
}
