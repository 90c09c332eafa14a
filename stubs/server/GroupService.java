/* Stand-in for the chat server's groups: the group iqs (xmlns="w:g2") of StanzaProcessor and the notifications it parses. */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * The groups, as StanzaProcessor asks for them and its result handlers read the answers:
 * <ul>
 * <li>set to="g.us" &lt;create subject=&gt;&lt;participant jid=/&gt;...&lt;/create&gt; (createGroup): a
 * group "CREATOR-TIME@g.us" of the creator (its admin) and the named users; answered with
 * &lt;group id= creator= creation= subject= s_t= s_o=&gt; and a &lt;participant jid= [type="admin"]&gt;
 * for each member, &lt;participant jid= error="404"/&gt; for a user without an account
 * (GroupCreateHandler); every other member is told;</li>
 * <li>get to=GROUP &lt;query/&gt; (getGroupInfo): the &lt;group&gt; with its members and admins
 * (GroupInfoHandler); get to="g.us" &lt;participating type="list"/&gt; (getGroups): &lt;groups&gt;
 * with each group of the user (GroupsListHandler);</li>
 * <li>set to=GROUP &lt;subject&gt;text&lt;/subject&gt; (setGroupSubject), any member;</li>
 * <li>set to=GROUP &lt;add|remove|promote|demote&gt;&lt;participant jid=/&gt;...
 * (sendParticipantUpdate): admins only (else 401); answered with the same tag and a
 * &lt;participant jid=&gt; for each done, with error= (404 no account or not a member, 409
 * already a member) for each not done;</li>
 * <li>set to="g.us" &lt;leave&gt;&lt;group id=/&gt;...&lt;/leave&gt; (leaveGroups): answered with the
 * groups left; when the last admin goes, the first member left becomes admin.</li>
 * </ul>
 * A group the user is not a member of is 403, one that does not exist 404. The members are told of
 * a change as handleGroupNotification reads it: &lt;notification from=GROUP type="w:gp2" id=
 * participant=AUTHOR notify= t=&gt; with &lt;create&gt;&lt;group ...&gt;&lt;/create&gt; (to the members of a
 * new group and to those added), &lt;add&gt;, &lt;remove&gt;, &lt;promote&gt;, &lt;demote&gt; (each with
 * &lt;participant jid=/&gt;) or &lt;subject subject= s_t= s_o=/&gt; (these to their author too: the client
 * takes the change from them); they are kept until acked like
 * messages. Kept in groups/ID.properties (Store). A participant's picture set for the group (to=GROUP, ProfileService) is
 * kept as the group's picture (pictures/ID.image and .preview) and told to the members as
 * &lt;notification from=GROUP type="picture"&gt;&lt;set jid=GROUP author= id=/&gt; (&lt;delete&gt; for none); the
 * members get it as an account's picture.
 */
final class GroupService {

    static final String DOMAIN = "g.us";

    private final ChatService service;
    private int notifications;

    GroupService(ChatService service) {
        this.service = service;
    }

    /** @return the answer to the group iq of the login */
    synchronized StanzaNode answer(String login, StanzaNode iq) throws IOException {
        String id = iq.getAttr("id", "");
        String type = iq.getAttr("type", "");
        String to = iq.getAttr("to", "");
        StanzaNode child = iq.getChild(0);
        if (child == null) {
            return ChatSession.error(id, 400, "bad-request");
        }
        if (to.equals(DOMAIN)) {
            if (type.equals("set") && child.tag.equals("create")) {
                return create(login, id, child);
            }
            if (type.equals("get") && child.tag.equals("participating")) {
                return participating(login, id);
            }
            if (type.equals("set") && child.tag.equals("leave")) {
                return leave(login, id, child);
            }
            return ChatSession.error(id, 400, "bad-request");
        }
        String groupId = idOf(to);
        Properties group = groupId == null ? null : service.store.group(groupId);
        if (group == null) {
            return ChatSession.error(id, 404, "item-not-found");
        }
        List members = list(group, "participants");
        if (!members.contains(login)) {
            return ChatSession.error(id, 403, "forbidden");
        }
        if (type.equals("get") && child.tag.equals("query")) {
            return result(id, to, groupNode(groupId, group));
        }
        if (type.equals("set") && child.tag.equals("subject")) {
            String subject = child.content == null ? "" : new String(child.content, "UTF-8");
            String now = now();
            group.setProperty("subject", subject);
            group.setProperty("s_t", now);
            group.setProperty("s_o", login);
            service.store.saveGroup(groupId, group);
            tell(members, login, groupId, new StanzaNode("subject", new StanzaAttribute[] {
                    new StanzaAttribute("subject", subject), new StanzaAttribute("s_t", now),
                    new StanzaAttribute("s_o", ChatService.jid(login)) }));
            return result(id, to, null);
        }
        String change = child.tag;
        if (type.equals("set") && (change.equals("add") || change.equals("remove") || change.equals("promote")
                || change.equals("demote"))) {
            if (!list(group, "admins").contains(login)) {
                return ChatSession.error(id, 401, "not-authorized");
            }
            return change(login, id, groupId, group, child);
        }
        return ChatSession.error(id, 400, "bad-request");
    }

    /**
     * A participant sets the group's picture (iq w:profile:picture to the group's jid, ProfileService): kept as the
     * group's (pictures/ID.image and ID.preview, its id in the group's file; no bytes delete it), answered as an
     * account's picture set and told to every member, the author too, as a picture notification.
     */
    synchronized StanzaNode setPicture(String login, String id, StanzaNode iq) throws IOException {
        String to = iq.getAttr("to", "");
        String groupId = idOf(to);
        Properties group = service.store.group(groupId);
        if (group == null) {
            return ChatSession.error(id, 404, "item-not-found");
        }
        List members = list(group, "participants");
        if (!members.contains(login)) {
            return ChatSession.error(id, 403, "forbidden");
        }
        byte[][] pictures = ProfileService.pictures(iq);
        service.store.savePicture(groupId, "image", pictures[0]);
        service.store.savePicture(groupId, "preview", pictures[0] == null ? null : pictures[1]);
        String pictureId = pictures[0] == null ? null : ProfileService.nextPictureId(group);
        if (pictureId == null) {
            group.remove("picture");
        } else {
            group.setProperty("picture", pictureId);
        }
        service.store.saveGroup(groupId, group);
        StandInServer.log("chat: " + login + " set the picture of group " + groupId + " to " + pictureId);
        StanzaNode notification = ProfileService.pictureNotification(to, ChatService.jid(login), pictureId);
        for (int i = 0; i < members.size(); i++) {
            if (service.store.account((String) members.get(i)) != null) {
                service.deliver((String) members.get(i), notification);
            }
        }
        return ChatSession.result(id, pictureId == null ? null : new StanzaNode("picture", new StanzaAttribute[] {
                new StanzaAttribute("id", pictureId) }));
    }

    /** The current members of the group of the jid, or null when there is no such group. */
    synchronized List participants(String groupJid) throws IOException {
        String groupId = idOf(groupJid);
        Properties group = groupId == null ? null : service.store.group(groupId);
        return group == null ? null : list(group, "participants");
    }

    private StanzaNode create(String login, String id, StanzaNode create) throws IOException {
        String subject = create.getAttr("subject", null);
        if (subject == null || subject.length() == 0) {
            return ChatSession.error(id, 400, "bad-request");
        }
        long creation = System.currentTimeMillis() / 1000L;
        while (service.store.group(login + "-" + creation) != null) {
            creation++;
        }
        String groupId = login + "-" + creation;
        List members = new ArrayList();
        members.add(login);
        List failed = new ArrayList(); // <participant jid= error=>
        StanzaNode[] named = create.children == null ? new StanzaNode[0] : create.children;
        for (int i = 0; i < named.length; i++) {
            String jid = named[i].getAttr("jid", "");
            String l = ChatService.loginOf(jid);
            if (l == null || service.store.account(l) == null) {
                failed.add(participantNode(jid, null, "404"));
            } else if (!members.contains(l)) {
                members.add(l);
            }
        }
        Properties group = new Properties();
        group.setProperty("creator", login);
        group.setProperty("creation", Long.toString(creation));
        group.setProperty("subject", subject);
        group.setProperty("s_t", Long.toString(creation));
        group.setProperty("s_o", login);
        group.setProperty("participants", join(members));
        group.setProperty("admins", login);
        service.store.saveGroup(groupId, group);
        StandInServer.log("chat: " + login + " created group " + groupId + " of " + members.size());
        StanzaNode info = groupNode(groupId, group);
        tell(members, login, groupId, new StanzaNode("create", new StanzaAttribute[] {
                new StanzaAttribute("type", "new") }, info));
        List children = new ArrayList(Arrays.asList(info.children));
        children.addAll(failed);
        return result(id, DOMAIN, new StanzaNode("group", info.attributes,
                (StanzaNode[]) children.toArray(new StanzaNode[children.size()])));
    }

    private StanzaNode participating(String login, String id) throws IOException {
        List ids = service.store.groupIds();
        List groups = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            String groupId = (String) ids.get(i);
            Properties group = service.store.group(groupId);
            if (group != null && list(group, "participants").contains(login)) {
                groups.add(groupNode(groupId, group));
            }
        }
        return result(id, DOMAIN, new StanzaNode("groups", null,
                (StanzaNode[]) groups.toArray(new StanzaNode[groups.size()])));
    }

    private StanzaNode leave(String login, String id, StanzaNode leave) throws IOException {
        List left = new ArrayList();
        StanzaNode[] named = leave.children == null ? new StanzaNode[0] : leave.children;
        for (int i = 0; i < named.length; i++) {
            String name = named[i].getAttr("id", "");
            String groupId = idOf(name.indexOf('@') < 0 ? name + "@" + DOMAIN : name);
            Properties group = groupId == null ? null : service.store.group(groupId);
            if (group == null) {
                continue;
            }
            List members = list(group, "participants");
            if (!members.remove(login)) {
                continue;
            }
            List admins = list(group, "admins");
            admins.remove(login);
            left.add(new StanzaNode("group", new StanzaAttribute[] { new StanzaAttribute("id", name) }));
            if (members.isEmpty()) {
                service.store.deleteGroup(groupId);
                StandInServer.log("chat: group " + groupId + " is empty: deleted");
                continue;
            }
            String promoted = null;
            if (admins.isEmpty()) {
                promoted = (String) members.get(0);
                admins.add(promoted);
            }
            group.setProperty("participants", join(members));
            group.setProperty("admins", join(admins));
            service.store.saveGroup(groupId, group);
            tell(members, login, groupId, participantsChange("remove", new String[] { login }));
            if (promoted != null) {
                tell(members, login, groupId, participantsChange("promote", new String[] { promoted }));
            }
        }
        return result(id, DOMAIN, new StanzaNode("leave", null,
                (StanzaNode[]) left.toArray(new StanzaNode[left.size()])));
    }

    /** add, remove, promote or demote by an admin. */
    private StanzaNode change(String login, String id, String groupId, Properties group, StanzaNode change)
            throws IOException {
        String tag = change.tag;
        List members = list(group, "participants");
        List admins = list(group, "admins");
        List done = new ArrayList(); // logins
        List answer = new ArrayList(); // <participant jid= [error=]>
        StanzaNode[] named = change.children == null ? new StanzaNode[0] : change.children;
        for (int i = 0; i < named.length; i++) {
            String jid = named[i].getAttr("jid", "");
            String l = ChatService.loginOf(jid);
            String error = null;
            if (l == null || service.store.account(l) == null) {
                error = "404";
            } else if (tag.equals("add")) {
                if (members.contains(l)) {
                    error = "409";
                } else {
                    members.add(l);
                }
            } else if (!members.contains(l)) {
                error = "404";
            } else if (tag.equals("remove")) {
                members.remove(l);
                admins.remove(l);
            } else if (tag.equals("promote")) {
                if (!admins.contains(l)) {
                    admins.add(l);
                }
            } else {
                admins.remove(l);
            }
            if (error == null) {
                done.add(l);
            }
            answer.add(participantNode(jid, null, error));
        }
        if (!done.isEmpty()) {
            group.setProperty("participants", join(members));
            group.setProperty("admins", join(admins));
            service.store.saveGroup(groupId, group);
            StandInServer.log("chat: " + login + ": " + tag + " " + done + " in group " + groupId);
            String[] jids = (String[]) done.toArray(new String[done.size()]);
            if (tag.equals("add")) {
                List before = new ArrayList(members);
                before.removeAll(done);
                tell(before, login, groupId, participantsChange("add", jids));
                tell(done, login, groupId, new StanzaNode("create", new StanzaAttribute[] {
                        new StanzaAttribute("type", "add") }, groupNode(groupId, group)));
            } else if (tag.equals("remove")) {
                List told = new ArrayList(members);
                told.addAll(done);
                tell(told, login, groupId, participantsChange("remove", jids));
            } else {
                tell(members, login, groupId, participantsChange(tag, jids));
            }
        }
        return result(id, groupId + "@" + DOMAIN, new StanzaNode(tag, null,
                (StanzaNode[]) answer.toArray(new StanzaNode[answer.size()])));
    }

    /** &lt;group id= creator= creation= subject= s_t= s_o=&gt; with a &lt;participant jid= [type="admin"]/&gt; for each member. */
    private static StanzaNode groupNode(String groupId, Properties group) {
        List members = list(group, "participants");
        List admins = list(group, "admins");
        StanzaNode[] participants = new StanzaNode[members.size()];
        for (int i = 0; i < participants.length; i++) {
            String l = (String) members.get(i);
            participants[i] = participantNode(ChatService.jid(l), admins.contains(l) ? "admin" : null, null);
        }
        return new StanzaNode("group", new StanzaAttribute[] {
                new StanzaAttribute("id", groupId),
                new StanzaAttribute("creator", ChatService.jid(group.getProperty("creator"))),
                new StanzaAttribute("creation", group.getProperty("creation")),
                new StanzaAttribute("subject", group.getProperty("subject")),
                new StanzaAttribute("s_t", group.getProperty("s_t")),
                new StanzaAttribute("s_o", ChatService.jid(group.getProperty("s_o"))) }, participants);
    }

    private static StanzaNode participantNode(String jid, String type, String error) {
        List attributes = new ArrayList();
        attributes.add(new StanzaAttribute("jid", jid));
        if (type != null) {
            attributes.add(new StanzaAttribute("type", type));
        }
        if (error != null) {
            attributes.add(new StanzaAttribute("error", error));
        }
        return new StanzaNode("participant", (StanzaAttribute[]) attributes.toArray(new StanzaAttribute[attributes
                .size()]));
    }

    private static StanzaNode participantsChange(String tag, String[] logins) {
        StanzaNode[] participants = new StanzaNode[logins.length];
        for (int i = 0; i < logins.length; i++) {
            participants[i] = participantNode(ChatService.jid(logins[i]), null, null);
        }
        return new StanzaNode(tag, null, participants);
    }

    /** Each of the logins but the author gets the notification of the author's change (kept until acked). */
    private void tell(List logins, String author, String groupId, StanzaNode change) throws IOException {
        List attributes = new ArrayList();
        attributes.add(new StanzaAttribute("from", groupId + "@" + DOMAIN));
        attributes.add(new StanzaAttribute("type", "w:gp2"));
        attributes.add(new StanzaAttribute("id", Long.toString(System.currentTimeMillis()) + "-" + (++notifications)));
        attributes.add(new StanzaAttribute("participant", ChatService.jid(author)));
        Properties account = service.store.account(author);
        String name = account == null ? null : account.getProperty("name");
        if (name != null) {
            attributes.add(new StanzaAttribute("notify", name));
        }
        attributes.add(new StanzaAttribute("t", now()));
        StanzaNode notification = new StanzaNode("notification",
                (StanzaAttribute[]) attributes.toArray(new StanzaAttribute[attributes.size()]), change);
        for (int i = 0; i < logins.size(); i++) {
            String l = (String) logins.get(i);
            if ((!l.equals(author) || !change.tag.equals("create")) && service.store.account(l) != null) {
                service.deliver(l, notification);
            }
        }
    }

    private static StanzaNode result(String id, String from, StanzaNode child) {
        return new StanzaNode("iq", new StanzaAttribute[] {
                new StanzaAttribute("id", id),
                new StanzaAttribute("type", "result"),
                new StanzaAttribute("from", from) }, child);
    }

    /** The id of a group's jid (ID@g.us), or null. */
    static String idOf(String jid) {
        if (jid == null || !jid.endsWith("@" + DOMAIN)) {
            return null;
        }
        String id = jid.substring(0, jid.length() - DOMAIN.length() - 1);
        return Store.isGroupId(id) ? id : null;
    }

    private static List list(Properties group, String key) {
        String value = group.getProperty(key, "").trim();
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

    private static String now() {
        return Long.toString(System.currentTimeMillis() / 1000L);
    }
}
