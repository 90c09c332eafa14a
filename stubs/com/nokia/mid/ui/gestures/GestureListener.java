/* Stand-in for Nokia's com.nokia.mid.ui.gestures.GestureListener (Nokia Gesture API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui.gestures;

public interface GestureListener {
    void gestureAction(Object container, GestureInteractiveZone gestureInteractiveZone, GestureEvent gestureEvent);
}
