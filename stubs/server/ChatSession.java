/* Stand-in for the chat server (eN.whatsapp.net): one client's connection, as ChatConnectionRunner and BinaryConnection make it. */
package server;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.Handshake;
import unnamed.Hmac;
import unnamed.Log;
import unnamed.ProtocolException;
import unnamed.StanzaAttribute;
import unnamed.StanzaNode;
import unnamed.WbxmlReader;
import unnamed.WbxmlWriter;

/**
 * A chat connection: the login of BinaryConnection.doSend, then the session.
 * <p/>
 * The client sends "WA", two version bytes and its stream start (to, resource), then
 * &lt;auth user= mechanism="WAUTH-2" passive=&gt; whose data, if it has a token from its
 * last login, is its blob for that token. The server starts its stream and, unless the blob
 * is good, sends &lt;challenge&gt; with a new nonce; the client answers &lt;response&gt; with its
 * blob for the nonce. A blob is MAC(4) user nonce time client-info, MAC'd with the client's
 * key (HMAC-SHA256 of password, nonce, 1). The server answers &lt;success t= expiration=
 * props=&gt; holding the token for the next login, or &lt;failure&gt;&lt;not-authorized/&gt;;
 * after success every frame carries a MAC (Handshake, client to server keyed with direction
 * 1, server to client with 2). The codec is the client's own (WbxmlReader, WbxmlWriter,
 * Log's dictionaries).
 * <p/>
 * In the session: pings (iq xmlns="w:p") are answered, the server pings a client that is
 * quiet for PING_MS and drops one quiet for twice that, &lt;remove&gt; (iq
 * xmlns="urn:xmpp:whatsapp:account") deletes the account, &lt;normalize&gt; there gives a number's
 * login (Registration.normalize), the key iqs (xmlns="encrypt") go to
 * the KeyService, the group iqs (xmlns="w:g2") to the GroupService, contact sync, status,
 * pictures, privacy settings and the blocklist to the ProfileService, the media iqs (xmlns="w:m")
 * to the MediaService; other requests get an iq error 501.
 * <p/>
 * Routing (ChatService keeps and delivers), as StanzaProcessor writes and reads the stanzas:
 * <ul>
 * <li>&lt;message to= id= type=&gt; (sendMessage): to a user, delivered as &lt;message from=
 * id= type= t= notify=&gt; with its enc/body/media children; to a group (ID@g.us), one for each
 * of its current members (from= the group, participant= the sender, the common children and the
 * member's own enc if the sender names it in &lt;participants&gt;&lt;to jid=&gt;); to a broadcast jid,
 * one for each member named so. The sender gets &lt;ack class="message" from= id= t=&gt; once it
 * is kept (a group's with count= its other members; error="404" when the user has no account or there is no such group, "403" when the
 * sender is not a member of the group). A message to a user (or a broadcast member) that blocks
 * the sender is acked the same but not delivered.</li>
 * <li>&lt;receipt to= id= [type=] [participant=]&gt; (sendReceipt, sendRetry, ...): drops the
 * message it answers (and those its &lt;list&gt; names) from the sender's store, goes to the message's
 * sender as &lt;receipt from= id= [type=] t=&gt; (from= the group, participant= this account, for a group's) with its
 * children; answered with &lt;ack class="receipt" from= id= [type=]&gt; (handleAck). A read
 * receipt of an account whose read receipts setting is none is acked but not passed on.</li>
 * <li>&lt;ack to= id= class= [type=]&gt; (DeliveryOptions): drops the stanza it answers.</li>
 * <li>&lt;presence type="available" name=&gt; and "unavailable": told to the subscribers; the
 * time of going is kept as last seen; &lt;presence type="subscribe" to=&gt; is answered with
 * that user's presence (unavailable with last= when not online).</li>
 * <li>&lt;chatstate to=&gt;&lt;composing/&gt; or &lt;paused/&gt;: to the user if online, from= this account; to a
 * group, to its other members online, from= the group, participant= this account.</li>
 * </ul>
 */
public final class ChatSession implements Runnable {

    static final String SERVER = "s.whatsapp.net";
    /** The version of the server's property set, sent as "props" at login. */
    static final int PROPS_VERSION = 1;
    private static final long PING_MS = 4 * 60 * 1000L;

    private final ChatService service;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private WbxmlReader reader;
    private WbxmlWriter writer;
    private volatile String login;
    private volatile long lastHeard = System.currentTimeMillis();
    private volatile boolean closed;
    private int pingCount;
    /** Its last presence was available. */
    volatile boolean available;

    /** Client info of the login blob: mcc, mnc, manufacturer, brand, platform, model, lg, lc. */
    String[] clientInfo = new String[0];
    boolean passive;

    ChatSession(ChatService service, Socket socket, InputStream in, OutputStream out) {
        this.service = service;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    String login() {
        return login;
    }

    public void run() {
        try {
            if (!logIn()) {
                return;
            }
            service.online(this);
            StandInServer.log("chat: " + login + " logged in" + (passive ? " (passive)" : ""));
            while (!closed) {
                StanzaNode stanza = reader.receive();
                lastHeard = System.currentTimeMillis();
                if (stanza == null) {
                    break;
                }
                handle(stanza);
            }
        } catch (EOFException e) {
            // the client went
        } catch (IOException e) {
            if (!closed) {
                StandInServer.log("chat: " + login + ": " + e);
            }
        } catch (ProtocolException e) {
            StandInServer.log("chat: " + login + ": " + e);
        } catch (RuntimeException e) {
            StandInServer.log("chat: " + login + ": " + e);
        } finally {
            if (service.offline(this) && available) {
                available = false;
                try {
                    service.presenceChanged(login, false);
                } catch (IOException e) {
                    StandInServer.log("chat: " + login + ": " + e);
                }
            }
            close();
            if (login != null) {
                StandInServer.log("chat: " + login + " gone");
            }
        }
    }

    /** @return true when logged in */
    private boolean logIn() throws IOException, ProtocolException {
        byte[] prefix = new byte[4];
        for (int n = 0; n < 4;) {
            int r = in.read(prefix, n, 4 - n);
            if (r < 0) {
                throw new EOFException("stream ended");
            }
            n += r;
        }
        if (prefix[0] != 'W' || prefix[1] != 'A') {
            throw new ProtocolException("not a chat stream");
        }
        reader = new WbxmlReader(in, Log.INBOUND, Log.OUTBOUND);
        // the server's stream start has no "WA" prefix: drop the writer's
        writer = new WbxmlWriter(new FilterOutputStream(out) {
            private int skip = 4;

            public void write(int b) throws IOException {
                if (skip > 0) {
                    skip--;
                } else {
                    out.write(b);
                }
            }

            public void write(byte[] b, int off, int len) throws IOException {
                int s = Math.min(skip, len);
                skip -= s;
                out.write(b, off + s, len - s);
            }
        }, Log.INBOUND, Log.OUTBOUND, 4096, null);
        reader.readStreamStart();
        StanzaNode auth = reader.receive();
        StanzaNode.requireTag(auth, "auth");
        String user = auth.getAttr("user", "");
        passive = "true".equals(auth.getAttr("passive", "false"));
        Properties account = isLogin(user) ? service.store.account(user) : null;
        writer.startStream(user + "@" + SERVER, SERVER);

        if (account == null || !"WAUTH-2".equals(auth.getAttr("mechanism", ""))) {
            refuse(user);
            return false;
        }
        byte[] password = Registration.decode(account.getProperty("pw"));
        Handshake handshake = null;
        byte[] token = Registration.decode(account.getProperty("token"));
        if (auth.content != null && auth.content.length > 0 && token != null) {
            handshake = check(auth.content, user, password, token);
        }
        if (handshake == null) {
            byte[] nonce = service.store.randomBytes(20);
            writer.write(new StanzaNode("challenge", null, nonce));
            StanzaNode response = reader.receive();
            StanzaNode.requireTag(response, "response");
            handshake = response.content == null ? null : check(response.content, user, password, nonce);
            if (handshake == null) {
                refuse(user);
                return false;
            }
        }
        byte[] next = service.store.randomBytes(20);
        account.setProperty("token", Registration.encode(next));
        service.store.saveAccount(user, account);
        login = user;
        writer.write(new StanzaNode("success", new StanzaAttribute[] {
                new StanzaAttribute("t", Long.toString(System.currentTimeMillis() / 1000L)),
                new StanzaAttribute("expiration", account.getProperty("expiration", "0")),
                new StanzaAttribute("props", Integer.toString(PROPS_VERSION)) }, next));
        reader.setHandler(handshake);
        writer.setHandler(handshake);
        return true;
    }

    private void refuse(String user) {
        StandInServer.log("chat: login of " + user + " refused");
        writer.write(new StanzaNode("failure", null, new StanzaNode("not-authorized", null)));
    }

    /**
     * Checks a login blob (Connection2.frame) for the nonce: its MAC under the client's key and
     * that it names the user and the nonce. @return the frame MACs of the session, or null
     */
    private Handshake check(byte[] blob, String user, byte[] password, byte[] nonce) throws IOException {
        Handshake handshake = new Handshake(key(password, nonce, 1), key(password, nonce, 2));
        if (blob.length < 4 || !handshake.verifyMac(blob, 4, blob.length - 4, blob, 0)) {
            return null;
        }
        byte[] head = (user + new String(nonce, "ISO-8859-1")).getBytes("ISO-8859-1");
        if (blob.length < 4 + head.length + 10
                || !Arrays.equals(head, Arrays.copyOfRange(blob, 4, 4 + head.length))) {
            return null;
        }
        // the time (10 digits), then the client info fields, 0-separated
        String info = new String(blob, 4 + head.length + 10, blob.length - 4 - head.length - 10, "UTF-8");
        clientInfo = info.length() == 0 ? new String[0] : info.split("\0", -1);
        return handshake;
    }

    /** The MAC key of a direction, as BinaryConnection.deriveKey makes it. */
    private static byte[] key(byte[] password, byte[] nonce, int direction) {
        Hmac hmac = new Hmac(password);
        hmac.update(nonce, 0, nonce.length);
        hmac.update(new byte[] { (byte) direction }, 0, 1);
        byte[] key = new byte[hmac.getMacSize()];
        hmac.doFinal(key, 0);
        return key;
    }

    private static boolean isLogin(String user) {
        if (user.length() == 0) {
            return false;
        }
        for (int i = 0; i < user.length(); i++) {
            if (!Character.isDigit(user.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void handle(StanzaNode stanza) throws IOException {
        if (StanzaNode.isTag(stanza, "message")) {
            message(stanza);
            return;
        }
        if (StanzaNode.isTag(stanza, "receipt")) {
            receipt(stanza);
            return;
        }
        if (StanzaNode.isTag(stanza, "ack")) {
            String cls = stanza.getAttr("class", "");
            String to = stanza.getAttr("to", "");
            String id = stanza.getAttr("id", "");
            service.store.unqueue(login, cls, to, id, stanza.getAttr("participant", null),
                    stanza.getAttr("type", null), cls.equals("receipt") ? "delivery" : null);
            return;
        }
        if (StanzaNode.isTag(stanza, "presence")) {
            presence(stanza);
            return;
        }
        if (StanzaNode.isTag(stanza, "chatstate")) {
            String to = ChatService.loginOf(stanza.getAttr("to", null));
            if (to != null && service.profiles.blocks(to, login)) {
                return;
            }
            List members = service.groups.participants(stanza.getAttr("to", ""));
            if (to == null && members != null && members.contains(login)) {
                // in a group: to each other member, from the group with this account as participant
                for (int i = 0; i < members.size(); i++) {
                    if (!login.equals(members.get(i))) {
                        service.tell((String) members.get(i), new StanzaNode("chatstate", new StanzaAttribute[] {
                                new StanzaAttribute("from", stanza.getAttr("to", null)),
                                new StanzaAttribute("participant", ChatService.jid(login)) }, stanza.children));
                    }
                }
                return;
            }
            if (to == null) {
                StandInServer.log("chat: " + login + ": typing to " + stanza.getAttr("to", null) + " not routed");
                return;
            }
            service.tell(to, new StanzaNode("chatstate", new StanzaAttribute[] {
                    new StanzaAttribute("from", ChatService.jid(login)) }, stanza.children));
            return;
        }
        if (!StanzaNode.isTag(stanza, "iq")) {
            StandInServer.log("chat: " + login + ": not handled: " + stanza.tag);
            return;
        }
        String type = stanza.getAttr("type", "");
        String id = stanza.getAttr("id", "");
        String xmlns = stanza.getAttr("xmlns", "");
        StanzaNode child = stanza.getChild(0);
        if (type.equals("result") || type.equals("error")) {
            return; // the answer to a ping of ours, or to a request of ours
        }
        if ((type.equals("get") || type.equals("set")) && id.length() > 0) {
            if (xmlns.equals("w:p") && StanzaNode.isTag(child, "ping")) {
                send(result(id, null));
                return;
            }
            if (xmlns.equals("urn:xmpp:whatsapp:account") && StanzaNode.isTag(child, "normalize")) {
                send(result(id, Registration.normalize(child)));
                return;
            }
            if (xmlns.equals("urn:xmpp:whatsapp:account") && StanzaNode.isTag(child, "remove")) {
                service.store.deleteAccount(login);
                service.store.deleteCode(login);
                StandInServer.log("chat: account " + login + " deleted");
                send(result(id, new StanzaNode("remove", null)));
                endStream();
                return;
            }
            StanzaNode answer = xmlns.equals("encrypt") ? service.keys.answer(login, stanza)
                    : xmlns.equals("urn:xmpp:whatsapp:push") ? service.push.answer(login, stanza)
                    : xmlns.equals("w:g2") ? service.groups.answer(login, stanza)
                    : xmlns.equals("w:m") ? StandInServer.media.answer(login, stanza)
                    : xmlns.equals("features") ? service.features.answer(login, stanza)
                    : service.profiles.answer(login, stanza);
            send(answer != null ? answer : error(id, 501, "feature-not-implemented"));
            return;
        }
        StandInServer.log("chat: " + login + ": not handled: iq " + type + " " + xmlns);
    }

    /** A message of this account: kept for each recipient and acked. */
    private void message(StanzaNode m) throws IOException {
        String to = m.getAttr("to", "");
        String id = m.getAttr("id", "");
        if (id.length() == 0) {
            StandInServer.log("chat: " + login + ": message without id");
            return;
        }
        String t = Long.toString(System.currentTimeMillis() / 1000L);
        List common = new ArrayList();
        List members = new ArrayList(); // the <to jid=> nodes
        for (int i = 0; m.children != null && i < m.children.length; i++) {
            if (StanzaNode.isTag(m.children[i], "participants")) {
                if (m.children[i].children != null) {
                    members.addAll(Arrays.asList(m.children[i].children));
                }
            } else {
                common.add(m.children[i]);
            }
        }
        String error = null;
        List participants = to.endsWith("@" + GroupService.DOMAIN) ? service.groups.participants(to) : null;
        if (to.endsWith("@" + GroupService.DOMAIN) && (participants == null || !participants.contains(login))) {
            error = participants == null ? "404" : "403";
        } else if (participants != null) {
            // a group's message goes to every member, with the enc the sender names for it
            for (int i = 0; i < participants.size(); i++) {
                String l = (String) participants.get(i);
                if (l.equals(login) || service.store.account(l) == null) {
                    continue;
                }
                List children = new ArrayList(common);
                for (int j = 0; j < members.size(); j++) {
                    StanzaNode member = (StanzaNode) members.get(j);
                    if (l.equals(ChatService.loginOf(member.getAttr("jid", null))) && member.children != null) {
                        children.addAll(Arrays.asList(member.children));
                    }
                }
                service.deliver(l, new StanzaNode("message", messageAttributes(to, ChatService.jid(login), id,
                        m.getAttr("type", "text"), t), (StanzaNode[]) children.toArray(new StanzaNode[children.size()])));
            }
        } else if (isGroup(to)) {
            for (int i = 0; i < members.size(); i++) {
                StanzaNode member = (StanzaNode) members.get(i);
                String l = ChatService.loginOf(member.getAttr("jid", null));
                if (l == null || l.equals(login) || service.store.account(l) == null
                        || service.profiles.blocks(l, login)) {
                    continue;
                }
                List children = new ArrayList(common);
                if (member.children != null) {
                    children.addAll(Arrays.asList(member.children));
                }
                service.deliver(l, new StanzaNode("message", messageAttributes(to, ChatService.jid(login), id,
                        m.getAttr("type", "text"), t), (StanzaNode[]) children.toArray(new StanzaNode[children.size()])));
            }
        } else {
            String l = ChatService.loginOf(to);
            if (l == null || service.store.account(l) == null) {
                error = "404";
            } else if (service.profiles.blocks(l, login)) {
                StandInServer.log("chat: " + login + " is blocked by " + l + ": message " + id + " not delivered");
            } else {
                service.deliver(l, new StanzaNode("message", messageAttributes(ChatService.jid(login), null, id,
                        m.getAttr("type", "text"), t), (StanzaNode[]) common.toArray(new StanzaNode[common.size()])));
            }
        }
        List ack = new ArrayList();
        ack.add(new StanzaAttribute("class", "message"));
        ack.add(new StanzaAttribute("from", to));
        ack.add(new StanzaAttribute("id", id));
        ack.add(new StanzaAttribute("t", t));
        if (error != null) {
            ack.add(new StanzaAttribute("error", error));
        } else if (participants != null) { // a group's: how many members it went to, whose receipts its sender waits for
            ack.add(new StanzaAttribute("count", Integer.toString(participants.size() - 1)));
        }
        send(new StanzaNode("ack", (StanzaAttribute[]) ack.toArray(new StanzaAttribute[ack.size()])));
    }

    private StanzaAttribute[] messageAttributes(String from, String participant, String id, String type, String t)
            throws IOException {
        List attributes = new ArrayList();
        attributes.add(new StanzaAttribute("from", from));
        if (participant != null) {
            attributes.add(new StanzaAttribute("participant", participant));
        }
        attributes.add(new StanzaAttribute("id", id));
        attributes.add(new StanzaAttribute("type", type));
        attributes.add(new StanzaAttribute("t", t));
        Properties account = service.store.account(login);
        String name = account == null ? null : account.getProperty("name");
        if (name != null) {
            attributes.add(new StanzaAttribute("notify", name));
        }
        return (StanzaAttribute[]) attributes.toArray(new StanzaAttribute[attributes.size()]);
    }

    /** A receipt of this account for a message it got: routed to the message's sender and acked. */
    private void receipt(StanzaNode r) throws IOException {
        String to = r.getAttr("to", "");
        String id = r.getAttr("id", "");
        String type = r.getAttr("type", null);
        String participant = r.getAttr("participant", null);
        boolean group = isGroup(to);
        service.store.unqueue(login, "message", to, id, group ? participant : null, null, null);
        StanzaNode list = r.getChild("list"); // the other messages the receipt answers
        for (int i = 0; list != null && list.children != null && i < list.children.length; i++) {
            service.store.unqueue(login, "message", to, list.children[i].getAttr("id", ""), group ? participant : null, null, null);
        }
        String sender = ChatService.loginOf(group ? participant : to);
        if (!group && "read".equals(type) && !service.profiles.allowed(login, "", "readreceipts")) {
            // its read receipts are off: the sender sees only the delivery
        } else if (sender != null && service.store.account(sender) != null) {
            List attributes = new ArrayList();
            attributes.add(new StanzaAttribute("from", group ? to : ChatService.jid(login)));
            attributes.add(new StanzaAttribute("id", id));
            if (type != null) {
                attributes.add(new StanzaAttribute("type", type));
            }
            if (group) {
                attributes.add(new StanzaAttribute("participant", ChatService.jid(login)));
            }
            attributes.add(new StanzaAttribute("t", Long.toString(System.currentTimeMillis() / 1000L)));
            service.deliver(sender, new StanzaNode("receipt",
                    (StanzaAttribute[]) attributes.toArray(new StanzaAttribute[attributes.size()]), r.children));
        } else {
            StandInServer.log("chat: " + login + ": receipt to " + (group ? participant : to) + " not routed");
        }
        List ack = new ArrayList();
        ack.add(new StanzaAttribute("class", "receipt"));
        ack.add(new StanzaAttribute("from", to));
        ack.add(new StanzaAttribute("id", id));
        if (type != null) {
            ack.add(new StanzaAttribute("type", type));
        }
        if (participant != null) {
            ack.add(new StanzaAttribute("participant", participant));
        }
        send(new StanzaNode("ack", (StanzaAttribute[]) ack.toArray(new StanzaAttribute[ack.size()])));
    }

    private void presence(StanzaNode p) throws IOException {
        String type = p.getAttr("type", "available");
        if (type.equals("subscribe") || type.equals("unsubscribe")) {
            String of = ChatService.loginOf(p.getAttr("to", null));
            if (of == null) {
                return;
            }
            if (type.equals("subscribe")) {
                service.subscribe(login, of);
            } else {
                service.unsubscribe(login, of);
            }
            return;
        }
        String name = p.getAttr("name", null);
        if (name != null) {
            Properties account = service.store.account(login);
            if (account != null && !name.equals(account.getProperty("name"))) {
                account.setProperty("name", name);
                service.store.saveAccount(login, account);
            }
        }
        boolean now = type.equals("available");
        if (now != available) {
            available = now;
            StandInServer.log("chat: " + login + (now ? " available" : " unavailable"));
            service.presenceChanged(login, now);
        }
    }

    /** A group's or a broadcast list's jid: a broadcast's messages go to the members the sender names. */
    private static boolean isGroup(String jid) {
        return jid.endsWith("@g.us") || jid.endsWith("broadcast");
    }

    static StanzaNode result(String id, StanzaNode child) {
        return new StanzaNode("iq", new StanzaAttribute[] {
                new StanzaAttribute("id", id),
                new StanzaAttribute("type", "result"),
                new StanzaAttribute("from", SERVER) }, child);
    }

    static StanzaNode error(String id, int code, String text) {
        return new StanzaNode("iq", new StanzaAttribute[] {
                new StanzaAttribute("id", id),
                new StanzaAttribute("type", "error"),
                new StanzaAttribute("from", SERVER) },
                new StanzaNode("error", new StanzaAttribute[] {
                        new StanzaAttribute("code", Integer.toString(code)),
                        new StanzaAttribute("text", text) }));
    }

    /** Writes a stanza to the client; a failed write ends the session. */
    void send(StanzaNode stanza) {
        try {
            writer.write(stanza);
        } catch (Exception e) { // the writer's IOExceptions come unchecked
            close();
        }
    }

    /** Called by the watchdog: pings a quiet client, drops one quiet too long. */
    void checkAlive(long now) {
        if (closed || login == null) {
            return;
        }
        if (now - lastHeard > 2 * PING_MS) {
            StandInServer.log("chat: " + login + " quiet too long");
            close();
        } else if (now - lastHeard > PING_MS) {
            send(new StanzaNode("iq", new StanzaAttribute[] {
                    new StanzaAttribute("id", "ping-" + (++pingCount)),
                    new StanzaAttribute("xmlns", "urn:xmpp:ping"),
                    new StanzaAttribute("type", "get"),
                    new StanzaAttribute("t", Long.toString(now / 1000L)),
                    new StanzaAttribute("to", login + "@" + SERVER) }));
        }
    }

    /** Ends the session because the account logged in elsewhere (the client's reader reports it). */
    void conflict() {
        send(new StanzaNode("stream:error", null, new StanzaNode("conflict", null)));
        endStream();
    }

    /** Ends the stream and the connection. */
    void endStream() {
        try {
            writer.startDocument(); // a lone stream-end token: the reader's end of stream
        } catch (Exception e) {
        }
        close();
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
