/*
 * Runs one session operation on its own thread. The type chosen at construction selects register,
 * unregister or notification id lookup in NotificationSessionImpl, and each of these reports
 * results to the session listener.
 */
package unnamed;

final class SessionTask implements Runnable {
    /*** Constructor.
     *** 
     *** @param session The service session
     *** @param type The task type, one of TYPE_*
     *** @param value Any value used by the task
     ***/
    
    public SessionTask(NotificationSessionImpl session, int type, Object value) {
        this.session = session;
        this.type = type;
        this.value = value;
    }
    
    public final void run() {
        try {
            // Any other type does nothing.
            switch (type) {
            case TYPE_START:
                // Start tasks need a Boolean value. A null or other type throws, the catch below
                // swallows it, and nothing is reported.
                boolean autoStart = ((Boolean) value).booleanValue();
                NotificationSessionImpl.doRegister(session,
                        NotificationSessionImpl.getMidlet(session), autoStart);
                break;
            case TYPE_STOP:
                NotificationSessionImpl.doUnregister(session);
                break;
            case TYPE_GET_INFO:
                NotificationSessionImpl.doGetInfo(session);
                break;
            } // switch
        } catch (Exception ignore) {
        } // try-catch
    }
    
    private static final int TYPE_START = 1;
    private static final int TYPE_STOP = 2;
    private static final int TYPE_GET_INFO = 3;
    private final int type;
    private final Object value;
    private final NotificationSessionImpl session;
}
