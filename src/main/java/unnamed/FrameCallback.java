package unnamed;

/**
 * Receives the frames of a FrameAnimatorListener registered through FrameRegistrar; the
 * animator is the FrameAnimator of the Nokia Frame Animator API, passed as Object.
 */
public interface FrameCallback {
	void animate(Object animator, int x, int y, short delta, short deltaX, short deltaY, boolean lastFrame);
}
