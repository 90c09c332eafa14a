/*
 * Builds ChatEntry objects from file names in the private directory. Each .data file becomes an
 * entry, flagged true when a .grp2 or .grp file shares its base name. Group names left without a
 * data file are still added as flagged entries. run stores the list in the public groups field.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class LoadGroupsTask extends NetTask {

    /** Scanned group summaries returned to the caller. */
    public Vector groups;

    /** Create a group-scanning task for chat files. */
    public LoadGroupsTask() {

    }

    /** Scan the private directory for group chat files and synthesize ChatEntry instances for each. */
    public boolean run() {
        groups = loadGroups();
        if (groups != null) {
            // loadGroups returns a list even after an error, so this branch is the one taken.
            return true;
        }

        return false;
    }

    /** Scan the private directory for persisted group chat descriptors. */
    private static Vector loadGroups() {
        Vector result = new Vector();
        FileConnection fc = null;
        try {
            fc = AppUtils.openFileConnection(AppConstants.privateDirectory, Connector.READ);

            // anomalies serves as a set of group base names, each stored as both key and value.
            Hashtable anomalies = new Hashtable();

            Enumeration le = fc.list("*.grp2", true);
            while (le.hasMoreElements()) {

                String next;
                String g = (next = (String)le.nextElement()).substring(0, next.length()-5);

                AppUtils.logEntry(6081969117508301988L, new Object[] {
                                      "" + AppUtils.maskJid(g)
                                  });
                anomalies.put(g, g);
            }

            le = fc.list("*.grp", true);
            while (le.hasMoreElements()) {

                String next;
                String g = (next = (String)le.nextElement()).substring(0, next.length()-4);
                // A name already recorded from a .grp2 file is skipped, so each group appears once
                // in the set.
                if (anomalies.containsKey(g)) {
                    continue;
                }

                AppUtils.logEntry(1164250658150627165L, new Object[] {
                                      "" + AppUtils.maskJid(g)
                                  });
                anomalies.put(g, g);
            }

            le = fc.list("*.data", true);
            while (le.hasMoreElements()) {
                String next;
                String g = AppUtils.internString((next = (String)le.nextElement()).substring(0, next.length()-7));
                ChatEntry ce;
                // A matching data file yields a flagged entry and removes its name from the set,
                // so only groups without a data file remain afterwards.
                if (anomalies.get(g) != null) {
                    ce = new ChatEntry(g, true);
                    anomalies.remove(g);
                } else {
                    ce = new ChatEntry(g, false);
                }
                result.addElement(ce);
            }

            // group files without a data file
            le = anomalies.elements();
            // The remaining group names are appended after all data-file entries, each as a
            // flagged ChatEntry.
            while (le.hasMoreElements()) {
                String g = (String)le.nextElement();
                result.addElement(new ChatEntry(g, true));
            }

        } catch (Exception e) {} finally {
            // Any exception ends the scan quietly, and whatever entries were collected so far are
            // still returned.
            AppUtils.closeConnection(fc);
        }

        return result;
    }
}
