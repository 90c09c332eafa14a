package unnamed;

/**
 * Receives the gestures of a GestureListener registered through GestureRegistrar.
 * The arguments are the container, GestureInteractiveZone and GestureEvent of the Nokia
 * Gesture API, passed as Object so that the receiver loads on phones without that API.
 */
public interface GestureCallback {
	void gestureAction(Object container, Object zone, Object event);
}
