package unnamed;

import java.util.Vector;

/** Messages waiting for their end-to-end task, taken in order. */
public final class MessageQueue {
    private final Vector messages = new Vector();

    public final synchronized void add(Message message) {
        this.messages.addElement(message);
    }

    public final synchronized Message poll() {
        if (this.messages.isEmpty()) {
            return null;
        }
        Message next = (Message) this.messages.elementAt(0);
        this.messages.removeElementAt(0);
        return next;
    }
}
