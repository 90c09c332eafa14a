/* Stand-in for Nokia's com.nokia.mid.s40.bg.BGUtils, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.bg;

public class BGUtils {

    private static boolean resident;

    /** Records whether the background MIDlet asks to stay resident; this machine has no background MIDlets to keep. */
    public static void setBGMIDletResident(boolean value) {
        resident = value;
    }
}
