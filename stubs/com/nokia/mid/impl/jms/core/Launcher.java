/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.Launcher, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import java.util.Hashtable;

/** Starts MIDlet suites. The only suite this machine has is the running one, which needs no start. */
public class Launcher {

    private static Launcher instance;

    private Launcher() {
    }

    public static synchronized Launcher getLauncher() {
        if (instance == null) {
            instance = new Launcher();
        }
        return instance;
    }

    /** attributes: launch attributes for the MIDlet; midlet: its class, or null for the first. */
    public void launchMIDlet(int id, Hashtable attributes, String midlet) throws InstallerException {
        if (MIDletRegistry.getMIDletRegistry().getMIDletLocation(id) == null) {
            throw new InstallerException(Installer.ERROR_NO_SUITE, "no MIDlet suite " + id);
        }
        // the running suite is already running
    }
}
