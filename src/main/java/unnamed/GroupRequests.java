package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The requests of the foreground's group screen (GroupChatScreen), sent on the chat
 * connection: packet 45 [group, subject] the new subject, 46 [group, jid] adds the jid
 * (JoinGroupTask), 49 [group, jid] removes it (LeaveGroupTask; the own jid leaves the
 * group: ChatScreen's Exit), 109 [group, jid] makes it an admin (AddMemberTask), and 107 and 124 [group]
 * ask the group's info again (the screen opened, ItemRefreshTask).
 */
final class GroupRequests {

    private GroupRequests() {
    }

    static void dispatch(MainController main, byte[] data, byte type) throws IOException {
        StanzaProcessor sp = main.getStanzaProcessor();
        if (sp == null) {
            BaseRequest.fail(260, null);
            return;
        }
        if (type == 107 || type == 124) {
            sp.getGroupInfo(AppUtils.decodeUtf8(data, false), null);
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String group;
        String jid;
        try {
            in.readByte();
            in.readInt();
            group = AppUtils.readNullableUTF(in);
            jid = AppUtils.readNullableUTF(in);
        } finally {
            AppUtils.closeInput(in);
        }
        if (type == 45) {
            new TextRequest(group, jid).execute(sp);
        } else if (type == 46) {
            Vector jids = new Vector();
            jids.addElement(jid);
            sp.addGroupParticipants(group, jids, null, null, null);
        } else if (type == 49 && jid.equals(main.ownJid)) {
            new BatchRequest(group, null).execute(sp);
            // as when removed (onRemoved): the user is no longer in the group, here and in the foreground
            Vector own = new Vector();
            own.addElement(jid);
            main.changeParticipants(group, own, 0);
            main.sendPacket(AppUtils.encodeUtf8(group, false), (byte) 27);
        } else if (type == 49) {
            new ValuesRequest(group, jid).execute(sp);
        } else if (type == 109) {
            new PairRequest(group, jid, true, null).execute(sp);
        }
    }
}
