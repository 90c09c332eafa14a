/* Stand-in for the chat server: the sessions of the logged-in clients. */
package server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The chat service: starts a ChatSession for each chat connection, keeps the logged-in one of
 * each account (a new login ends the old one with a conflict), and a watchdog that keeps the
 * sessions alive.
 */
public final class ChatService {

    final Store store;
    private final Map online = new HashMap(); // login -> ChatSession

    public ChatService(Store store) {
        this.store = store;
        Thread watchdog = new Thread("chat watchdog") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    List sessions;
                    synchronized (ChatService.this) {
                        sessions = new ArrayList(online.values());
                    }
                    for (Iterator i = sessions.iterator(); i.hasNext();) {
                        ((ChatSession) i.next()).checkAlive(now);
                    }
                }
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Runs a chat connection in a thread of its own. */
    public void start(Socket socket, InputStream in, OutputStream out) {
        new Thread(new ChatSession(this, socket, in, out), "chat " + socket.getRemoteSocketAddress()).start();
    }

    /** The session of the login, or null when it is offline. */
    public synchronized ChatSession session(String login) {
        return (ChatSession) online.get(login);
    }

    void online(ChatSession session) {
        ChatSession old;
        synchronized (this) {
            old = (ChatSession) online.put(session.login(), session);
        }
        if (old != null && old != session) {
            old.conflict();
        }
    }

    synchronized void offline(ChatSession session) {
        if (session.login() != null && online.get(session.login()) == session) {
            online.remove(session.login());
        }
    }

    /** Ends the session of the login (its password changed: it must log in anew). */
    public void endSessions(String login) {
        ChatSession s = session(login);
        if (s != null) {
            s.endStream();
        }
    }
}
