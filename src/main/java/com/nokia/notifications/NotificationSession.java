package com.nokia.notifications;

/**
 * A session between the application and the Notifications Enabler, opened with
 * {@link NotificationSessionFactory#openSession}. The results of the requests
 * made here reach the session's {@link NotificationSessionListener}.
 */
public interface NotificationSession {

    /**
     * Starts the registration of the application with the Notification service.
     * The listener is told of the resulting state.
     *
     * @throws NotificationException if the session is closed.
     */
    public void registerApplication() throws NotificationException;

    /**
     * Starts the removal of the application's registration.
     *
     * @throws NotificationException if the session is closed.
     */
    public void unregisterApplication() throws NotificationException;

    /**
     * Asks for the notification ID of the application, which the listener gets
     * in infoReceived.
     *
     * @throws NotificationException if the session is closed or the application is not registered.
     */
    public void getNotificationInformation() throws NotificationException;

    /**
     * Sets whether the application is started when a notification arrives for it.
     *
     * @param wakeUp true to start the application on a notification
     * @throws NotificationException if the session is closed or the request fails.
     */
    public void setWakeUp(boolean wakeUp) throws NotificationException;

    /**
     * Closes the session; no more events reach the listener.
     */
    public void close();
}
