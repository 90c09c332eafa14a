/* Stand-in for the chat server's profile services: contact sync, status, profile pictures, privacy settings and the blocklist. */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * What each account sets about itself and who may see it, as StanzaProcessor sends the
 * requests and its handlers read the answers (kept in profiles/LOGIN.properties and pictures/):
 * <ul>
 * <li>xmlns="urn:xmpp:whatsapp:sync", get &lt;sync sid= index= [mode= context=] [last=]&gt;&lt;user&gt;NUMBER&lt;/user&gt;...
 * &lt;user jid= type="delete"/&gt;... (sendSyncRequest): each number in the phone's form is made a login
 * (a leading + or 00 is international, else the account's own country code goes before it, its
 * trunk 0 dropped) and answered (SyncResultHandler) in &lt;sync sid= index= [last=]&gt; as
 * &lt;in&gt;&lt;user jid=&gt;NUMBER&lt;/user&gt;...&lt;/in&gt; (registered accounts), &lt;out&gt; (no account) and
 * &lt;invalid&gt;&lt;user&gt;NUMBER&lt;/user&gt;&lt;/invalid&gt; (not a number). The logins synced are the
 * account's contacts: a full sync's first batch replaces them, a query keeps none, a delete
 * drops one.</li>
 * <li>xmlns="status", set &lt;status&gt;TEXT&lt;/status&gt; (setStatus): the account's status, told to its contacts
 * who may see it (tellStatus); get
 * &lt;status&gt;&lt;user jid= [t=]/&gt;...&lt;/status&gt; (getStatuses): &lt;status&gt;&lt;user jid= t=&gt;TEXT&lt;/user&gt;
 * (StatusResultHandler), or &lt;user jid= type="fail" code="401"/&gt; when its owner's setting
 * refuses it, code="404" for no account.</li>
 * <li>xmlns="w:profile:picture", set to= the own jid &lt;picture type="image"&gt;BYTES&lt;/picture&gt;
 * [&lt;picture type="preview"&gt;BYTES&lt;/picture&gt;] (setPicture): answered &lt;picture id=&gt;
 * (PictureIdHandler), and told to the account and its contacts (tellPicture); no bytes deletes the picture; to= a
 * group's jid, the group's picture (GroupService.setPicture). get to= JID &lt;picture type= [id=]/&gt;
 * (getPicture): &lt;iq from=JID&gt;&lt;picture type= id=&gt;BYTES&lt;/picture&gt; (PictureHandler), error
 * 404 for no picture, 401 when refused (a group's picture: to its members). get &lt;list&gt;&lt;user jid=/&gt;...&lt;/list&gt; (getPictureIds):
 * &lt;list&gt;&lt;user jid= [id=]/&gt;...&lt;/list&gt;, the id only of a picture the asker may see
 * (PictureIdListHandler).</li>
 * <li>xmlns="privacy", get &lt;privacy/&gt; (getPrivacySettings): &lt;privacy&gt;&lt;category name=
 * value=/&gt;... of last, profile, status and readreceipts; set &lt;privacy&gt;&lt;category name= value=/&gt;...
 * (setPrivacySettings): kept and answered with the categories set, an unknown one as value="error"
 * &lt;error code="400"/&gt; (PrivacyGetHandler, PrivacySetHandler). A value is all, contacts (the
 * accounts whose numbers the owner synced) or none; last is applied to the presence answers
 * (last="deny"), profile to picture gets, status to status gets, readreceipts none keeps the
 * account's read receipts from the senders.</li>
 * <li>xmlns="jabber:iq:privacy", get &lt;query&gt;&lt;list name="default"/&gt;&lt;/query&gt;
 * (requestPrivacyList): the blocklist as &lt;item type="jid" value= action="deny" order=/&gt;
 * (BlocklistHandler); set (setBlockList): the list's items replace the blocklist. A blocked
 * account's messages, typing and presence subscriptions do not reach the blocker, and it gets
 * the blocker's last seen, status and picture as a stranger would with every setting none.</li>
 * </ul>
 */
final class ProfileService {

    /** The privacy categories, as PrivacySettingsForm names them, and read receipts. */
    static final String[] CATEGORIES = { "last", "profile", "status", "readreceipts" };

    private final ChatService service;

    ProfileService(ChatService service) {
        this.service = service;
    }

    /** @return the answer to the iq of the login, or null when it is no profile request */
    StanzaNode answer(String login, StanzaNode iq) throws IOException {
        String id = iq.getAttr("id", "");
        String type = iq.getAttr("type", "");
        String xmlns = iq.getAttr("xmlns", "");
        StanzaNode child = iq.getChild(0);
        if (child == null) {
            return null;
        }
        if (xmlns.equals("urn:xmpp:whatsapp:sync") && type.equals("get") && child.tag.equals("sync")) {
            return sync(login, id, child);
        }
        if (xmlns.equals("status") && child.tag.equals("status")) {
            return type.equals("set") ? setStatus(login, id, child) : type.equals("get") ? statuses(login, id, child)
                    : null;
        }
        if (xmlns.equals("w:profile:picture")) {
            if (type.equals("get") && child.tag.equals("list")) {
                return pictureIds(login, id, child);
            }
            if (child.tag.equals("picture")) {
                return type.equals("set") ? setPicture(login, id, iq) : type.equals("get") ? picture(login, id, iq)
                        : null;
            }
            return null;
        }
        if (xmlns.equals("privacy") && child.tag.equals("privacy")) {
            return type.equals("set") ? setPrivacy(login, id, child) : type.equals("get") ? privacy(login, id)
                    : null;
        }
        if (xmlns.equals("jabber:iq:privacy") && child.tag.equals("query")) {
            return type.equals("set") ? setBlocklist(login, id, child) : type.equals("get") ? blocklist(login, id)
                    : null;
        }
        if (xmlns.equals("w:b") && type.equals("get") && child.tag.equals("lists")) {
            return ChatSession.result(id, new StanzaNode("lists", null)); // getLists: no broadcast lists
        }
        return null;
    }

    // --- contact sync ---

    private synchronized StanzaNode sync(String login, String id, StanzaNode sync) throws IOException {
        Properties account = service.store.account(login);
        String cc = account == null ? "" : account.getProperty("cc", "");
        String mode = sync.getAttr("mode", null);
        Properties profile = service.store.profile(login);
        List contacts = "full".equals(mode) && "0".equals(sync.getAttr("index", null)) ? new ArrayList()
                : list(profile, "contacts");
        List in = new ArrayList();
        List out = new ArrayList();
        List invalid = new ArrayList();
        StanzaNode[] users = sync.children == null ? new StanzaNode[0] : sync.children;
        for (int i = 0; i < users.length; i++) {
            if ("delete".equals(users[i].getAttr("type", null))) {
                contacts.remove(ChatService.loginOf(users[i].getAttr("jid", null)));
                continue;
            }
            String number = users[i].getContent();
            String l = number == null ? null : loginOfNumber(number, cc);
            if (l == null) {
                invalid.add(new StanzaNode("user", null, number == null ? "" : number));
                continue;
            }
            StanzaNode user = new StanzaNode("user", new StanzaAttribute[] {
                    new StanzaAttribute("jid", ChatService.jid(l)) }, number);
            (service.store.account(l) != null ? in : out).add(user);
            if (!contacts.contains(l)) {
                contacts.add(l);
            }
        }
        if (!"query".equals(mode)) {
            profile.setProperty("contacts", join(contacts));
            service.store.saveProfile(login, profile);
        }
        List attributes = new ArrayList();
        attributes.add(new StanzaAttribute("sid", sync.getAttr("sid", "")));
        attributes.add(new StanzaAttribute("index", sync.getAttr("index", "0")));
        if (sync.getAttr("last", null) != null) {
            attributes.add(new StanzaAttribute("last", sync.getAttr("last", null)));
        }
        StandInServer.log("chat: " + login + " synced " + (in.size() + out.size() + invalid.size()) + " numbers, "
                + in.size() + " registered");
        return ChatSession.result(id, new StanzaNode("sync",
                (StanzaAttribute[]) attributes.toArray(new StanzaAttribute[attributes.size()]), new StanzaNode[] {
                        new StanzaNode("in", null, (StanzaNode[]) in.toArray(new StanzaNode[in.size()])),
                        new StanzaNode("out", null, (StanzaNode[]) out.toArray(new StanzaNode[out.size()])),
                        new StanzaNode("invalid", null, (StanzaNode[]) invalid.toArray(new StanzaNode[invalid
                                .size()])) }));
    }

    /**
     * The login of a phone book number as the phone keeps it: + or 00 before the country code, or
     * a national number (its trunk 0 dropped) in the country cc. @return null when it is no number
     */
    static String loginOfNumber(String number, String cc) {
        String n = number.trim();
        boolean international = n.startsWith("+");
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '.' && c != '/' && !(c == '+' && i == 0)) {
                return null;
            }
        }
        String d = digits.toString();
        if (!international && d.startsWith("00")) {
            d = d.substring(2);
            international = true;
        }
        if (!international) {
            while (d.startsWith("0")) {
                d = d.substring(1);
            }
            d = cc + d;
        }
        return d.length() < 8 || d.length() > 15 || d.startsWith("0") ? null : d;
    }

    // --- status ---

    private synchronized StanzaNode setStatus(String login, String id, StanzaNode status) throws IOException {
        Properties profile = service.store.profile(login);
        profile.setProperty("status", status.content == null ? "" : new String(status.content, "UTF-8"));
        profile.setProperty("status_t", Long.toString(System.currentTimeMillis() / 1000L));
        service.store.saveProfile(login, profile);
        tellStatus(login, profile);
        return ChatSession.result(id, null);
    }

    /**
     * The account's contacts who may see its status are told of the new one, as handleNotification reads it:
     * &lt;notification from=JID type="status" t=&gt;&lt;set&gt;TEXT&lt;/set&gt;; kept until acked.
     */
    private void tellStatus(String login, Properties profile) throws IOException {
        String t = profile.getProperty("status_t");
        StanzaNode notification = new StanzaNode("notification", new StanzaAttribute[] {
                new StanzaAttribute("from", ChatService.jid(login)), new StanzaAttribute("type", "status"),
                new StanzaAttribute("id", "status-" + System.currentTimeMillis()), new StanzaAttribute("t", t) },
                new StanzaNode("set", null, profile.getProperty("status")));
        tellContacts(login, notification, "status");
    }

    private StanzaNode statuses(String login, String id, StanzaNode status) throws IOException {
        StanzaNode[] asked = status.children == null ? new StanzaNode[0] : status.children;
        StanzaNode[] users = new StanzaNode[asked.length];
        for (int i = 0; i < asked.length; i++) {
            String jid = asked[i].getAttr("jid", "");
            String l = ChatService.loginOf(jid);
            if (l == null || service.store.account(l) == null) {
                users[i] = failed(jid, "404");
            } else if (!allowed(l, login, "status")) {
                users[i] = failed(jid, "401");
            } else {
                Properties profile = service.store.profile(l);
                users[i] = new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute("jid", jid),
                        new StanzaAttribute("t", profile.getProperty("status_t", "0")) },
                        profile.getProperty("status", ""));
            }
        }
        return ChatSession.result(id, new StanzaNode("status", null, users));
    }

    private static StanzaNode failed(String jid, String code) {
        return new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute("jid", jid),
                new StanzaAttribute("type", "fail"), new StanzaAttribute("code", code) });
    }

    // --- pictures ---

    private synchronized StanzaNode setPicture(String login, String id, StanzaNode iq) throws IOException {
        if (GroupService.idOf(iq.getAttr("to", null)) != null) {
            return service.groups.setPicture(login, id, iq);
        }
        if (!login.equals(ChatService.loginOf(iq.getAttr("to", null)))) {
            return ChatSession.error(id, 403, "forbidden");
        }
        byte[][] pictures = pictures(iq);
        byte[] image = pictures[0];
        byte[] preview = pictures[1];
        Properties profile = service.store.profile(login);
        service.store.savePicture(login, "image", image);
        service.store.savePicture(login, "preview", image == null ? null : preview);
        if (image == null) {
            profile.remove("picture");
            service.store.saveProfile(login, profile);
            tellPicture(login, null);
            return ChatSession.result(id, null);
        }
        String pictureId = nextPictureId(profile);
        profile.setProperty("picture", pictureId);
        service.store.saveProfile(login, profile);
        StandInServer.log("chat: " + login + " set picture " + pictureId);
        tellPicture(login, pictureId);
        return ChatSession.result(id, new StanzaNode("picture", new StanzaAttribute[] {
                new StanzaAttribute("id", pictureId) }));
    }

    /** The picture (type="image") and its preview (type="preview") of a picture set, each null when it has no bytes. */
    static byte[][] pictures(StanzaNode iq) {
        byte[][] pictures = new byte[2][];
        for (int i = 0; i < iq.children.length; i++) {
            StanzaNode picture = iq.children[i];
            byte[] bytes = picture.content != null && picture.content.length > 0 ? picture.content : null;
            if ("image".equals(picture.getAttr("type", null))) {
                pictures[0] = bytes;
            } else if ("preview".equals(picture.getAttr("type", null))) {
                pictures[1] = bytes;
            }
        }
        return pictures;
    }

    /** The id of a new picture of the owner (an account's profile or a group's file), other than its last one. */
    static String nextPictureId(Properties owner) {
        String pictureId = Long.toString(System.currentTimeMillis() / 1000L);
        return pictureId.equals(owner.getProperty("picture")) ? pictureId + "1" : pictureId;
    }

    /**
     * The new picture (set, its id) or the removal (delete) of the jid's picture by its author, as handleNotification
     * reads it (the phone then asks for the picture again): &lt;notification from=JID type="picture" t=&gt;&lt;set
     * jid= author= id=/&gt;.
     */
    static StanzaNode pictureNotification(String jid, String author, String pictureId) {
        StanzaNode change = pictureId == null
                ? new StanzaNode("delete", new StanzaAttribute[] { new StanzaAttribute("jid", jid),
                        new StanzaAttribute("author", author) })
                : new StanzaNode("set", new StanzaAttribute[] { new StanzaAttribute("jid", jid),
                        new StanzaAttribute("author", author), new StanzaAttribute("id", pictureId) });
        long now = System.currentTimeMillis();
        return new StanzaNode("notification", new StanzaAttribute[] {
                new StanzaAttribute("from", jid), new StanzaAttribute("type", "picture"),
                new StanzaAttribute("id", "picture-" + now), new StanzaAttribute("t", Long.toString(now / 1000L)) }, change);
    }

    /** The account and those of its contacts who may see its picture are told of its change; kept until acked. */
    private void tellPicture(String login, String pictureId) throws IOException {
        String jid = ChatService.jid(login);
        StanzaNode notification = pictureNotification(jid, jid, pictureId);
        service.deliver(login, notification);
        tellContacts(login, notification, "profile");
    }

    /** The account's contacts (with an account) whose sight of the setting its owner allows are told the notification. */
    private void tellContacts(String login, StanzaNode notification, String setting) throws IOException {
        List contacts = list(service.store.profile(login), "contacts");
        for (int i = 0; i < contacts.size(); i++) {
            String l = (String) contacts.get(i);
            if (!l.equals(login) && service.store.account(l) != null && allowed(login, l, setting)) {
                service.deliver(l, notification);
            }
        }
    }

    private StanzaNode picture(String login, String id, StanzaNode iq) throws IOException {
        String jid = iq.getAttr("to", "");
        List members = service.groups.participants(jid); // a group's picture is kept under its id, for its members
        String l = members != null ? GroupService.idOf(jid) : ChatService.loginOf(jid);
        if (l == null || members == null && service.store.account(l) == null) {
            return ChatSession.error(id, 404, "item-not-found");
        }
        if (members != null ? !members.contains(login) : !allowed(l, login, "profile")) {
            return ChatSession.error(id, 401, "not-authorized");
        }
        String type = "preview".equals(iq.getChild(0).getAttr("type", null)) ? "preview" : "image";
        String pictureId = (members != null ? service.store.group(l) : service.store.profile(l)).getProperty("picture");
        byte[] bytes = pictureId == null ? null : service.store.picture(l, type);
        if (bytes == null) {
            return ChatSession.error(id, 404, "item-not-found");
        }
        return new StanzaNode("iq", new StanzaAttribute[] {
                new StanzaAttribute("id", id),
                new StanzaAttribute("type", "result"),
                new StanzaAttribute("from", jid) }, new StanzaNode("picture", new StanzaAttribute[] {
                new StanzaAttribute("type", type), new StanzaAttribute("id", pictureId) }, bytes));
    }

    private StanzaNode pictureIds(String login, String id, StanzaNode list) throws IOException {
        StanzaNode[] asked = list.children == null ? new StanzaNode[0] : list.children;
        StanzaNode[] users = new StanzaNode[asked.length];
        for (int i = 0; i < asked.length; i++) {
            String jid = asked[i].getAttr("jid", "");
            String l = ChatService.loginOf(jid);
            String pictureId = l == null || service.store.account(l) == null || !allowed(l, login, "profile") ? null
                    : service.store.profile(l).getProperty("picture");
            users[i] = new StanzaNode("user", pictureId == null ? new StanzaAttribute[] {
                    new StanzaAttribute("jid", jid) } : new StanzaAttribute[] { new StanzaAttribute("jid", jid),
                    new StanzaAttribute("id", pictureId) });
        }
        return ChatSession.result(id, new StanzaNode("list", null, users));
    }

    // --- privacy settings ---

    private StanzaNode privacy(String login, String id) throws IOException {
        Properties profile = service.store.profile(login);
        StanzaNode[] categories = new StanzaNode[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            categories[i] = category(CATEGORIES[i], profile.getProperty("privacy." + CATEGORIES[i], "all"));
        }
        return ChatSession.result(id, new StanzaNode("privacy", null, categories));
    }

    private synchronized StanzaNode setPrivacy(String login, String id, StanzaNode privacy) throws IOException {
        Properties profile = service.store.profile(login);
        StanzaNode[] set = privacy.children == null ? new StanzaNode[0] : privacy.children;
        StanzaNode[] answer = new StanzaNode[set.length];
        for (int i = 0; i < set.length; i++) {
            String name = set[i].getAttr("name", "");
            String value = set[i].getAttr("value", "");
            boolean known = Arrays.asList(CATEGORIES).contains(name) && (value.equals("all")
                    || value.equals("none") || value.equals("contacts") && !name.equals("readreceipts"));
            if (known) {
                profile.setProperty("privacy." + name, value);
                answer[i] = category(name, value);
            } else {
                answer[i] = new StanzaNode("category", new StanzaAttribute[] { new StanzaAttribute("name", name),
                        new StanzaAttribute("value", "error") }, new StanzaNode("error",
                        new StanzaAttribute[] { new StanzaAttribute("code", "400") }));
            }
        }
        service.store.saveProfile(login, profile);
        return ChatSession.result(id, new StanzaNode("privacy", null, answer));
    }

    private static StanzaNode category(String name, String value) {
        return new StanzaNode("category", new StanzaAttribute[] { new StanzaAttribute("name", name),
                new StanzaAttribute("value", value) });
    }

    /**
     * @return true when the owner's setting of the category lets the viewer see it: all, or
     *         contacts and the owner synced the viewer's number; never when the owner blocks the viewer
     */
    boolean allowed(String owner, String viewer, String category) throws IOException {
        if (owner.equals(viewer)) {
            return true;
        }
        Properties profile = service.store.profile(owner);
        if (list(profile, "blocked").contains(viewer)) {
            return false;
        }
        String value = profile.getProperty("privacy." + category, "all");
        return value.equals("all") || value.equals("contacts") && list(profile, "contacts").contains(viewer);
    }

    // --- blocklist ---

    /** @return true when the blocker blocks the login */
    boolean blocks(String blocker, String login) throws IOException {
        return list(service.store.profile(blocker), "blocked").contains(login);
    }

    private StanzaNode blocklist(String login, String id) throws IOException {
        List blocked = list(service.store.profile(login), "blocked");
        StanzaNode[] items = new StanzaNode[blocked.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new StanzaNode("item", new StanzaAttribute[] {
                    new StanzaAttribute("type", "jid"),
                    new StanzaAttribute("value", ChatService.jid((String) blocked.get(i))),
                    new StanzaAttribute("action", "deny"),
                    new StanzaAttribute("order", Integer.toString(i)) });
        }
        return ChatSession.result(id, new StanzaNode("query", null, new StanzaNode("list",
                new StanzaAttribute[] { new StanzaAttribute("name", "default") }, items)));
    }

    private synchronized StanzaNode setBlocklist(String login, String id, StanzaNode query) throws IOException {
        StanzaNode list = query.getChild("list");
        List blocked = new ArrayList();
        StanzaNode[] items = list == null || list.children == null ? new StanzaNode[0] : list.children;
        for (int i = 0; i < items.length; i++) {
            String l = ChatService.loginOf(items[i].getAttr("value", null));
            if ("jid".equals(items[i].getAttr("type", null)) && "deny".equals(items[i].getAttr("action", null))
                    && l != null && !l.equals(login) && !blocked.contains(l)) {
                blocked.add(l);
            }
        }
        Properties profile = service.store.profile(login);
        profile.setProperty("blocked", join(blocked));
        service.store.saveProfile(login, profile);
        for (int i = 0; i < blocked.size(); i++) {
            service.unsubscribe((String) blocked.get(i), login);
        }
        StandInServer.log("chat: " + login + " blocks " + blocked.size());
        return ChatSession.result(id, null);
    }

    private static List list(Properties p, String key) {
        String value = p.getProperty(key, "").trim();
        return value.length() == 0 ? new ArrayList() : new ArrayList(Arrays.asList(value.split(" ")));
    }

    private static String join(List logins) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < logins.size(); i++) {
            if (i > 0) {
                b.append(' ');
            }
            b.append(logins.get(i));
        }
        return b.toString();
    }
}
