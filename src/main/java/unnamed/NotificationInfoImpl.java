package unnamed;

import com.nokia.notifications.NotificationInfo;

/***  NotificationInfo holding the notification id reported by the service.
 ***/

public final class NotificationInfoImpl implements NotificationInfo {
    
    /**
     * The id may be null, and toString then prints "null" for it.
     */
    public NotificationInfoImpl(String nid) {
        notificationId = nid; 
    }
    
    /*** Returns the notification id given at construction.
     ***/
    
    public final String getNotificationId() {
        return notificationId;
    }
    
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("NotificationInfoImpl[");
        buf.append("notificationId=").append(notificationId);
        buf.append("]");
        return buf.toString();
    }
    
    private final String notificationId;
}
