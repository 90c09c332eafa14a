package com.nokia.notifications;

/**
 * Receives the notifications and the state changes of a {@link NotificationSession}.
 */
public interface NotificationSessionListener {

    /**
     * Called when a notification message arrives for the application.
     *
     * @param message the received message
     */
    public void messageReceived(NotificationMessage message);

    /**
     * Called when the session state changes or a session error occurs.
     *
     * @param state the new state and the error, if any
     */
    public void stateChanged(NotificationState state);

    /**
     * Called with the notification information asked for with
     * {@link NotificationSession#getNotificationInformation()}.
     *
     * @param info the notification information
     */
    public void infoReceived(NotificationInfo info);
}
