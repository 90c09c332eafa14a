/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.file.FileSystem, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;

/**
 * The phone's file system, kept in real files on this machine: a phone path such as
 * "C:\predefjava\x.jad" is the file C:/predefjava/x.jad under the root folder given
 * by the system property jms.root (default: ~/.microemulator/filesystem, the folder
 * MicroEmulator's JSR-75 FileConnection uses, so both see the same files).
 */
public class FileSystem {

    private static FileSystem instance;

    private final java.io.File root;

    private FileSystem() {
        String r = System.getProperty("jms.root");
        if (r == null || r.length() == 0) {
            r = System.getProperty("user.home") + "/.microemulator/filesystem";
        }
        root = new java.io.File(r);
    }

    public static synchronized FileSystem getFileSystem() {
        if (instance == null) {
            instance = new FileSystem();
        }
        return instance;
    }

    /** Phone folders: 7 temporary files, 12 installed applications, 13 installed collections. */
    public String getSystemFilePath(int which) {
        switch (which) {
            case 7:
                return "C:\\predeftemp";
            case 12:
                return "C:\\predefjava\\predefappsgames";
            case 13:
                return "C:\\predefjava\\predefcollections";
            default:
                throw new IllegalArgumentException("no system folder " + which);
        }
    }

    public long getFreeSpaceAvailable() {
        return existingRoot().getUsableSpace();
    }

    public long getTotalSpace() {
        return existingRoot().getTotalSpace();
    }

    /** Makes the folder and any missing parents. */
    public void mkdir(String path) throws IOException {
        java.io.File f = toLocal(path);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("cannot make folder " + path);
        }
    }

    /** The file on this machine for a phone path. */
    java.io.File toLocal(String path) {
        return new java.io.File(root, File.normalize(path).replace('\\', '/'));
    }

    private java.io.File existingRoot() {
        root.mkdirs();
        return root;
    }
}
