/* Stand-in for Nokia's com.nokia.mid.ui.gestures.GestureEvent (Nokia Gesture API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui.gestures;

public interface GestureEvent {
    /** One of the GestureInteractiveZone.GESTURE_* values. */
    int getType();

    int getStartX();

    int getStartY();

    int getDragDistanceX();

    int getDragDistanceY();

    int getFlickSpeed();

    int getFlickSpeedX();

    int getFlickSpeedY();

    /** Radians; 0 points right, positive angles turn downwards. */
    float getFlickDirection();

    int getPinchDistanceChange();

    int getPinchCenterChangeX();

    int getPinchCenterChangeY();
}
