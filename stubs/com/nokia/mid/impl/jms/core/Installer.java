/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.Installer, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

/** The phone's MIDlet installer. This machine cannot install or uninstall MIDlets: both throw InstallerException. */
public class Installer {

    /** Error code: this machine cannot do it. */
    static final int ERROR_NOT_SUPPORTED = 1;

    /** Error code: no such suite. */
    static final int ERROR_NO_SUITE = 2;

    private static Installer instance;

    private Installer() {
    }

    public static synchronized Installer getInstaller() {
        if (instance == null) {
            instance = new Installer();
        }
        return instance;
    }

    public MIDletSuite install(String folder, JADFile jad, JARFile jar, boolean flag) throws InstallerException {
        throw new InstallerException(ERROR_NOT_SUPPORTED, "this machine cannot install MIDlets");
    }

    public boolean uninstall(int id) throws InstallerException {
        if (MIDletRegistry.getMIDletRegistry().getMIDletLocation(id) == null) {
            throw new InstallerException(ERROR_NO_SUITE, "no MIDlet suite " + id);
        }
        throw new InstallerException(ERROR_NOT_SUPPORTED, "this machine cannot uninstall MIDlets");
    }
}
