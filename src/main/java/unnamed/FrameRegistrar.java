package unnamed;

import com.nokia.mid.ui.frameanimator.FrameAnimator;
import com.nokia.mid.ui.frameanimator.FrameAnimatorListener;

import java.lang.ref.WeakReference;

/**
 * The FrameAnimatorListener handed to a FrameAnimator for a FrameCallback.
 * Held weakly, it does not keep the callback (and its screen) alive.
 */
final class FrameRegistrar implements FrameAnimatorListener {
	private final Object target;
	private final boolean weak;

	private FrameRegistrar(FrameCallback callback, boolean weak) {
		this.target = weak ? (Object) new WeakReference(callback) : callback;
		this.weak = weak;
	}

	/**
	 * Returns a FrameAnimatorListener that passes the frames to the callback.
	 *
	 * @param weak true to hold the callback by a weak reference
	 */
	static Object register(FrameCallback callback, boolean weak) {
		return new FrameRegistrar(callback, weak);
	}

	public final void animate(FrameAnimator animator, int x, int y, short delta, short deltaX, short deltaY, boolean lastFrame) {
		FrameCallback callback = (FrameCallback) (weak ? ((WeakReference) target).get() : target);
		if (callback != null) {
			callback.animate(animator, x, y, delta, deltaX, deltaY, lastFrame);
		}
	}
}
