/*
 * Removes the pair of encrypted store files, data and index, from the private directory, for
 * either incoming or outgoing messages. Each file is deleted only if it exists, so repeated runs
 * still succeed; an IOException logs the direction flag and returns false.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class DeleteEncryptedTask extends NetTask {

    private boolean incoming;

    /**
     * Uses the no-argument NetTask constructor, so the task has no name and no callback.
     */
    public DeleteEncryptedTask(boolean incoming) {
        this.incoming = incoming;
    }

    public final boolean run() {
        return deleteFiles(incoming);
    }

    private static boolean deleteFiles(boolean incoming) {
        FileConnection fc = null;
        FileConnection fc2 = null;
        String dataFile = null;
        String ndxFile = null;
        if (incoming) {
            dataFile = new StringBuffer().append(AppConstants.privateDirectory).append("incoming_encrypted.data_axl").toString();
            ndxFile = new StringBuffer().append(AppConstants.privateDirectory).append("incoming_encrypted.ndx_axl").toString();
        } else {
            dataFile = new StringBuffer().append(AppConstants.privateDirectory).append("outgoing_encrypted.data_axl").toString();
            ndxFile = new StringBuffer().append(AppConstants.privateDirectory).append("outgoing_encrypted.ndx_axl").toString();
        }
        try {
            // The data file goes first; if opening or deleting it throws, the index file is left
            // untouched.
            fc = AppUtils.openFileConnection(dataFile, 3);
            if (fc.exists()) {
                fc.delete();
            }
            fc2 = AppUtils.openFileConnection(ndxFile, 3);
            if (fc2.exists()) {
                fc2.delete();
            }
        } catch (IOException e) {
            AppUtils.logEntry(-6764045639015174784L, new Object[]{new StringBuffer().append(incoming).toString()});
            return false;
        } finally {
            AppUtils.closeConnection(fc);
            AppUtils.closeConnection(fc2);
        }
        return true;
    }
}
