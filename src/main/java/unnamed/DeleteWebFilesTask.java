package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DeleteWebFilesTask extends NetTask {

    /** Messaging service that owns this task. */
    private final MessagingService _s;

    /** Create a task that removes web cache files. */
    DeleteWebFilesTask(MessagingService s) {
        this._s = s;
    }

    /** Run the task. */
    public boolean run() {
        return deleteWebFiles();
    }

    /** Delete the web cache file belonging to every .web entry in the private directory. */
    private static boolean deleteWebFiles() {
        FileConnection fc = null;
        FileConnection attf = null;
        try {
            fc = AppUtils.openFileConnection(AppConstants.privateDirectory, Connector.READ);
            Enumeration e = fc.list("*.web", true);
            while (e.hasMoreElements()) {
                String next;
                // Strips the 4-character ".web" suffix; "abc.web" gives "abc", which names the
                // file to delete.
                String f = (next = (String)e.nextElement()).substring(0, next.length()-4);
                attf = (FileConnection)AppUtils.openConnection(FileCache.webFilePath(f));
                if (attf.exists()) {
                    attf.delete();
                }

                AppUtils.closeConnection(attf);
            }

            // Only an IOException yields false; other exceptions propagate to the caller.
            return true;
        } catch (IOException e) {
            AppUtils.logEntry(-2749469845507879527L, new Object[] {});

        } finally {
            AppUtils.closeConnection(fc);
            AppUtils.closeConnection(attf);
        }

        return false;
    }
}
