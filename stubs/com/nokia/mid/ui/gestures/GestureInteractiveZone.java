/* Stand-in for Nokia's com.nokia.mid.ui.gestures.GestureInteractiveZone (Nokia Gesture API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui.gestures;

public class GestureInteractiveZone {
    /* Gesture types (Nokia's values); the project uses them as literals. */
    public static final int GESTURE_TAP = 0x1;
    public static final int GESTURE_LONG_PRESS = 0x2;
    public static final int GESTURE_DRAG = 0x4;
    public static final int GESTURE_DROP = 0x8;
    public static final int GESTURE_FLICK = 0x10;
    public static final int GESTURE_LONG_PRESS_REPEATED = 0x20;
    public static final int GESTURE_PINCH = 0x40;
    public static final int GESTURE_DOUBLE_TAP = 0x80;

    private static final int KNOWN_GESTURES = 0xFF;

    private final int gestures;

    /** A zone covering its whole container, listening for the given gesture types. */
    public GestureInteractiveZone(int gestures) {
        if (gestures == 0 || (gestures & ~KNOWN_GESTURES) != 0) {
            throw new IllegalArgumentException("gestures " + gestures);
        }
        this.gestures = gestures;
    }

    /* Whether the zone listens for the gesture type */
    boolean takes(int type) {
        return (gestures & type) != 0;
    }

    /** True for any combination of the gesture types above. */
    public static boolean isSupported(int gestureTypes) {
        return gestureTypes != 0 && (gestureTypes & ~KNOWN_GESTURES) == 0;
    }
}
