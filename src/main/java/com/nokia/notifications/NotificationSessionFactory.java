package com.nokia.notifications;

import javax.microedition.midlet.MIDlet;

import unnamed.OmbClient;
import unnamed.NotificationSessionImpl;

/**
 * This factory class is used to create a notification session.
 */

public final class NotificationSessionFactory {

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private NotificationSessionFactory() {}

    /**
     * Gets the version of the client side of the Notifications Enabler.
     * @return The version number as dot-separated string
     */
    public static String getNotificationsEnablerVersion() {
        return OmbClient.queryClientVersion();
    }
    
    /**
     * Creates a notification session object which provides a connection
     * between the client and the Notification Enabler.
     * 
     * @param midlet MIDlet instance associated with this session.
     * @param serviceId The service ID of the provider application.
     * @param applicationId The application ID of the receiver application.
     * @param listener The listener interface for receiving notifications and status change events.
     * @return NotificationSession object.
     * @throws NullPointerException thrown if any argument is null.
     * @throws IllegalArgumentException thrown if serviceId or applicationId is empty.
     * @throws NotificationException if the operation cannot be performed due to unspecified error.
     */
    public static synchronized NotificationSession openSession(
                MIDlet midlet,
                String serviceId,
                String applicationId,
                NotificationSessionListener listener) throws NotificationException {
        
        // Check for null parameters.
        if (midlet == null) {
            // Arguments are checked in order midlet, serviceId, applicationId, listener, and the
            // first null one decides the message. Null checks come before the emptiness checks, so
            // a null ID gives NullPointerException rather than IllegalArgumentException.
            throw new NullPointerException("Null midlet parameter.");
        }
        
        if (serviceId == null) {
            throw new NullPointerException("Null serviceId parameter.");
            
        }

        if (applicationId == null) {
            throw new NullPointerException("Null applicationId parameter.");
        }
        
        if (listener == null) {
            throw new NullPointerException("Null listener parameter.");
        }

        // Check parameter formats.
        if (serviceId.length() == 0) {
            throw new IllegalArgumentException("Empty serviceId parameter.");
        }

        if (applicationId.length() == 0) {
            throw new IllegalArgumentException("Empty applicationId parameter.");
        }

        // Reached only with four non-null arguments and non-empty IDs. The method is synchronized,
        // so concurrent callers initialize sessions one at a time.
        NotificationSessionImpl session = new NotificationSessionImpl();
        session.initialize(midlet, serviceId, applicationId, listener);
        return session;
    }

} // class
