package com.nokia.notifications;

import java.util.Date;

/**
 * This class represents a notification message delivered to the
 * notification client.
 */

public interface NotificationMessage
{

    /**
     * Returns the notification item identifier provided by the provider application's
     * server.
     *
     * @return the item identifier string provided by the provider application's server
     */
    public String getNotificationItemId(); 

    /**
     * Returns the notification message title determined by the service provider.
     *
     * @return the title
     */
    public String getTitle();

    /**
     * Returns the sender information as determined by the service provider. This information can be used by the receiver
     * to distinguish between the provider application and the service provider.
     *
     * @return the sender information
     */
    public String getSenderInformation();

    /**
     * Returns the notification payload. The payload can be used to send
     * additional data with the notification.
     *
     * @return the payload of the message
     */
    public NotificationPayload getPayload();

    /**
     * Returns the sender address of the message.
     *
     * @return the message sender address
     */
    public String getFrom();

    /**
     * Returns the delivery time of the message.
     *
     * @return the message delivery time
     */
    public Date getTimestamp();
}
