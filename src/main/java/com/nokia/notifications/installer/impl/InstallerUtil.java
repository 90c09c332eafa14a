/*
 * Static helpers for the installer. checkVersion compares a dotted version against the required
 * verMajor, verMinor and verBuild of NotificationsEnablerInstallerImpl. Two readers find a JAD and
 * return the first MIDlet-Version value in it. The remaining helpers build, delete and open
 * temporary files and JMS file streams.
 */
package com.nokia.notifications.installer.impl;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.Equality;
import unnamed.FileUtil;
import unnamed.LineReader;
import unnamed.ListNode;

final public class InstallerUtil {
    /**
     * Returns true when the version is at least the required one. For example, "2.1.0" against a
     * required 2.0.5 has equal majors and minor 1 > 0, so the result is true. Anything other than
     * three parts throws IllegalArgumentException, and a non-numeric part throws
     * NumberFormatException.
     */
    public static boolean checkVersion(String version) {
        String[] verStrs;

        if ((verStrs = ListNode.split(version, '.')).length != 3) {
            throw new IllegalArgumentException("Bad format for version string: " + version);
        }

        int major = Integer.parseInt(verStrs[0]);
        int minor = Integer.parseInt(verStrs[1]);
        int build = Integer.parseInt(verStrs[2]);

        boolean ret = false;
        if (major > NotificationsEnablerInstallerImpl.verMajor)
            ret = true;
        else if (major == NotificationsEnablerInstallerImpl.verMajor && minor > NotificationsEnablerInstallerImpl.verMinor)
            ret = true;
        else if (major == NotificationsEnablerInstallerImpl.verMajor && minor == NotificationsEnablerInstallerImpl.verMinor && build >= NotificationsEnablerInstallerImpl.verBuild)
            ret = true;

        return ret;
    }

    public static boolean isAutoStartMidlet(MIDlet midlet) {
        boolean ret = false;
        String appProp = midlet.getAppProperty("Nokia-MIDlet-auto-start");

        // Only the exact values "yes" and "once" count; an absent property gives false.
        if (Equality.equal(appProp, "yes") || Equality.equal(appProp, "once"))
            ret = true;

        return ret;
    }

    public static String getJadVersion(int suiteId, String jarFilename) throws IOException {
        MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
        String location;

        if ((location = registry.getMIDletLocation(suiteId)) == null)
            return null;

        // Replaces the last four characters of the suite location with ".jad". For example,
        // "b.jar" becomes "b.jad". A location shorter than four characters makes substring throw.
        int dotPos = location.length() - 4;
        File tmpFile = File.getFile(location.substring(0, dotPos) + ".jad");

        if (!tmpFile.exists()) {
            // When no JAD sits beside the suite, the given file is read instead, or null is
            // returned if none was given.
            if (jarFilename == null)
                return null;
            else
                tmpFile = File.getFile(jarFilename);
        }

        return doReadJadVersion(tmpFile);
    }

    public static String readJadVersion(String jadUrl) {
        File tmpFile = File.getFile(jadUrl);

        if (tmpFile.exists() == false)
            return null;

        return doReadJadVersion(tmpFile);
    }

    private static String doReadJadVersion(File tmpFile) {
        InputStream stream = null;

        try {
            stream = openJmsInputStream(tmpFile);
            LineReader reader = new LineReader(stream, "UTF-8");
            String version = null;

            String line = reader.readLine();
            while (line != null) {
                // Only the first MIDlet-Version line is used. The text after the colon, including
                // its leading space, must be at least four characters long. For example, ": 1.0.0"
                // yields " 1.0.0" (six characters), which trims to "1.0.0". A shorter value gives
                // null.
                if (line.startsWith("MIDlet-Version")) {
                    int index = line.indexOf(':');
                    if (index != -1) {
                        String ver = line.substring(index + 1, line.length());
                        if (ver.length() >= 4)
                            version = ver.trim();
                    }
                    break;
                }
                line = reader.readLine();
            }
            reader.close();

            return version;
        } catch (Throwable e) {
            // Any failure, including an IOException, propagates unchanged without being declared.
            throw sneakyThrow(e);
        } finally {
            FileUtil.closeQuietly(stream);
        }
    }

    public static File getTempFile(String tmpFileName) {
        File file;
        String fileName;

        try {
            // Any failure is wrapped in an IOException and thrown undeclared. Deleting an existing
            // file hands callers an empty path to write to.
            fileName = FileSystem.getFileSystem().getSystemFilePath(7) + "\\" + tmpFileName;
            file = File.getFile(fileName);

            if (file.exists())
                file.delete();
        } catch (Exception e) {
            throw sneakyThrow(new IOException("openFile failed: " + e));
        }

        return file;
    }

    public static void cleanTempFile(String tmpFileName) {
        // getSystemFilePath is called outside the try, so its failures propagate, while lookup and
        // delete errors are ignored.
        String fileName = FileSystem.getFileSystem().getSystemFilePath(7) + "\\" + tmpFileName;
        File file = null;

        try {
            file = File.getFile(fileName);

            if (file.exists())
                file.delete();
        } catch (Exception e) {
        }
    }

    public static InputStream openJmsInputStream(File file) {
        return new FileInputStream(file);
    }

    public static OutputStream openJmsOutputStream(File file, boolean create, boolean truncate) {
        return new FileOutputStream(file, create, truncate);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
