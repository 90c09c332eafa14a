package com.nokia.notifications;

/**
 * The state of a notification session and the error that caused the change, if any.
 */
public interface NotificationState {

    /**
     * Returns the session state: 0 offline, 1 connecting, 2 online.
     *
     * @return the session state
     */
    public int getSessionState();

    /**
     * Returns the session error, one of the {@link NotificationError} codes.
     *
     * @return the session error
     */
    public int getSessionError();
}
