package com.nokia.notifications;

/**
 * Notification information of the application.
 */
public interface NotificationInfo {

    /**
     * Returns the notification ID with which the application's server addresses
     * notifications to this application on this device.
     *
     * @return the notification ID
     */
    public String getNotificationId();
}
