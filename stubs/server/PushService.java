/* Stand-in for the push side of the client's servers: the Nokia notifications server that carries a push to the phone's notifications enabler. */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * A client names its phone's notification id in the iq "urn:xmpp:whatsapp:push" (config
 * id, platform): it is kept in profiles/LOGIN.properties (push.id). The phones' enablers
 * keep a connection on --push-port (5229) and name their id in one line "nid ID"; each
 * message routed to an account with an id is pushed to it as one line "push TAB title
 * TAB payload", the payload the base64 of {"from","id","type","author","name","data"}
 * (no text: the server never sees it).
 */
final class PushService {

    private final Store store;
    private final Map phones = new HashMap();

    PushService(Store store) {
        this.store = store;
    }

    /** The answer to the push config iq of the login. */
    StanzaNode answer(String login, StanzaNode iq) throws IOException {
        StanzaNode config = iq.getChild(0);
        String id = config == null ? null : config.getAttr("id", null);
        if (id == null) {
            return ChatSession.error(iq.getAttr("id", ""), 400, "bad-request");
        }
        synchronized (store) {
            Properties p = store.profile(login);
            p.setProperty("push.id", id);
            p.setProperty("push.platform", config.getAttr("platform", ""));
            store.saveProfile(login, p);
        }
        StandInServer.log("push: " + login + " gets pushes at \"" + id + "\"");
        return ChatSession.result(iq.getAttr("id", ""), null);
    }

    /** Pushes a message routed to the login to its phone, if it named one that is connected. */
    void push(String login, StanzaNode message) {
        if (!StanzaNode.isTag(message, "message")) {
            return;
        }
        OutputStream phone;
        try {
            String id = store.profile(login).getProperty("push.id", "");
            synchronized (phones) {
                phone = (OutputStream) phones.get(id);
            }
            if (phone == null) {
                return;
            }
            String from = message.getAttr("from", "");
            String author = message.getAttr("participant", "");
            String name = message.getAttr("notify", "");
            String json = "{\"from\":\"" + from + "\",\"id\":\"" + message.getAttr("id", "") + "\",\"type\":\""
                    + message.getAttr("type", "text") + "\",\"author\":\"" + author + "\",\"name\":\"" + name
                    + "\",\"data\":\"\"}";
            String sender = ChatService.loginOf(author.length() > 0 ? author : from);
            String line = "push\t" + (name.length() > 0 ? name : "+" + sender) + "\t"
                    + Base64.getEncoder().encodeToString(json.getBytes("UTF-8")) + "\n";
            synchronized (phone) {
                phone.write(line.getBytes("UTF-8"));
                phone.flush();
            }
            StandInServer.log("push: message " + message.getAttr("id", "") + " pushed to " + login);
        } catch (IOException e) {
            StandInServer.log("push: to " + login + ": " + e);
        }
    }

    /** Accepts the enablers' connections on their own threads. */
    void listen(final ServerSocket server) {
        new Thread("push accept " + server.getLocalPort()) {
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        StandInServer.log("push: accept: " + e);
                        continue;
                    }
                    new Thread("push " + s.getRemoteSocketAddress()) {
                        public void run() {
                            serve(s);
                        }
                    }.start();
                }
            }
        }.start();
    }

    private void serve(Socket s) {
        String id = null;
        OutputStream out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("nid ")) {
                    id = line.substring(4).trim();
                    out = s.getOutputStream();
                    synchronized (phones) {
                        phones.put(id, out);
                    }
                    StandInServer.log("push: phone \"" + id + "\" connected");
                }
            }
        } catch (IOException e) {
            // the phone went
        } finally {
            synchronized (phones) {
                if (id != null && phones.get(id) == out) {
                    phones.remove(id);
                }
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
