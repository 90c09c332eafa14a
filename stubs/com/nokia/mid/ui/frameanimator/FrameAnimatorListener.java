/* Stand-in for Nokia's com.nokia.mid.ui.frameanimator.FrameAnimatorListener (Nokia Frame Animator API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui.frameanimator;

public interface FrameAnimatorListener {
    /** x, y: the new position; delta: distance moved this frame; deltaX, deltaY: its components. */
    void animate(FrameAnimator animator, int x, int y, short delta, short deltaX, short deltaY, boolean lastFrame);
}
