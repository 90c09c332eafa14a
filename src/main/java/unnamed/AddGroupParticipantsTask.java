/*
 * Updates the on-disk record file of one group as a queued NetTask. When the file at group2Path is
 * missing, it builds a complete record from the chat store's entry for the group and ignores the
 * participants table; when the file exists, it appends one member record per participant key. run
 * returns false only when an IOException escapes, and the finally block closes the streams and the
 * connection on every path.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;

final class AddGroupParticipantsTask extends NetTask {

    private String groupId;
    private Hashtable participants;

    public AddGroupParticipantsTask(String groupId, Hashtable participants, DoneCallback callback) {
        super("AddGroupParticipants", callback);
        this.groupId = groupId;
        this.participants = participants;
    }

    public final boolean run() {
        String groupPath = FileCache.group2Path(groupId);
        FileConnection fc = null;
        OutputStream os = null;
        DataOutputStream dos = null;
        try {
            fc = AppUtils.openFileConnection(groupPath, 3);
            // A missing file with no chat store entry for the group writes nothing and still
            // returns true.
            if (!fc.exists()) {
                ChatUser chatData = MainController.getInstance().chatStore.getData(groupId, false);
                if (chatData != null) {
                    fc.create();
                    dos = fc.openDataOutputStream();
                    if (PutGroupInfoV2.writeGroupRecord(dos, groupId, chatData)) {
                        // Once the full record is written, the file at groupPath, a different path
                        // from group2Path, is deleted.
                        String groupFile = FileCache.groupPath(groupId);
                        AppUtils.deleteFile(groupFile);
                    }
                }
            } else {
                // Opening the stream at the current file size appends after the existing records
                // instead of overwriting them.
                os = fc.openOutputStream(fc.fileSize());
                dos = new DataOutputStream(os);
                // Hashtable keys come back in no fixed order, so member records may be appended in
                // any order; each key picks one of two PutGroupInfoV2 writers by
                // ChatUser.isAdminEntry.
                Enumeration keys = participants.keys();
                while (keys.hasMoreElements()) {
                    String jid = (String)keys.nextElement();
                    boolean isAdmin = ChatUser.isAdminEntry(participants, jid);
                    if (isAdmin) {
                        PutGroupInfoV2.writeMemberRemove(jid, dos);
                    } else {
                        PutGroupInfoV2.writeMemberAdd(jid, dos);
                    }
                }
                dos.flush();
                os.flush();
            }
        } catch (IOException e) {
            AppUtils.logEntry(-9078398339354642519L, new Object[]{new StringBuffer().append("").append(e).toString()});
            return false;
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(fc);
        }
        return true;
    }
}
