/* Stand-in for the chat server's key directory: the end-to-end key iqs (xmlns="encrypt") of KeyManager and its tasks. */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.Digest2;
import unnamed.ProtocolException;
import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * The keys of each account, as StanzaProcessor sends and reads them:
 * <ul>
 * <li>set &lt;identity/&gt;&lt;registration/&gt;&lt;type/&gt;&lt;list&gt;&lt;key&gt;&lt;id/&gt;&lt;value/&gt;&lt;/key&gt;...&lt;/list&gt;&lt;skey&gt;&lt;id/&gt;&lt;value/&gt;&lt;signature/&gt;&lt;/skey&gt;
 * (uploadPreKeys): stores them; the one-time pre-keys are added to those kept, unless the
 * identity or registration id changed (then they replace them);</li>
 * <li>set &lt;rotate&gt;&lt;skey/&gt;&lt;/rotate&gt; (rotateSignedPreKey): a new signed pre-key;</li>
 * <li>get &lt;key&gt;&lt;user jid=/&gt;...&lt;/key&gt; (requestPreKeys): each user's bundle in
 * &lt;list&gt;&lt;user jid=&gt;, with one one-time pre-key that is used up (none when all are);
 * &lt;user jid= code="404"&gt;&lt;error/&gt; for a user without keys. When a user has fewer than
 * LOW_COUNT left, its session is told the count (notification type="encrypt");</li>
 * <li>get &lt;digest/&gt; (requestPreKeyDigest): registration, type, the signed pre-key's id, the
 * ids of the one-time pre-keys kept and the SHA-1 over the identity, the signed pre-key's value
 * and signature and the kept pre-keys' values, as GetPreKeyDigestTask checks it; 404 without keys.</li>
 * </ul>
 * Kept in keys/LOGIN.properties: identity, registration, type, skey.id, skey.value,
 * skey.signature (base64), prekeys (the ids in hex, in upload order) and pk.ID (each value).
 */
final class KeyService {

    /** Fewer one-time pre-keys than this left after a fetch: the owner is told the count. */
    static final int LOW_COUNT = 10;

    private final ChatService service;
    private int notifications;

    KeyService(ChatService service) {
        this.service = service;
    }

    /** @return the answer to the iq of the login, or null when it is no key request */
    StanzaNode answer(String login, StanzaNode iq) throws IOException {
        String id = iq.getAttr("id", "");
        String type = iq.getAttr("type", "");
        StanzaNode child = iq.getChild(0);
        try {
            if (type.equals("set") && iq.getChild("identity") != null) {
                upload(login, iq);
                return ChatSession.result(id, null);
            }
            if (type.equals("set") && StanzaNode.isTag(child, "rotate")) {
                Properties keys = service.store.keys(login);
                if (keys == null) {
                    return ChatSession.error(id, 404, "item-not-found");
                }
                putSignedPreKey(keys, StanzaNode.requireNode(child.getChild("skey")));
                service.store.saveKeys(login, keys);
                return ChatSession.result(id, null);
            }
            if (type.equals("get") && StanzaNode.isTag(child, "key")) {
                return ChatSession.result(id, new StanzaNode("list", null, fetch(child.children)));
            }
            if (type.equals("get") && StanzaNode.isTag(child, "digest")) {
                StanzaNode digest = digest(login);
                return digest == null ? ChatSession.error(id, 404, "item-not-found")
                        : ChatSession.result(id, digest);
            }
        } catch (ProtocolException e) {
            StandInServer.log("chat: " + login + ": bad key request: " + e.getMessage());
            return ChatSession.error(id, 400, "bad-request");
        }
        return null;
    }

    private void upload(String login, StanzaNode iq) throws IOException, ProtocolException {
        byte[] identity = content(iq, "identity");
        byte[] registration = content(iq, "registration");
        byte[] keyType = content(iq, "type");
        Properties keys = service.store.keys(login);
        if (keys == null || !Arrays.equals(identity, bytes(keys, "identity"))
                || !Arrays.equals(registration, bytes(keys, "registration"))) {
            keys = new Properties();
        }
        keys.setProperty("identity", Registration.encode(identity));
        keys.setProperty("registration", Registration.encode(registration));
        keys.setProperty("type", Registration.encode(keyType));
        putSignedPreKey(keys, StanzaNode.requireNode(iq.getChild("skey")));
        List ids = preKeyIds(keys);
        StanzaNode list = iq.getChild("list");
        for (int i = 0; list != null && list.children != null && i < list.children.length; i++) {
            String hex = hex(content(list.children[i], "id"));
            if (!ids.contains(hex)) {
                ids.add(hex);
            }
            keys.setProperty("pk." + hex, Registration.encode(content(list.children[i], "value")));
        }
        setPreKeyIds(keys, ids);
        service.store.saveKeys(login, keys);
        StandInServer.log("chat: " + login + " uploaded keys, " + ids.size() + " one-time pre-keys kept");
    }

    private StanzaNode[] fetch(StanzaNode[] users) throws IOException, ProtocolException {
        StanzaNode[] answers = new StanzaNode[users == null ? 0 : users.length];
        for (int i = 0; i < answers.length; i++) {
            String jid = users[i].getAttr("jid", "");
            String login = ChatService.loginOf(jid);
            Properties keys = login == null ? null : service.store.keys(login);
            if (keys == null) {
                answers[i] = new StanzaNode("user", new StanzaAttribute[] {
                        new StanzaAttribute("jid", jid), new StanzaAttribute("code", "404") },
                        new StanzaNode("error", new StanzaAttribute[] {
                                new StanzaAttribute("code", "404"), new StanzaAttribute("text", "item-not-found") }));
                continue;
            }
            List nodes = new ArrayList();
            nodes.add(new StanzaNode("registration", null, bytes(keys, "registration")));
            nodes.add(new StanzaNode("type", null, bytes(keys, "type")));
            nodes.add(new StanzaNode("identity", null, bytes(keys, "identity")));
            nodes.add(new StanzaNode("skey", null, new StanzaNode[] {
                    new StanzaNode("id", null, bytes(keys, "skey.id")),
                    new StanzaNode("value", null, bytes(keys, "skey.value")),
                    new StanzaNode("signature", null, bytes(keys, "skey.signature")) }));
            List ids = preKeyIds(keys);
            if (!ids.isEmpty()) {
                String hex = (String) ids.remove(0);
                nodes.add(new StanzaNode("key", null, new StanzaNode[] {
                        new StanzaNode("id", null, unhex(hex)),
                        new StanzaNode("value", null, bytes(keys, "pk." + hex)) }));
                keys.remove("pk." + hex);
                setPreKeyIds(keys, ids);
                service.store.saveKeys(login, keys);
                if (ids.size() < LOW_COUNT) {
                    tellCount(login, ids.size());
                }
            }
            answers[i] = new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute("jid", jid) },
                    (StanzaNode[]) nodes.toArray(new StanzaNode[nodes.size()]));
        }
        return answers;
    }

    private StanzaNode digest(String login) throws IOException {
        Properties keys = service.store.keys(login);
        if (keys == null) {
            return null;
        }
        Digest2 sha1 = new Digest2();
        update(sha1, bytes(keys, "identity"));
        update(sha1, bytes(keys, "skey.value"));
        update(sha1, bytes(keys, "skey.signature"));
        List ids = preKeyIds(keys);
        StanzaNode[] idNodes = new StanzaNode[ids.size()];
        for (int i = 0; i < idNodes.length; i++) {
            String hex = (String) ids.get(i);
            update(sha1, bytes(keys, "pk." + hex));
            idNodes[i] = new StanzaNode("id", null, unhex(hex));
        }
        byte[] hash = new byte[sha1.getDigestSize()];
        sha1.doFinal(hash, 0);
        return new StanzaNode("digest", null, new StanzaNode[] {
                new StanzaNode("registration", null, bytes(keys, "registration")),
                new StanzaNode("type", null, bytes(keys, "type")),
                new StanzaNode("skey", null, new StanzaNode("id", null, bytes(keys, "skey.id"))),
                new StanzaNode("list", null, idNodes),
                new StanzaNode("hash", null, hash) });
    }

    /** Tells the login's session how many one-time pre-keys it has left. */
    private void tellCount(String login, int count) {
        ChatSession session = service.session(login);
        if (session == null) {
            return;
        }
        String id;
        synchronized (this) {
            id = "keys-" + (++notifications);
        }
        session.send(new StanzaNode("notification", new StanzaAttribute[] {
                new StanzaAttribute("from", ChatSession.SERVER),
                new StanzaAttribute("type", "encrypt"),
                new StanzaAttribute("id", id),
                new StanzaAttribute("t", Long.toString(System.currentTimeMillis() / 1000L)) },
                new StanzaNode("count", new StanzaAttribute[] {
                        new StanzaAttribute("value", Integer.toString(count)) })));
    }

    private static void putSignedPreKey(Properties keys, StanzaNode skey) throws ProtocolException {
        keys.setProperty("skey.id", Registration.encode(content(skey, "id")));
        keys.setProperty("skey.value", Registration.encode(content(skey, "value")));
        keys.setProperty("skey.signature", Registration.encode(content(skey, "signature")));
    }

    private static byte[] content(StanzaNode parent, String tag) throws ProtocolException {
        byte[] data = StanzaNode.requireNode(parent.getChild(tag)).content;
        if (data == null) {
            throw new ProtocolException(tag + " has no data");
        }
        return data;
    }

    private static void update(Digest2 digest, byte[] data) {
        digest.update(data, 0, data.length);
    }

    private static byte[] bytes(Properties keys, String name) {
        return Registration.decode(keys.getProperty(name));
    }

    private static List preKeyIds(Properties keys) {
        List ids = new ArrayList();
        String list = keys.getProperty("prekeys", "");
        if (list.length() > 0) {
            ids.addAll(Arrays.asList(list.split(",")));
        }
        return ids;
    }

    private static void setPreKeyIds(Properties keys, List ids) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            b.append(i == 0 ? "" : ",").append(ids.get(i));
        }
        keys.setProperty("prekeys", b.toString());
    }

    private static String hex(byte[] bytes) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            b.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        }
        return b.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
