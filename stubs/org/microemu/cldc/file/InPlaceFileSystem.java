/* Stand-in for MicroEmulator's JSR-75 file system (org.microemu.cldc.file.FileSystem, named with --impl): the same,
 * but its "file://" connections are InPlaceFileConnection, whose output streams overwrite in place as JSR-75 says
 * instead of cutting the file off where they start writing. */
package org.microemu.cldc.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;

public class InPlaceFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        String fsRoot = parameters == null ? null : (String) parameters.get(fsRootConfigProperty);
        ImplFactory.registerGCF("file", new Connector(fsRoot));
    }

    /** MicroEmulator's connector, opening InPlaceFileConnection instead of its own connection. */
    static class Connector extends FileSystemConnectorImpl {
        private final String fsRoot;

        Connector(String fsRoot) {
            super(fsRoot);
            this.fsRoot = fsRoot;
        }

        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            if (name.startsWith(PROTOCOL)) {
                name = name.substring(PROTOCOL.length());
            }
            return new InPlaceFileConnection(fsRoot, name, this);
        }
    }
}
