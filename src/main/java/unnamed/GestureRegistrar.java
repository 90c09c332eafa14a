package unnamed;

import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;

import java.lang.ref.WeakReference;

/**
 * The GestureListener handed to the GestureRegistrationManager for a GestureCallback.
 * Held weakly, it does not keep the callback (and its screen) alive.
 */
final class GestureRegistrar implements GestureListener {
	private final Object target;
	private final boolean weak;

	private GestureRegistrar(GestureCallback callback, boolean weak) {
		this.target = weak ? (Object) new WeakReference(callback) : callback;
		this.weak = weak;
	}

	/**
	 * Returns a GestureListener that passes the gestures to the callback.
	 *
	 * @param weak true to hold the callback by a weak reference
	 */
	static Object register(GestureCallback callback, boolean weak) {
		return new GestureRegistrar(callback, weak);
	}

	public final void gestureAction(Object container, GestureInteractiveZone zone, GestureEvent event) {
		GestureCallback callback = (GestureCallback) (weak ? ((WeakReference) target).get() : target);
		if (callback != null) {
			callback.gestureAction(container, zone, event);
		}
	}
}
