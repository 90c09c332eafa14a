/*
 * Worker queue: enqueue appends a message and wakes the thread, and run drains the messages oldest
 * first, passing each to the handler. Exceptions from the handler are ignored, so one bad message
 * does not stop the loop.
 */
package unnamed;

import java.util.Vector;

/**
 * Hands queued messages to the handler on its own thread.
 */
final class DispatchLoop implements Runnable {
    
    private final LocalMsgBase handler;
    
    /**
     * Clearing running stops enqueue from accepting messages and ends run after the current
     * message.
     */
    boolean running;
    
    private Vector queue = new Vector();
    
    public DispatchLoop(LocalMsgBase handler) {
        
        this.handler = handler;
        running = true;
    }
    
    public final synchronized void enqueue(byte[] message) {
        
        if (running) {
            queue.addElement(message);
            notifyAll();
        }
    }
    
    public final void run() {
        
        while (running) {
            synchronized (this) {
                // Waits only when the queue is empty; after a notify from enqueue or any wakeup,
                // the outer loop checks running again.
                if (queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        
                    }
                }
            }
            while (running && queue.size() > 0) {            
                byte[] message = (byte[])queue.elementAt(0);
                queue.removeElementAt(0);
                
                try {
                    handler.handleMessage(message);
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
}
