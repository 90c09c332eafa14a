/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.JARFile, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A downloaded application JAR, read whole from a stream, for Installer.install. */
public class JARFile {

    private final byte[] data;

    /** name: the JAR's name, may be null. */
    public JARFile(InputStream in, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        data = out.toByteArray();
    }
}
