package com.nokia.notifications;

/**
 * Integer reason codes for the Notification service, numbered from 0 to 21 without gaps.
 * NotificationException accepts only 0 through ERROR_AUTHENTICATION_FAILED (18), so codes 19 to 21
 * cannot be carried by it.
 */
public class NotificationError {

    /**
     * There is no error.
     */
    public static final int ERROR_NONE = 0;
    /**
     * The Notifications Enabler is operational and able to service requests, but an unspecified error has been encountered.
     */
    public static final int ERROR_OPERATION_FAILED = 1;
    /**
     * The session is closed.
     */
    public static final int ERROR_SESSION_CLOSED = 2;
    /**
     * The application is not allowed to use the Notifications Enabler.
     */
    public static final int ERROR_NOT_ALLOWED = 3;
    /**
     * The device does not have an account and thus cannot use the Notification service.
     */
    public static final int ERROR_NO_ACCOUNT = 4;
    /**
     * The device is in offline mode.
     */
    public static final int ERROR_OFFLINE = 5;
    /**
     * The Notifications Enabler was not found.
     */
    public static final int ERROR_ENABLER_NOT_FOUND = 6;
    /**
     * There is no network connection or the network connection cannot be used for Notifications.
     */
    public static final int ERROR_NO_NETWORK = 7;
    /**
     * The application ID is conflicting with another application.
     */
    public static final int ERROR_APPLICATION_ID_CONFLICT = 8;
    /**
     * The requested service ID is conflicting with another service.
     */
    public static final int ERROR_SERVICE_ID_CONFLICT = 9;
    /**
     * A requested service is currently not available.
     */
    public static final int ERROR_SERVICE_UNAVAILABLE = 10;
    /**
     * Registration of a new service failed.
     */
    public static final int ERROR_REGISTER_FAILED = 11;
    /**
     * Removing a previously registered service failed.
     */
    public static final int ERROR_UNREGISTER_FAILED = 12;
    /**
     * The service ID does not conform to the service ID rules.
     */
    public static final int ERROR_INVALID_SERVICE_ID = 13;
    /**
     * A notification ID previously used and received by the application is now invalid.
     */
    public static final int ERROR_NOTIFICATION_ID_INVALIDATED = 14;
    /**
     * The Notifications Enabler is disabled by the user.
     */
    public static final int ERROR_DISABLED_BY_USER = 15;
    /**
     * The Notifications Enabler process has exited.
     */
    public static final int ERROR_ENABLER_EXITED = 16;
    /**
     * The service is not registered.
     */
    public static final int ERROR_NOT_REGISTERED = 17;
    /**
     * The authentication credentials provided with the service registration are not valid.
     */
    public static final int ERROR_AUTHENTICATION_FAILED = 18;
    
    /**
     * The application ID used by the application is not valid.
     */
    public static final int ERROR_APPLICATION_ID_INVALID = 19;

    /**
     * Data connectivity is disabled by the user.
     */
    public static final int ERROR_CONNECTION_DISABLED_BY_USER = 20;

    /**
     * An unspecified or unknown error.
     */
    public static final int ERROR_NOT_KNOWN = 21;
}
