/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the phone's local message services, which this machine lacks, are handlers registered here by service name. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.util.Hashtable;

/**
 * Registry of stand-in local services, keyed by the name in the URI
 * ("nokia.phone-status" for "localmsg://nokia.phone-status"). A connection to a
 * name with no handler can send, but its receive throws IOException. The phone's own
 * services (PhoneServices, NotificationEnabler) are there from the start.
 */
public final class LocalServices {

    /** A stand-in for one of the phone's local services. */
    public interface Handler {

        /**
         * Called, on the sender's thread, for each message a client sends.
         * The handler answers with client.deliver(bytes), at once or later
         * (events such as a status change may come at any time).
         */
        void received(LocalServiceConnection client, byte[] message);
    }

    private static final Hashtable handlers = new Hashtable();

    private LocalServices() {
    }

    public static void register(String service, Handler handler) {
        handlers.put(service, handler);
    }

    public static void unregister(String service) {
        handlers.remove(service);
    }

    static Handler get(String service) {
        return (Handler) handlers.get(service);
    }

    static {
        PhoneServices.registerAll();
        NotificationEnabler.register();
        register("nokia.image-scaler", new ImageScaler());
    }
}
