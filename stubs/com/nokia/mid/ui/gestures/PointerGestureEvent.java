/* Part of the stand-in for Nokia's Gesture API: a gesture that GestureRecognizer made of pointer events. */
package com.nokia.mid.ui.gestures;

final class PointerGestureEvent implements GestureEvent {
    private final int type;
    private final int startX;
    private final int startY;
    private final int dragDistanceX;
    private final int dragDistanceY;
    private final int flickSpeedX;
    private final int flickSpeedY;

    PointerGestureEvent(int type, int startX, int startY, int dragDistanceX, int dragDistanceY, int flickSpeedX, int flickSpeedY) {
        this.type = type;
        this.startX = startX;
        this.startY = startY;
        this.dragDistanceX = dragDistanceX;
        this.dragDistanceY = dragDistanceY;
        this.flickSpeedX = flickSpeedX;
        this.flickSpeedY = flickSpeedY;
    }

    public int getType() {
        return type;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getDragDistanceX() {
        return dragDistanceX;
    }

    public int getDragDistanceY() {
        return dragDistanceY;
    }

    public int getFlickSpeed() {
        return (int) Math.sqrt((double) flickSpeedX * flickSpeedX + (double) flickSpeedY * flickSpeedY);
    }

    public int getFlickSpeedX() {
        return flickSpeedX;
    }

    public int getFlickSpeedY() {
        return flickSpeedY;
    }

    public float getFlickDirection() {
        // atan is not in CLDC: an approximation of it within 0.005 rad, put in the speed's quadrant
        if (flickSpeedX == 0 && flickSpeedY == 0) {
            return 0;
        }
        double ax = Math.abs(flickSpeedX);
        double ay = Math.abs(flickSpeedY);
        double z = Math.min(ax, ay) / Math.max(ax, ay);
        double angle = Math.PI / 4 * z + 0.273 * z * (1 - z);
        if (ay > ax) {
            angle = Math.PI / 2 - angle;
        }
        if (flickSpeedX < 0) {
            angle = Math.PI - angle;
        }
        return (float) (flickSpeedY < 0 ? -angle : angle);
    }

    /* No pinch without a second pointer */

    public int getPinchDistanceChange() {
        return 0;
    }

    public int getPinchCenterChangeX() {
        return 0;
    }

    public int getPinchCenterChangeY() {
        return 0;
    }
}
