/* Stand-in for Nokia's com.nokia.mid.ui.gestures.GestureRegistrationManager (Nokia Gesture API), which no registry serves: only the members this project calls, working on MIDP.
 * It keeps listeners and zone registrations per container; GestureRecognizer makes the gestures of MicroEmulator's
 * pointer events on a registered container and hands them to these. */
package com.nokia.mid.ui.gestures;

import java.util.Hashtable;
import java.util.Vector;

import com.nokia.mid.ui.EditorDisplayAccess;

public class GestureRegistrationManager {
    private static final Hashtable listeners = new Hashtable(); // container -> GestureListener
    private static final Hashtable zones = new Hashtable(); // container -> Vector of GestureInteractiveZone

    private GestureRegistrationManager() {
    }

    /** Sets the container's listener; null removes it. */
    public static synchronized void setListener(Object container, GestureListener listener) {
        if (container == null) {
            throw new NullPointerException();
        }
        if (listener == null) {
            listeners.remove(container);
        } else {
            listeners.put(container, listener);
        }
    }

    public static synchronized boolean register(Object container, GestureInteractiveZone zone) {
        if (container == null || zone == null) {
            throw new NullPointerException();
        }
        Vector registered = (Vector) zones.get(container);
        if (registered == null) {
            registered = new Vector(1);
            zones.put(container, registered);
        }
        if (!registered.contains(zone)) {
            registered.addElement(zone);
        }
        // the pointer events reach GestureRecognizer through the stand-ins' DisplayAccess
        EditorDisplayAccess.install();
        return true;
    }

    public static synchronized void unregister(Object container, GestureInteractiveZone zone) {
        if (container == null || zone == null) {
            throw new NullPointerException();
        }
        Vector registered = (Vector) zones.get(container);
        if (registered != null) {
            registered.removeElement(zone);
            if (registered.isEmpty()) {
                zones.remove(container);
            }
        }
    }

    static synchronized GestureListener listenerOf(Object container) {
        return (GestureListener) listeners.get(container);
    }

    /* The zones registered for the container, none when it has none */
    static synchronized GestureInteractiveZone[] zonesOf(Object container) {
        Vector registered = (Vector) zones.get(container);
        GestureInteractiveZone[] result = new GestureInteractiveZone[registered == null ? 0 : registered.size()];
        if (registered != null) {
            registered.copyInto(result);
        }
        return result;
    }
}
