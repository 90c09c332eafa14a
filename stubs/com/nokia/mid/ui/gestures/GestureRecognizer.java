/* Part of the stand-in for Nokia's Gesture API: on the phone the platform turns the touches on a registered container
 * into gestures. In MicroEmulator the stand-ins' DisplayAccess (com.nokia.mid.ui.EditorDisplayAccess) hands over the
 * pointer events of the current Displayable; this makes taps, long presses, drags, drops and flicks of them and passes
 * each, in the display's event thread after the pointer event itself, to the container's listener for every zone
 * registered for that gesture type. */
package com.nokia.mid.ui.gestures;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GestureRecognizer {
    /* A press that moves less than this stays a tap or long press */
    private static final int DRAG_THRESHOLD = 8;
    private static final long LONG_PRESS_DELAY = 800L;
    /* A drag released faster than this (pixels a second over the last FLICK_WINDOW ms) is a flick, else a drop */
    private static final int FLICK_SPEED = 300;
    private static final long FLICK_WINDOW = 100L;
    private static final int SAMPLES = 8;

    private static Timer timer;
    private static Display display;
    private static Object container; // the registered Displayable being touched, or null
    private static int startX;
    private static int startY;
    private static int lastX;
    private static int lastY;
    private static boolean dragging;
    private static boolean longPressed;
    private static TimerTask longPress;
    // the last positions, for the speed at release
    private static final int[] sampleX = new int[SAMPLES];
    private static final int[] sampleY = new int[SAMPLES];
    private static final long[] sampleTime = new long[SAMPLES];
    private static int samples;

    private GestureRecognizer() {
    }

    public static synchronized void pointerPressed(Display current, Displayable displayable, int x, int y) {
        cancelLongPress();
        container = displayable != null && GestureRegistrationManager.listenerOf(displayable) != null ? displayable : null;
        if (container == null) {
            return;
        }
        display = current;
        startX = lastX = x;
        startY = lastY = y;
        dragging = false;
        longPressed = false;
        samples = 0;
        addSample(x, y);
        if (timer == null) {
            timer = new Timer();
        }
        longPress = new TimerTask() {
            public void run() {
                longPressTimedOut(this);
            }
        };
        timer.schedule(longPress, LONG_PRESS_DELAY);
    }

    public static synchronized void pointerDragged(int x, int y) {
        if (container == null || longPressed) {
            return;
        }
        addSample(x, y);
        if (!dragging) {
            if (Math.abs(x - startX) < DRAG_THRESHOLD && Math.abs(y - startY) < DRAG_THRESHOLD) {
                return;
            }
            dragging = true;
            cancelLongPress();
        }
        if (x != lastX || y != lastY) {
            deliver(new PointerGestureEvent(GestureInteractiveZone.GESTURE_DRAG, lastX, lastY, x - lastX, y - lastY, 0, 0));
            lastX = x;
            lastY = y;
        }
    }

    public static synchronized void pointerReleased(int x, int y) {
        if (container == null) {
            return;
        }
        cancelLongPress();
        if (!longPressed) {
            pointerDragged(x, y);
            if (!dragging) {
                deliver(new PointerGestureEvent(GestureInteractiveZone.GESTURE_TAP, startX, startY, 0, 0, 0, 0));
            } else {
                // the speed from the oldest position within the window
                long now = sampleTime[(samples - 1) % SAMPLES];
                int oldest = samples - 1;
                while (oldest > 0 && oldest > samples - SAMPLES && now - sampleTime[(oldest - 1) % SAMPLES] <= FLICK_WINDOW) {
                    oldest--;
                }
                long time = Math.max(now - sampleTime[oldest % SAMPLES], 10L);
                int speedX = (int) ((x - sampleX[oldest % SAMPLES]) * 1000L / time);
                int speedY = (int) ((y - sampleY[oldest % SAMPLES]) * 1000L / time);
                if (speedX * speedX + speedY * speedY >= FLICK_SPEED * FLICK_SPEED) {
                    deliver(new PointerGestureEvent(GestureInteractiveZone.GESTURE_FLICK, startX, startY, x - startX, y - startY, speedX, speedY));
                } else {
                    deliver(new PointerGestureEvent(GestureInteractiveZone.GESTURE_DROP, x, y, 0, 0, 0, 0));
                }
            }
        }
        container = null;
    }

    private static void addSample(int x, int y) {
        sampleX[samples % SAMPLES] = x;
        sampleY[samples % SAMPLES] = y;
        sampleTime[samples % SAMPLES] = System.currentTimeMillis();
        samples++;
    }

    private static void cancelLongPress() {
        if (longPress != null) {
            longPress.cancel();
            longPress = null;
        }
    }

    static synchronized void longPressTimedOut(TimerTask task) {
        if (task == longPress) {
            longPress = null;
            longPressed = true;
            deliver(new PointerGestureEvent(GestureInteractiveZone.GESTURE_LONG_PRESS, startX, startY, 0, 0, 0, 0));
        }
    }

    /* Queues the gesture for the zones of the touched container that take its type */
    private static void deliver(final GestureEvent event) {
        final Object touched = container;
        display.callSerially(new Runnable() {
            public void run() {
                GestureListener listener = GestureRegistrationManager.listenerOf(touched);
                GestureInteractiveZone[] zones = GestureRegistrationManager.zonesOf(touched);
                for (int i = 0; listener != null && i < zones.length; i++) {
                    if (zones[i].takes(event.getType())) {
                        listener.gestureAction(touched, zones[i], event);
                    }
                }
            }
        });
    }
}
