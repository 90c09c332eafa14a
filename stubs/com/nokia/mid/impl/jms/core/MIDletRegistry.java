/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.MIDletRegistry, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

/**
 * The phone's list of installed MIDlet suites. This machine installs none: the
 * only suite it knows is the running one (id 1), named by the MIDlet-Vendor and
 * MIDlet-Name that MicroEmulator has from the JAD, with its JAR in the
 * applications folder (FileSystem path 12).
 */
public class MIDletRegistry {

    private static MIDletRegistry instance;

    private final MIDletSuite running;

    private MIDletRegistry() {
        String vendor = appProperty("MIDlet-Vendor");
        String name = appProperty("MIDlet-Name");
        String jar = FileSystem.getFileSystem().getSystemFilePath(12) + "\\"
                + (name == null ? "MIDlet" : name) + ".jar";
        running = new MIDletSuite(1, vendor, name, jar, 3);
    }

    public static synchronized MIDletRegistry getMIDletRegistry() {
        if (instance == null) {
            instance = new MIDletRegistry();
        }
        return instance;
    }

    /** The suite of that vendor and name, or null. */
    public MIDletSuite findMIDletSuite(String vendor, String name) {
        if (vendor != null && vendor.equals(running.vendor) && name != null && name.equals(running.name)) {
            return running;
        }
        return null;
    }

    /** Phone path of the suite's JAR, or null if there is no such suite. */
    public String getMIDletLocation(int id) {
        return id == running.id ? running.getPath() : null;
    }

    private static String appProperty(String key) {
        try {
            return org.microemu.MIDletBridge.getAppProperty(key);
        } catch (Throwable t) {
            return null; // not running in MicroEmulator
        }
    }
}
