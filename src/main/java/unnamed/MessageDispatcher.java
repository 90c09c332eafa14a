package unnamed;

import java.util.Vector;

/**
 * Hands the events a BaseClient receives to its handleMessage, in order, on a
 * thread of their own, so that the client's reader thread can go on matching
 * responses to requests.
 */
final class MessageDispatcher implements Runnable {

    private final BaseClient client;

    /** Cleared by the client when it closes; the thread then ends. */
    boolean running;

    private final Vector queue = new Vector();

    MessageDispatcher(BaseClient client) {
        this.client = client;
        running = true;
    }

    public final synchronized void enqueue(byte[] event) {
        if (running) {
            queue.addElement(event);
            notifyAll();
        }
    }

    public final void run() {
        while (running) {
            byte[] event;
            synchronized (this) {
                while (running && queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                event = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                client.handleMessage(event);
            } catch (Exception e) {
                // a bad event does not stop the ones after it
            }
        }
    }
}
