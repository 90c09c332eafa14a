/*
 * Rewrites one group's stored record from the chat store's current data when the task runs. The
 * record goes to the file at FileCache.group2Path. When that file did not exist yet, a successful
 * write also deletes the file at FileCache.groupPath.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class GroupParticipantsWriter extends NetTask {

    public GroupParticipantsWriter(String jid, Vector players, DoneCallback doneCallback) {
        super("RemoveGroupParticipants", doneCallback);
        this.jid = jid;
        this.players = players;
    }

    private String jid;
    
    private Vector players;

    @Override
    public final boolean run() {
        String path = FileCache.group2Path(jid);
        FileConnection fc = null;
        OutputStream os = null;
        DataOutputStream dos = null;
        try {
            ChatUser cu = MainController.getInstance().chatStore.getData(jid, false);
            // With no chat data there is nothing to write, so true is returned and the task counts
            // as done rather than failed.
            if (cu == null) {
                AppUtils.logEntry(887893978729422925L, new Object[]{AppUtils.maskJid(jid)});
                return true;
            }
            fc = AppUtils.openFileConnection(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                // file not there? create a new one
                fc.create();
                dos = fc.openDataOutputStream();
                // The file at groupPath is deleted only after writeGroupRecord reports success, so
                // a failed write keeps that copy.
                if (PutGroupInfoV2.writeGroupRecord(dos, jid, cu)) {
                    // delete old storage
                    String oldPath = FileCache.groupPath(jid);
                    AppUtils.deleteFile(oldPath);
                }
                return true;
            } else {
                // clear the file then write into it
                fc.truncate(0);
                os = fc.openOutputStream(0);
                dos = new DataOutputStream(os);
                return PutGroupInfoV2.writeGroupRecord(dos, jid, cu);
            }

        } catch (IOException e) {
            AppUtils.logEntry(-6324403308787918555L, new Object[]{AppUtils.maskJid(jid), "" + e});
            return false;
        } finally {
            AppUtils.closeInput((InputStream) null);
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(fc);
        }
    }
}
