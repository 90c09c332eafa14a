/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.MIDletRegistry, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

/**
 * The phone's list of installed MIDlet suites. This machine installs none: it
 * knows the running one (id 1), named by the MIDlet-Vendor and MIDlet-Name that
 * MicroEmulator has from the JAD, with its JAR in the applications folder
 * (FileSystem path 12), and the phone's preinstalled Nokia Notifications enabler
 * (id 2, the one com.nokia.mid.s40.io answers for), in the collections folder
 * (path 13) as napi_ALL.jad/.jar; its JAD is written there when missing.
 */
public class MIDletRegistry {

    private static MIDletRegistry instance;

    private final MIDletSuite running;

    private final MIDletSuite enabler;

    private MIDletRegistry() {
        String vendor = appProperty("MIDlet-Vendor");
        String name = appProperty("MIDlet-Name");
        String jar = FileSystem.getFileSystem().getSystemFilePath(12) + "\\"
                + (name == null ? "MIDlet" : name) + ".jar";
        running = new MIDletSuite(1, vendor, name, jar, 3);
        enabler = new MIDletSuite(2, "Nokia", "Notifications",
                FileSystem.getFileSystem().getSystemFilePath(13) + "\\napi_ALL.jar", 3);
        File jad = File.getFile(enabler.getJADFilePath());
        if (!jad.exists()) {
            FileOutputStream out = new FileOutputStream(jad, true, true);
            try {
                out.write("MIDlet-Name: Notifications\nMIDlet-Vendor: Nokia\nMIDlet-Version: 2.3.12\n".getBytes("UTF-8"));
                out.close();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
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
        if ("Nokia".equals(vendor) && "Notifications".equals(name)) {
            return enabler;
        }
        return null;
    }

    /** Phone path of the suite's JAR, or null if there is no such suite. */
    public String getMIDletLocation(int id) {
        return id == running.id ? running.getPath() : id == enabler.id ? enabler.getPath() : null;
    }

    private static String appProperty(String key) {
        try {
            return org.microemu.MIDletBridge.getAppProperty(key);
        } catch (Throwable t) {
            return null; // not running in MicroEmulator
        }
    }
}
