package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Records in a group's file that a participant now has another jid (the
 * participant changed the phone number).
 */
final class GroupParticipantUpdater extends NetTask {

    private final MessagingService service;
    private final String groupJid;
    private final String oldJid;
    private final String newJid;

    public GroupParticipantUpdater(MessagingService service, String groupJid, String oldJid, String newJid,
                                   DoneCallback doneCallback) {
        super("update participant of " + AppUtils.maskJid(groupJid), doneCallback);
        this.service = service;
        this.groupJid = groupJid;
        this.oldJid = oldJid;
        this.newJid = newJid;
    }

    public final boolean run() {
        String path = FileCache.group2Path(groupJid);
        FileConnection fc = null;
        OutputStream os = null;
        DataOutputStream dos = null;
        try {
            fc = AppUtils.openFileConnection(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                // no group file yet: it is written with the new jid later
                AppUtils.logEntry(4529637800417355237L, new Object[]{AppUtils.maskJid(groupJid)});
                return true;
            }
            os = fc.openOutputStream(fc.fileSize());
            dos = new DataOutputStream(os);
            PutGroupInfoV2.writeMemberRemove(oldJid, dos);
            PutGroupInfoV2.writeMemberAdd(newJid, dos);
            dos.flush();
            return true;
        } catch (IOException e) {
            AppUtils.logEntry(-2215864095410587373L, new Object[]{AppUtils.maskJid(groupJid), e.toString(),
                    String.valueOf(service.getPendingBytes())});
            return false;
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(fc);
        }
    }
}
