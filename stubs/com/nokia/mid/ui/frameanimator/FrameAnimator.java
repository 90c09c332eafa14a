/* Stand-in for Nokia's com.nokia.mid.ui.frameanimator.FrameAnimator (Nokia Frame Animator API), which no registry serves: only the members this project calls, working on MIDP.
 * It keeps its registration and runs a simple decelerating kinetic scroll on its own thread, calling the listener once a frame. */
package com.nokia.mid.ui.frameanimator;

public class FrameAnimator {
    /* Directions (Nokia's values). */
    public static final int FRAME_ANIMATOR_VERTICAL = 0;
    public static final int FRAME_ANIMATOR_HORIZONTAL = 1;
    public static final int FRAME_ANIMATOR_FREE_ANGLE = 2;
    /* Friction (Nokia's values). */
    public static final int FRAME_ANIMATOR_FRICTION_LOW = 0;
    public static final int FRAME_ANIMATOR_FRICTION_MEDIUM = 1;
    public static final int FRAME_ANIMATOR_FRICTION_HIGH = 2;

    private static final int DEFAULT_FPS = 30;
    /** Deceleration in pixels per second squared, by friction. */
    private static final int[] DECELERATION = { 600, 1200, 2400 };

    private FrameAnimatorListener listener;
    private int x;
    private int y;
    private int fps;
    private int maxPps;
    private Thread runner; // the running scroll; null when still

    public FrameAnimator() {
    }

    /** maxFps, maxPps: 0 for the defaults (30 frames a second, no speed cap). */
    public synchronized boolean register(int x, int y, short maxFps, short maxPps, FrameAnimatorListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (this.listener != null) {
            throw new IllegalStateException("already registered");
        }
        if (maxFps < 0 || maxPps < 0) {
            throw new IllegalArgumentException("maxFps " + maxFps + " maxPps " + maxPps);
        }
        this.x = x;
        this.y = y;
        this.fps = maxFps > 0 ? maxFps : DEFAULT_FPS;
        this.maxPps = maxPps;
        this.listener = listener;
        return true;
    }

    public synchronized void unregister() {
        if (listener == null) {
            throw new IllegalStateException("not registered");
        }
        runner = null;
        listener = null;
    }

    public synchronized boolean isRegistered() {
        return listener != null;
    }

    /** Stops a running scroll at the current position; the listener gets no further frames. */
    public synchronized void stop() {
        runner = null;
    }

    /**
     * Scrolls away from the current position at {@code speed} pixels a second, slowing down by friction.
     * For FRAME_ANIMATOR_FREE_ANGLE, {@code angle} is in radians (0 right, PI/2 down); for the
     * vertical and horizontal directions the sign of {@code speed} gives the way.
     */
    public synchronized void kineticScroll(int speed, int direction, int friction, float angle) {
        if (listener == null) {
            throw new IllegalStateException("not registered");
        }
        if (direction < FRAME_ANIMATOR_VERTICAL || direction > FRAME_ANIMATOR_FREE_ANGLE
                || friction < FRAME_ANIMATOR_FRICTION_LOW || friction > FRAME_ANIMATOR_FRICTION_HIGH) {
            throw new IllegalArgumentException("direction " + direction + " friction " + friction);
        }
        double unitX;
        double unitY;
        if (direction == FRAME_ANIMATOR_FREE_ANGLE) {
            unitX = Math.cos(angle);
            unitY = Math.sin(angle);
        } else {
            int sign = speed < 0 ? -1 : 1;
            unitX = direction == FRAME_ANIMATOR_HORIZONTAL ? sign : 0;
            unitY = direction == FRAME_ANIMATOR_VERTICAL ? sign : 0;
        }
        int pps = Math.abs(speed);
        if (maxPps > 0 && pps > maxPps) {
            pps = maxPps;
        }
        if (pps == 0) {
            runner = null;
            return;
        }
        final double fUnitX = unitX;
        final double fUnitY = unitY;
        final int fSpeed = pps;
        final int deceleration = DECELERATION[friction];
        runner = new Thread() {
            public void run() {
                scroll(this, fSpeed, fUnitX, fUnitY, deceleration);
            }
        };
        runner.start();
    }

    private void scroll(Thread self, double speed, double unitX, double unitY, int deceleration) {
        int frameMillis;
        double posX;
        double posY;
        synchronized (this) {
            frameMillis = Math.max(1, 1000 / fps);
            posX = x;
            posY = y;
        }
        double seconds = frameMillis / 1000.0;
        while (true) {
            try {
                Thread.sleep(frameMillis);
            } catch (InterruptedException e) {
                return;
            }
            double next = speed - deceleration * seconds;
            boolean lastFrame = next <= 0;
            double distance = lastFrame ? speed * speed / (2.0 * deceleration) : (speed + next) / 2.0 * seconds;
            speed = next;
            posX += unitX * distance;
            posY += unitY * distance;

            FrameAnimatorListener l;
            int newX;
            int newY;
            int deltaX;
            int deltaY;
            synchronized (this) {
                if (runner != self || listener == null) {
                    return; // stopped, unregistered or replaced by a newer scroll
                }
                newX = (int) Math.floor(posX + 0.5);
                newY = (int) Math.floor(posY + 0.5);
                deltaX = newX - x;
                deltaY = newY - y;
                x = newX;
                y = newY;
                if (lastFrame) {
                    runner = null;
                }
                l = listener;
            }
            short delta = (short) Math.floor(Math.sqrt((double) deltaX * deltaX + (double) deltaY * deltaY) + 0.5);
            l.animate(this, newX, newY, delta, (short) deltaX, (short) deltaY, lastFrame);
            if (lastFrame) {
                return;
            }
        }
    }
}
