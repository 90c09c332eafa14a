/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.MIDletSuite, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;

/** An installed MIDlet suite; as a File it is the suite's JAR. */
public class MIDletSuite extends File {

    final int id;
    final String vendor;
    final String name;
    private int status;

    /** jarPath: phone path of the JAR; status 3 is installed. */
    MIDletSuite(int id, String vendor, String name, String jarPath, int status) {
        super(jarPath);
        this.id = id;
        this.vendor = vendor;
        this.name = name;
        this.status = status;
    }

    public int getMIDletId() {
        return id;
    }

    /** 3 when the suite is installed. */
    public synchronized int getMIDletStatus() {
        return status;
    }

    /** The JAD's phone path: the JAR's, ending in ".jad". */
    public String getJADFilePath() {
        String jar = getPath();
        return jar.substring(0, jar.length() - 4) + ".jad";
    }

    /** Sets the suite's installation status (3: installed). */
    public synchronized void install(int status) {
        this.status = status;
    }
}
