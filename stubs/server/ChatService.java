/* Stand-in for the chat server: the sessions of the logged-in clients. */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import unnamed.AppPaths;
import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * The chat service: starts a ChatSession for each chat connection, keeps the logged-in one of
 * each account (a new login ends the old one with a conflict), and a watchdog that keeps the
 * sessions alive. It routes between accounts: messages and receipts are kept in the store for
 * their recipient until it answers them (its receipt for a message, its ack for a receipt) and
 * sent at once to its session if it is online, else all of them when it logs in, marked
 * offline and followed by &lt;ib&gt;&lt;offline count=&gt;; presence and typing go only to an
 * online session. It keeps who subscribed to whose presence and tells them its changes (the
 * last seen as each one's privacy setting lets them see it; an account it blocks gets nothing).
 */
public final class ChatService {

    final Store store;
    final KeyService keys = new KeyService(this);
    final GroupService groups = new GroupService(this);
    final ProfileService profiles = new ProfileService(this);
    final PushService push;
    final FeatureService features = new FeatureService(this);
    private final Map online = new HashMap(); // login -> ChatSession
    private final Map subscribers = new HashMap(); // login -> Set of the logins subscribed to its presence

    public ChatService(Store store) {
        this.store = store;
        this.push = new PushService(store);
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

    /** The session logged in: it gets what was kept for it, then the count of it. */
    void online(ChatSession session) throws IOException {
        ChatSession old;
        synchronized (this) {
            old = (ChatSession) online.put(session.login(), session);
            List kept = store.queued(session.login());
            for (int i = 0; i < kept.size(); i++) {
                StanzaNode stanza = (StanzaNode) kept.get(i);
                StanzaAttribute[] attributes = new StanzaAttribute[stanza.attributes.length + 1];
                System.arraycopy(stanza.attributes, 0, attributes, 0, stanza.attributes.length);
                attributes[stanza.attributes.length] = new StanzaAttribute("offline", "1");
                session.send(stanza.children != null ? new StanzaNode(stanza.tag, attributes, stanza.children)
                        : new StanzaNode(stanza.tag, attributes, stanza.content));
            }
            session.send(new StanzaNode("ib", null, new StanzaNode("offline", new StanzaAttribute[] {
                    new StanzaAttribute("count", Integer.toString(kept.size())) })));
        }
        if (old != null && old != session) {
            old.conflict();
        }
    }

    /** @return true if the session was the logged-in one of its account */
    synchronized boolean offline(ChatSession session) {
        if (session.login() != null && online.get(session.login()) == session) {
            online.remove(session.login());
            return true;
        }
        return false;
    }

    /** Keeps the stanza for the login until it answers it, and sends it now if the login is online. */
    void deliver(String login, StanzaNode stanza) throws IOException {
        synchronized (this) {
            store.queue(login, stanza);
            ChatSession s = (ChatSession) online.get(login);
            if (s != null) {
                s.send(stanza);
            }
        }
        push.push(login, stanza);
    }

    /** Sends the stanza to the login if it is online; it is not kept. */
    void tell(String login, StanzaNode stanza) {
        ChatSession s = session(login);
        if (s != null) {
            s.send(stanza);
        }
    }

    /** The subscriber gets the presence of the login now and its changes from now on. */
    void subscribe(String subscriber, String login) throws IOException {
        if (profiles.blocks(login, subscriber)) {
            StandInServer.log("chat: " + subscriber + " is blocked by " + login + ": no presence");
            return;
        }
        synchronized (this) {
            Set set = (Set) subscribers.get(login);
            if (set == null) {
                set = new HashSet();
                subscribers.put(login, set);
            }
            set.add(subscriber);
        }
        tell(subscriber, presenceOf(login, subscriber));
    }

    synchronized void unsubscribe(String subscriber, String login) {
        Set set = (Set) subscribers.get(login);
        if (set != null) {
            set.remove(subscriber);
        }
    }

    /** The login became available or went (then it is last seen now): its subscribers are told. */
    void presenceChanged(String login, boolean available) throws IOException {
        if (!available) {
            Properties account = store.account(login);
            if (account != null) {
                account.setProperty("last", Long.toString(System.currentTimeMillis() / 1000L));
                store.saveAccount(login, account);
            }
        }
        List told;
        synchronized (this) {
            Set set = (Set) subscribers.get(login);
            told = set == null ? new ArrayList() : new ArrayList(set);
        }
        for (Iterator i = told.iterator(); i.hasNext();) {
            String subscriber = (String) i.next();
            tell(subscriber, presenceOf(login, subscriber));
        }
    }

    /**
     * The presence of the login as StanzaProcessor.handlePresence reads it: available, or
     * unavailable with last= the time it was last seen (s), "none" if never, "error" for no account,
     * "deny" when the login's last seen setting hides it from the viewer.
     */
    StanzaNode presenceOf(String login, String viewer) throws IOException {
        ChatSession s = session(login);
        StanzaAttribute from = new StanzaAttribute("from", jid(login));
        if (s != null && s.available) {
            return new StanzaNode("presence", new StanzaAttribute[] { from,
                    new StanzaAttribute("type", "available") });
        }
        Properties account = store.account(login);
        String last = account == null ? "error" : !profiles.allowed(login, viewer, "last") ? "deny"
                : account.getProperty("last", "none");
        return new StanzaNode("presence", new StanzaAttribute[] { from,
                new StanzaAttribute("type", "unavailable"), new StanzaAttribute("last", last) });
    }

    /** A user's jid as the client writes it: the login at the client's user domain (AppPaths.serverHost). */
    static String jid(String login) {
        return login + "@" + AppPaths.serverHost;
    }

    /** The login of a user's jid, or null. */
    static String loginOf(String jid) {
        if (jid == null || !jid.endsWith("@" + AppPaths.serverHost)) {
            return null;
        }
        String login = jid.substring(0, jid.length() - AppPaths.serverHost.length() - 1);
        if (login.length() == 0) {
            return null;
        }
        for (int i = 0; i < login.length(); i++) {
            if (login.charAt(i) < '0' || login.charAt(i) > '9') {
                return null;
            }
        }
        return login;
    }

    /** Ends the session of the login (its password changed: it must log in anew). */
    public void endSessions(String login) {
        ChatSession s = session(login);
        if (s != null) {
            s.endStream();
        }
    }
}
