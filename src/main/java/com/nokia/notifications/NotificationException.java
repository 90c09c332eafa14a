package com.nokia.notifications;

/**
 * Exceptions thrown when a notification error occurs.
 */
public class NotificationException extends Exception {

    private final int reason;

    /**
     * Creates a <code>NotificationException</code> with the specified
     * error and descriptive message.
     * @param reason The integer reason code that indicates an error in an operation involving the Notification service.
     * @param message The descriptive message
     * @see NotificationError
     */
    public NotificationException(int reason, String message) {
        super(message);
        if (reason < NotificationError.ERROR_NONE || 
            reason > NotificationError.ERROR_NOT_KNOWN) {
            throw new IllegalArgumentException
                    ("NotificationException: Illegal reason: " + reason); 
        }
        this.reason = reason;
    }

    /**
     * Creates a <code>NotificationException</code> with the specified error.
     * @param reason The integer reason that indicates an error in an operation involving the Notification service.
     */
    public NotificationException(int reason) {
        this(reason, null);
    }
    
    /**
     * Gets the reason code that describes the details of the error.
     */
    public int getReason() {
        return reason;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NotificationException[");
        sb.append("reason=").append(this.reason).append(",");
        sb.append("msg=").append(getMessage());
        sb.append(']');
        return sb.toString();
    }
    
} // class
