package unnamed;

import com.nokia.notifications.NotificationException;
import com.nokia.notifications.NotificationInfo;
import com.nokia.notifications.NotificationSession;
import com.nokia.notifications.NotificationSessionListener;
import com.nokia.notifications.NotificationState;

import java.util.Date;

import javax.microedition.midlet.MIDlet;

/***  Notification session backed by the local service client.
 *** Registration, unregistration and information requests run on a
 *** worker thread; their results are reported to the session listener.
 ***/

public final class NotificationSessionImpl implements ProgressListener, Listener, Callback,
        NotificationSession {
    /*** Connects to the service and registers this session for its callbacks.
     *** 
     *** @throws NotificationException if the service could not be reached.
     ***/
    
    public final void initialize(MIDlet midlet, String platformId, String platformSecret, NotificationSessionListener listener) throws NotificationException {
        // A second call reuses the existing connection and keeps the first midlet. Only the
        // listener is replaced every time. Connection failures are mapped through toErrorCode.
        try {
            if (service == null) {
                service = (OmbClient) ConnectionRetry.connect(platformId, platformSecret);
                
                this.midlet = midlet;
                
                service.addConnListener(this);
                service.addPointToPointListener(this);
                service.addNidListener(this);
            }
        } catch (MbException mbe) {
            throw new NotificationException(toErrorCode(mbe.getReason()));
        }
        
        this.listener = listener;
    }
    
    /*** Starts registration with auto start off.
     ***/
    
    public final void registerApplication() throws NotificationException {
        registerApplication(false);
    }
    
    /*** Starts the registration process on a worker thread.
     *** 
     *** @param autoStart passed on to the service registration
     *** 
     *** @throws NotificationException if the session is closed
     ***/
    
    public final void registerApplication(boolean autoStart) throws NotificationException {
        ensureOpen();
        // SessionTask unboxes the Boolean. The result arrives later through the listener, not from
        // this call.
        startTask(1, new Boolean(autoStart));
    }
    
    /*** Starts the unregistration process on a worker thread.
     *** 
     *** @throws NotificationException if the session is closed
     ***/
    
    public final void unregisterApplication() throws NotificationException {
        ensureOpen();
        // Cleared so that onConnectionStatus ignores session 1 until a session 2 report sets it
        // again.
        unregistering = false;
        startTask(2, null);
    }
    
    /*** Requests the notification id from the service on a worker thread.
     *** It is delivered via infoReceived(NotificationInfo).
     *** 
     *** @throws NotificationException if the session is closed or not in state 2
     ***/
    
    public final void getNotificationInformation() throws NotificationException {
        ensureOpen();
        // Information is only available in session state 2, which onConnectionStatus sets for
        // sessions 1 and 2.
        if (sessionState != 2) {
            throw new NotificationException(3);
        }
        startTask(3, null);
    }
    
    /*** Checks if the service wake-up is enabled.
     *** 
     *** @return Wake-up setting
     *** 
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final boolean isWakeUp() throws NotificationException {
        ensureOpen();
        try {
            return service.isWakeUp();
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    /*** Sets the service wake-up.
     ***
     *** @param autoStart Set wake-up ON/OFF
     *** 
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final void setWakeUp(boolean autoStart) throws NotificationException {
        ensureOpen();
        try {
            service.setWakeUp(autoStart);
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    /*** Returns the receive-at-latest setting of the service.
     ***
     *** @return Receive at latest
     *** 
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final int getReceiveAtLatest() throws NotificationException {
        ensureOpen();
        try {
            return service.getReceiveAtLatest();
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    /*** Sets the receive-at-latest setting of the service.
     *** 
     *** @param latest New value
     *** 
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final void setReceiveAtLatest(int latest) throws NotificationException {
        ensureOpen();
        try {
            service.setReceiveAtLatest(latest);
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    private static NotificationException toException(MbException mbe) {
        return new NotificationException(toErrorCode(mbe.getReason()));
    }
    
    /*** Checks if the audio alert is enabled.
     ***  
     *** @return enabled
     ***
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final boolean isAudioAlertEnabled() throws NotificationException {
        ensureOpen();
        try {
            return service.isAudioAlertEnabled();
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    /*** Sets audio alert.
     *** 
     *** @param enabled enable or disable
     *** 
     *** @throws NotificationException if the session is closed or the service call fails
     ***/
    
    public final void setAudioAlertEnabled(boolean enabled) throws NotificationException {
        ensureOpen();
        try {
            service.setAudioAlertEnabled(enabled);
        } catch (MbException mbe) {
            throw toException(mbe);
        }
    }
    
    /*** Closes the session, detaches from the service and drops the listener.
     ***/
    
    public final void close() {
        // Listeners are detached before the service is closed. After this, sessionState is 0 and
        // later calls fail in ensureOpen with error 2.
        try {
            if (service != null) {
                service.removeConnListener(this);
                service.removePointToPointListener(this);
                service.removeNidListener(this);
                service.close();
                service = null;
            }
            listener = null;
            midlet = null;
            sessionState = 0;
        } catch (Exception ignore) {
        }
    }
    
    public final void onConnectionStatus(int session, int cause) {
        
        // Session 1 is acted on only while unregistering is set; otherwise the whole report is
        // ignored.
        if (session == 1 && !unregistering) {
            return;
        }
        int ossSessionState = 0;
        // Service session to NotificationState: 0 becomes 1, 1 and 2 become 2, and anything else
        // becomes 0.
        switch (session) {
        case 0:
            ossSessionState = 1;
            break;
        case 1:
        case 2:
            ossSessionState = 2;
            break;
        }
        
        boolean triggerProcessMessages = false;
        int errorCode = 0;
        if (session == 2) {
            unregistering = true;
            triggerProcessMessages = true;
        } else if (session == 0) {
            triggerProcessMessages = true;
        } else if (session == -1) {
            // Cause 10 becomes error 16 here, not the 6 that toErrorCode would give.
            if (cause == 0) errorCode = 0;
            else if (cause == 10) errorCode = 16;
            else errorCode = toErrorCode(cause);
        }
        // Stored messages are requested after sessions 0 and 2. A failure of this request is
        // ignored and the state is still dispatched.
        if (triggerProcessMessages) try { service.requestStoredMessages(); } catch (MbException ex) {}
        
        dispatchState(new NotificationStateImpl(errorCode,
                        ossSessionState), listener);
    
    }
    
    public final void onAuthFailed() {
        // Error 10 with session state 0.
        dispatchState(new NotificationStateImpl(10, 0), listener);
    }
    
    public final void onError(String notificationId) {
        try {
            // The id reported with the error is delivered as an info, not as a state change.
            dispatchInfo(new NotificationInfoImpl(notificationId));
        } catch (Exception ignore) {
        }
    }
    
    public final void onFinished() {
        // Error 14 keeps the current session state.
        dispatchState(new NotificationStateImpl(14, sessionState), listener);
    }
    
    public final void handle(Event event) {
        try {
            NotificationPayloadImpl ossPayload = null;
            // Any failure while building the message, such as a null sender, drops the message
            // silently.
            ContactInfo p2psPayload = event.getPayload();
            if (p2psPayload != null) {
                ossPayload = new NotificationPayloadImpl(p2psPayload.data,
                        p2psPayload.encoding,
                        p2psPayload.type);
            }
            NotificationMessageImpl ossMsg =
                    new NotificationMessageImpl(event.getFrom().toString(),
                        ossPayload,
                        event.getSenderInformation(),
                        new Date(event.getTimestamp()),
                        event.getTitle());
        
            if (event instanceof IdentifiedNotification)
                ossMsg.setNotificationItemId(((IdentifiedNotification) event).notificationItemId);
        
            try {
                if (listener != null) listener.messageReceived(ossMsg);
            } catch (Exception notifError) { // ignore
            } // try-catch
        
        } catch (Exception notifError) { // ignore
        } // try-catch
    
    }
    
    private void dispatchState(NotificationState state, NotificationSessionListener listener) {
        // The do* tasks pass null on success, so nothing is reported for a successful call.
        if (state == null) return;
        try {
            // The cached state is updated before the listener runs, even when there is no
            // listener.
            sessionState = state.getSessionState();
            if (listener != null) { listener.stateChanged(state); }
        } catch (Exception stateError) { // ignore
        } // try-catch
    }
    
    private void dispatchInfo(NotificationInfo info) {
        try {
            if (listener != null) { listener.infoReceived(info); }
        } catch (Exception ignore) {
        }
    }
    
    private void ensureOpen() throws NotificationException {
        // Error 2 is raised for every call before initialize or after close.
        if (service == null) {
            throw new NotificationException(2);
        }
    }
    
    /*** Maps a service reason code to a NotificationState error code.
     ***/
    
    private static final int toErrorCode(int reason) {
        // Example: reasons 2 and 11 both give 7, and unlisted reasons give 1.
        int errorCode;
        switch (reason) {
        case 2:
        case 11:
            errorCode = 7;
            break;
        case 3:
            errorCode = 18;
            break;
        case 10:
            errorCode = 6;
            break;
        case 13:
            errorCode = 8;
            break;
        case 15:
            errorCode = 11;
            break;
        case 17:
            errorCode = 4;
            break;
        case 18:
            errorCode = 17;
            break;
        case 19:
            errorCode = 15;
            break;
        case 21:
            errorCode = 10;
            break;
        default:
            errorCode = 1;
        }
        return errorCode;
    }
    
    private static NotificationStateImpl toStateError(int reason) {
        int errorCode = toErrorCode(reason);
        return new NotificationStateImpl(errorCode, 0);
    }
    
    private void startTask(int type, Boolean value) {
        // Each call starts its own thread, so tasks are not queued and may overlap.
        SessionTask task = new SessionTask(this, type, value);
        new Thread(task).start();
    }
    
    static MIDlet getMidlet(NotificationSessionImpl session) {
        return session.midlet;
    }
    
    /*** Tasks run by SessionTask on a worker thread.
     ***/
    
    static void doRegister(NotificationSessionImpl session, MIDlet app, boolean autoStart) {
        // Reason 14 gives 9 instead of the 1 that toErrorCode would give. Failures that are not
        // MbException give 11. Success dispatches nothing.
        NotificationStateImpl errorState = null;
        try {
            session.service.register(app, autoStart);
        } catch (MbException mbe) {
            int reason = mbe.getReason();
            switch (reason) {
            case 13:
                errorState = new NotificationStateImpl(8, 0);
                break;
            case 14:
                errorState = new NotificationStateImpl(9, 0);
                break;
            default:
                errorState = toStateError(reason);
                break;
            } // switch
        } catch (Exception ignore) {
            errorState = new NotificationStateImpl(11, 0);
        } finally {
            session.dispatchState(errorState, session.listener);
        } // try-catch-finally
    }
    
    static void doUnregister(NotificationSessionImpl session) {
        NotificationStateImpl errorState = null;
        try {
            session.service.unregister();
        } catch (MbException mbe) {
            errorState = toStateError(mbe.getReason());
        } catch (Exception ignore) {
            // Failures that are not MbException report error 1.
            errorState = new NotificationStateImpl(1, 0);
        } finally {
            session.dispatchState(errorState, session.listener);
        } // try-catch-finally
    }
    
    static void doGetInfo(NotificationSessionImpl session) {
        NotificationStateImpl errorState = null;
        try {
            Object nid = session.service.getNid();
            // A nid that is not a String is dropped with no info and no error.
            if (nid instanceof String) {
                session.dispatchInfo(new NotificationInfoImpl((String) nid));
            }
        } catch (MbException mbe) {
            errorState = toStateError(mbe.getReason());
        } catch (Exception ignore) {
            // Reason 7 is unmapped, so this reports error 1.
            errorState = toStateError(7);
        } finally {
            session.dispatchState(errorState, session.listener);
        } // try-catch-finally
    }
    
    private OmbClient service;
    private MIDlet midlet;
    private NotificationSessionListener listener;
    private int sessionState = 0;
    private boolean unregistering = false;
}
