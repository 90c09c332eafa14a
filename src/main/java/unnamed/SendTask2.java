/*
 * Base for SendQueue tasks: enqueue reads getSize and may call send, and SendingThread calls
 * dispatch, counts attempts, and calls onSkipped, empty by default, when it drops a task.
 */
package unnamed;

public abstract class SendTask2 {
    public int attempts;
    private final SendQueue queue;

    public SendTask2(SendQueue queue){
        this.queue = queue;
        this.attempts = 0;
    }

    public abstract void send();
    public abstract boolean dispatch(StanzaProcessor proc, Object lock);

    public abstract int getSize();

    public abstract RemoteKey getRemoteKey();

    public String getName() {
        return "UNKNOWN_SENDING_TASK";
    }

    public void onSkipped(){

    }
}
