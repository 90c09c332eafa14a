package unnamed;

import java.util.Hashtable;

/**
 * The group the foreground made (packet 43, GroupEditScreen): the temporary group
 * (ID@none.us) that PutTempGroup wrote is created on the server with its subject and
 * participants. When the server answers with the group's jid, the group takes the
 * temporary chat's place, here and in the foreground (packet 58 drops the temporary
 * chat; onGroupInfo tells the group) and the icon chosen for it is set. A broadcast list
 * (ID@broadcast, BroadcastListScreen) has nothing to create: the background only takes it
 * into its chats with its recipients.
 */
final class NewGroupRequest implements GroupListener2, ErrorCallback {

    private final MainController main;
    private final String tempJid;
    private final ChatUser info;

    private NewGroupRequest(MainController main, String tempJid, ChatUser info) {
        this.main = main;
        this.tempJid = tempJid;
        this.info = info;
    }

    /** Sends the create request of the temporary group, or takes in the broadcast list. */
    static void send(MainController main, String jid) throws java.io.IOException {
        ChatUser info = new ChatUser();
        if (!main.chatDb.saveInfo(jid, info)) {
            AppUtils.logEntry(-3679396905468286219L, new Object[] { jid });
            return;
        }
        if (Message.isBroadcastJid(jid)) {
            main.chatStore.setStatus(jid, null, info.copyAllEntries());
            return;
        }
        StanzaProcessor processor = main.getStanzaProcessor();
        if (processor == null) {
            main.showError(92, null);
            return;
        }
        processor.createGroup(info.displayName, null, null, info.copyAllEntries(), new NewGroupRequest(main, jid, info),
                new NewGroupRequest(main, jid, null), null);
    }

    /** The group was created as jid: the own account is its admin, the others its participants. */
    public final void onSuccess(String jid) {
        Hashtable participants = new Hashtable();
        String[] members = this.info.toNameArray();
        for (int i = 0; members != null && i < members.length; i++) {
            participants.put(members[i], "");
        }
        participants.put(this.main.ownJid, "admin");
        this.main.chatStore.removeEntry(this.tempJid);
        this.main.chatDb.migrateTemp(FileCache.group2Path(this.tempJid)); // the temporary group's file goes
        this.main.sendPacket(AppUtils.encodeUtf8(this.tempJid, false), (byte) 58);
        this.main.onGroupInfo(jid, this.main.ownJid, System.currentTimeMillis(), this.info.displayName,
                System.currentTimeMillis(), participants);
        Contact2 icon = this.info.config; // the icon chosen for the new group (PutTempGroup): set as the group screen sets one (47)
        if (icon != null) {
            icon.path = jid;
            try {
                this.main.dispatchPacket(MessageCodec.contactToBytes(icon), (byte) 47);
            } catch (java.io.IOException ignored) {
            }
        }
    }

    public final void onError(int code) {
        AppUtils.logEntry(-8480365377345474551L, new Object[] { this.tempJid, String.valueOf(code) });
        this.main.showError(92, null);
    }
}
