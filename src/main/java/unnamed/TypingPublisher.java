/*
 * Runs one background thread that publishes a composing or not-composing presence per jid and
 * follows it up later. schedulePublish queues a state in readyQueue and wakes the thread. The
 * thread publishes the state, moves it to composingQueue with a deadline 10 s ahead, and
 * republishes it when that deadline passes. A not-composing state also gets an entry in expiries
 * 2.5 s ahead, after which the jid is dropped and code 1 is sent. Queues change only under the
 * object's lock, while sends run outside it.
 */
package unnamed;

import java.util.Vector;

public final class TypingPublisher extends SafeThread {
    
    private static TypingPublisher instance = null;
    /**
     * States already published and still inside their refresh deadline; addOrUpdate keeps at most
     * one per jid.
     */
    private Vector composingQueue;
    /**
     * Pending expiries; updateExpiry reuses an existing entry, so each jid has at most one.
     */
    private Vector expiries;
    /**
     * States waiting for the worker thread to publish them.
     */
    private Vector readyQueue;

    /**
     * Creates the singleton on first use and starts its thread if it is not alive.
     */
    public static synchronized TypingPublisher getInstance() {
        if(instance == null) {
            instance = new TypingPublisher();
        }
        if(!instance.isAlive()) {
            instance.start();
        }
        return instance;
    }

    public TypingPublisher() {
        super("typing status publisher");
        composingQueue = new Vector(2);
        expiries = new Vector(2);
        readyQueue = new Vector(2);
    }
    
    /**
     * Forces a republish. A jid already awaiting publish is left alone; otherwise its published
     * state leaves composingQueue and is rescheduled with the same flag, which puts it back in
     * readyQueue.
     */
    public final synchronized void clearComposing(String jid)
    {
        TypingState state = new TypingState(this, jid);
        if(readyQueue.indexOf(state) != -1)
            return;

        int i;
        if((i = composingQueue.indexOf(state)) != -1) {
            TypingState accumulator = (TypingState)composingQueue.elementAt(i);
            composingQueue.removeElementAt(i);
            schedulePublish(accumulator.jid, accumulator.composing);
        }        
    }
    
    /**
     * Sends the jid's current code with the given text at once, but only for a jid that is
     * published and not awaiting publish; the send runs outside the lock.
     */
    public final void sendStatus(String jid, String text) {
    	TypingState accumulator = null;
        synchronized(this) {
            TypingState state = new TypingState(this, jid);
            if(readyQueue.indexOf(state) != -1)
                return;
            int i;
            if((i = composingQueue.indexOf(state)) != -1)
                accumulator = (TypingState)composingQueue.elementAt(i);
        }
        if(accumulator != null)
            publishStatus(jid, accumulator.getStatusCode(), text);
    }
    
    /**
     * Forgets the jid in all three collections without publishing anything.
     */
    public final synchronized void stopTyping(String jid) {
        for(int i = 0; i < expiries.size(); i++) {
        	TypingEntry entry;
            if((entry = (TypingEntry)expiries.elementAt(i)).jid.equals(jid)) {
                expiries.removeElementAt(i);
                break;
            }
        }
        TypingState state = new TypingState(this, jid);
        TypingPublisher.removeFrom(readyQueue, state);
        TypingPublisher.removeFrom(composingQueue, state);
    }
    
    private static boolean removeFrom(Vector target, Object accumulator)
    {
        int i;
        if((i = target.indexOf(accumulator)) != -1) {
            target.removeElementAt(i);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Keeps one state per jid. A new state is appended; it replaces an existing one only when it
     * is composing, and otherwise the existing one stays. The state left in the vector is
     * returned.
     */
    private static TypingState addOrUpdate(Vector vector, TypingState state)
    {
        int i;
        if((i = vector.indexOf(state)) != -1) {
            TypingState result = (TypingState)vector.elementAt(i);
            if(state.composing) {
                vector.setElementAt(state, i);
                return state;
            } else {
                return result;
            }
        } else {
            vector.addElement(state);
            return state;
        }
    }
    
    /**
     * A composing state clears the jid's expiry, and a not-composing one sets it 2.5 s ahead.
     */
    private synchronized void publish(TypingState state) {
        updateExpiry(state.jid, state.isNotComposing(), 2500L);
    }
    
    /**
     * With expired false, an existing entry is removed and nothing is added; with true, the
     * entry's time is set, or a new entry created, at now plus ttl.
     */
    private synchronized void updateExpiry(String jid, boolean expired, long ttl) {
        for(int i = 0; i < expiries.size(); i++) {
            TypingEntry entry;
            if((entry = (TypingEntry)expiries.elementAt(i)).jid.equals(jid)) {
                if(!expired)
                    expiries.removeElementAt(i);
                else
                    entry.expiresAt = System.currentTimeMillis() + ttl;
                return;
            }
        }

        if(!expired)
            return;
        TypingEntry entry;
        (entry = new TypingEntry(this, (byte)0)).jid = jid;
        entry.expiresAt = System.currentTimeMillis() + ttl;
        expiries.addElement(entry);
    }
    
    /**
     * For a jid already published, only its expiry changes: a composing update clears it, and
     * otherwise the stored state decides. Any other jid enters readyQueue, where composing wins
     * over a queued not-composing state, and the worker is woken.
     */
    public final synchronized void schedulePublish(String jid, boolean composing) {
        TypingState state = new TypingState(this, jid, composing);
        int i;
        if((i = composingQueue.indexOf(state)) != -1) {
        	TypingState accumulator = (TypingState)composingQueue.elementAt(i);
            publish(state.composing ? state : accumulator);
            return;
        } else {
            addOrUpdate(readyQueue, state);
            notify();
            return;
        }
    }
    
    /**
     * Drops the jid from both queues. If it had been published, an expiry due now is set and the
     * worker is woken, so the worker's next pass sends code 1 for that jid.
     */
    public final synchronized void startTyping(String jid) {
        TypingState state = new TypingState(this, jid);
        TypingPublisher.removeFrom(readyQueue, state);
        if(TypingPublisher.removeFrom(composingQueue, state)) {
            updateExpiry(jid, true, 0L);
            notify();
        }
    }
    

    public final void execute() {
    	ChatSessionManager manager = ChatSessionManager.getInstance();
        // Long.MAX_VALUE means no timed work is pending, so the thread waits until it is notified.
        long pauseMs = 0x7fffffffffffffffL;
        Vector expired = new Vector();
        Vector timedout = new Vector();
      while (true) 
        {
          synchronized (this) 
          {
            // Waits only when nothing is ready; a notify or timeout then starts a full pass over
            // all three collections.
            if (readyQueue.isEmpty()) 
            {
              if (pauseMs < Long.MAX_VALUE)
                try {
                  wait(pauseMs);
                } catch (InterruptedException _ex) {
                } else {
                  try {
                    wait();
                  } catch (InterruptedException _ex) {
                  }
                }
            }
            expired.removeAllElements();
            timedout.removeAllElements();
            pauseMs = Long.MAX_VALUE;
            long now = System.currentTimeMillis();
            // Due expiries are collected and their jids leave composingQueue; the remaining ones
            // bound the next wait.
            for (int i = 0; i < expiries.size(); i++) {
              TypingEntry entry = (TypingEntry) expiries.elementAt(i);
              if (now >= entry.expiresAt) {
                expired.addElement(entry);
                TypingPublisher.removeFrom(composingQueue,
                    new TypingState(this, entry.jid));
              } else {
                pauseMs = Math.min(pauseMs, entry.expiresAt - now);
              }
            }
            // States whose deadline passed go back to readyQueue to be published again; e.g. a
            // composing state published at t is resent at about t+10 s while nothing stops it.
            for (int i = 0; i < composingQueue.size(); i++) {
              TypingState state = (TypingState) composingQueue.elementAt(i);
              if (now >= state.deadline) {
                readyQueue.addElement(state);
                TypingPublisher.removeFrom(composingQueue,
                    new TypingState(this, state.jid));
              } else {
                pauseMs = Math.min(pauseMs, state.deadline - now);
              }
            }
            // Expired entries are removed only after the scan, so the scan's indices stay valid.
            for (int i = 0; i < expired.size(); i++) {
              expiries.removeElement(expired.elementAt(i));
            }
            // Each ready state gets a deadline 10 s ahead, is stored in composingQueue and has its
            // expiry updated; a not-composing one caps the wait at 2.5 s so its expiry fires on
            // time.
            for (int i = 0; i < readyQueue.size(); i++) {
              TypingState ready = (TypingState) readyQueue.elementAt(i);
              ready.deadline = now + 10000L;
              timedout.addElement(ready);
              TypingState state = addOrUpdate(composingQueue, ready);
              publish(state);
              if (state.isNotComposing()) {
                pauseMs = Math.min(pauseMs, 2500L);
              }
            }
            readyQueue.removeAllElements();
          }
          // Sends happen after the lock is released: code 0 or 3 for each published state, then
          // code 1 for each expired jid.
          int limit = timedout.size();
          for (int i = 0; i < limit; i++) {
            TypingState state = (TypingState) timedout.elementAt(i);
            TypingPublisher.publishStatus(state.jid,
                state.getStatusCode(), null);
          }
          if (limit > 0) {
            pauseMs = Math.min(pauseMs, 10000L);
          }
          for (int i = 0; i < expired.size(); i++) {
            TypingEntry entry = (TypingEntry) expired.elementAt(i);
            TypingPublisher.publishStatus(entry.jid, 1, null);
          }
        }
    }

    /**
     * Strips any resource after the first '/', so 'user@host/res' is addressed as 'user@host',
     * while the chat entry is looked up by the full jid. The entry's draft is attached as extra,
     * and the request is serialized and sent with type 4. Any failure is only logged, with the jid
     * masked.
     */
    private static void publishStatus(String jid, int away, String status) {
    	String bareJid = jid;
        int i;
        if((i = jid.indexOf(47)) != -1) {
            bareJid = jid.substring(0, i);
        }        
    	byte payload[] = null;        
        try {        	
        	ChatEntry entry = ChatSessionManager.getInstance().getConnection().getEntry(jid);
        	PresenceRequest task = new PresenceRequest(bareJid, away, status);
        	if (entry != null)
        		task.extra = entry.draft;
        	payload = MessageCodec.pendingTaskToBytes(task);        	
            ChatSessionManager.getInstance().sendBytes(payload, (byte)4);        
        } catch(Exception ex) {
            AppUtils.logEntry(2312854444085878876L, new Object[] {
                (new StringBuffer()).append(AppUtils.maskJid(jid)).toString()
            });
        }
    }
}
