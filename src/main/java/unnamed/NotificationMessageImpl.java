/*
 * Holds one received notification message. The source, payload, sender information, timestamp and
 * title are fixed at construction. The notification item id starts null and can be filled in later
 * through setNotificationItemId. toString lists every field.
 */
package unnamed;

import com.nokia.notifications.NotificationMessage;
import com.nokia.notifications.NotificationPayload;

import java.util.Date;

/***  NotificationMessage built from a message received by the service.
 ***/

public final class NotificationMessageImpl implements NotificationMessage {
    /*** Constructor for creating an instance.
     *** 
     *** @param from Message source
     *** @param payload Message payload
     *** @param senderInformation Message sender's information
     *** @param timestamp Message timestamp
     *** @param title Message title
     ***/
    
    public NotificationMessageImpl(String from, NotificationPayload payload, String senderInformation, Date timestamp, String title) {
        this.from = from;
        this.payload = payload;
        this.senderInformation = senderInformation;
        // The Date reference is stored as given, so changing that Date later also changes what
        // getTimestamp returns.
        this.timestamp = timestamp;
        this.title = title;
    }
    
    public final String getFrom() {
        return from;
    }
    
    public final NotificationPayload getPayload() {
        return payload;
    }
    
    public final String getSenderInformation() {
        return senderInformation;
    }
    
    public final Date getTimestamp() {
        return timestamp;
    }
    
    public final String getTitle() {
        return title;
    }
    
    /**
     * Returns null unless setNotificationItemId has been called.
     */
    public final String getNotificationItemId() {
        return notificationItemId;
    }
    
    /**
     * Protected in a final class, so only code in this package can call it; each call replaces the
     * previous id.
     */
    protected final void setNotificationItemId(String notificationItemId) {
        this.notificationItemId = notificationItemId;
    }
    
    /**
     * Null fields print as the text null, because StringBuffer.append renders a null reference
     * that way.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("NotificationMessage[");
        buf.append("from=").append(from).append(",");
        buf.append("senderInformation=").append(senderInformation).append(",");
        buf.append("timestamp=").append(timestamp).append(",");
        buf.append("title=").append(title).append(",");
        buf.append("payload=").append(payload).append(",");
        buf.append("notificationItemId=").append(notificationItemId);
        buf.append("]");
        return buf.toString();
    }
    
    private final String from;
    private final NotificationPayload payload;
    private final String senderInformation;
    private final Date timestamp;
    private final String title;
    /**
     * The only mutable field; null means no item id was attached.
     */
    private String notificationItemId = null;
}
