package com.nokia.notifications;

/**
 * The payload of a {@link NotificationMessage}.
 */
public interface NotificationPayload {

    /**
     * Returns the data of the payload.
     *
     * @return the data
     */
    public String getData();
}
