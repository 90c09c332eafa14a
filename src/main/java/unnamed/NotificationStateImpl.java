package unnamed;

import com.nokia.notifications.NotificationState;

/***  NotificationState holding a session error and a session state.
 ***/

public final class NotificationStateImpl implements NotificationState {
    /*** Constructor for creating an instance.
     ***
     *** @param sessionError Session error, 0 to 18
     *** @param sessionState Session state, 0 to 2
     *** 
     *** @throws IllegalArgumentException if any of the parameters are invalid
     ***/
    
    public NotificationStateImpl(int sessionError, int sessionState) {
        // Values outside 0..18 and 0..2 are rejected, so every code passed in by the callbacks
        // must fall in these ranges.
        if (sessionError < 0 || sessionError > 18) {
            throw new IllegalArgumentException("sessionError is invalid");
        }
        if (sessionState < 0 || sessionState > 2) {
            throw new IllegalArgumentException("sessionState is invalid");
        }
        this.sessionError = sessionError;
        this.sessionState = sessionState;
    }
    
    /*** Returns the session error.
     ***
     *** @return Session error
     ***/
    
    public final int getSessionError() {
        return sessionError;
    }
    
    /*** Returns the session state.
     ***
     *** @return Session state
     ***/
    
    public final int getSessionState() {
        return sessionState;
    }
    
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("NotificationStateImpl[");
        buf.append("sessionError=").append(sessionError).append(",");
        buf.append("sessionState=").append(sessionState);
        buf.append("]");
        return buf.toString();
    }
    
    private final int sessionError;
    private final int sessionState;
}
