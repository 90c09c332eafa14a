/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.file.File, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A file or folder of the phone, by its phone path ("C:\folder\name"), kept as a
 * real file under FileSystem's root. Attributes: bit 1 read-only, bit 2 hidden, other
 * bits as the caller uses them. Those set with setAttributes are remembered while the
 * program runs (bit 1 also sets the real file's write permission); a file never set
 * has bit 1 if it cannot be written and bit 2 if its name starts with '.'.
 */
public class File {

    private static final Hashtable attributes = new Hashtable();

    private final String path;

    protected File(String path) {
        this.path = normalize(path);
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static File getFile(File folder, String name) {
        return new File(folder.path.endsWith("\\") ? folder.path + name : folder.path + "\\" + name);
    }

    /** "C:\a\b" for "C:\a\b\", "C:/a/b" or "file:///C:/a/b"; "C:\" for the root of drive C. */
    static String normalize(String p) {
        if (p.startsWith("file:///")) {
            p = p.substring(8);
        }
        p = p.replace('/', '\\');
        while (p.length() > 1 && p.endsWith("\\") && !p.endsWith(":\\")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.length() == 2 && p.charAt(1) == ':') {
            p = p + "\\";
        }
        return p;
    }

    private java.io.File local() {
        return FileSystem.getFileSystem().toLocal(path);
    }

    public String getPath() {
        return path;
    }

    /** The folder holding this one, ending in '\', or null for a drive's root. */
    public String getParent() {
        if (path.endsWith("\\")) {
            return null;
        }
        int i = path.lastIndexOf('\\');
        return i == -1 ? null : path.substring(0, i + 1);
    }

    /** The last part of the path; a folder's ends in '/', as in JSR-75 file lists. */
    public String getName() {
        String name = path.substring(path.lastIndexOf('\\') + 1);
        return isDirectory() ? name + "/" : name;
    }

    public boolean exists() {
        return local().exists();
    }

    public boolean isDirectory() {
        return local().isDirectory();
    }

    public void delete() throws IOException {
        java.io.File f = local();
        if (!f.exists()) {
            throw new IOException("no file " + path);
        }
        if (!f.delete()) {
            throw new IOException("cannot delete " + path);
        }
        attributes.remove(path);
    }

    /** A file's size, or the size of the files in a folder. */
    public long getSize() throws IOException {
        return getSize(false);
    }

    /** As getSize(), counting the files in sub-folders too when recursive. */
    public long getSize(boolean recursive) throws IOException {
        java.io.File f = local();
        if (!f.exists()) {
            throw new IOException("no file " + path);
        }
        return size(f, recursive);
    }

    private static long size(java.io.File f, boolean recursive) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long total = 0;
        java.io.File[] all = f.listFiles();
        for (int i = 0; all != null && i < all.length; i++) {
            if (!all[i].isDirectory()) {
                total += all[i].length();
            } else if (recursive) {
                total += size(all[i], true);
            }
        }
        return total;
    }

    public int getAttributes() throws IOException {
        java.io.File f = local();
        if (!f.exists()) {
            throw new IOException("no file " + path);
        }
        Integer set = (Integer) attributes.get(path);
        if (set != null) {
            return set.intValue();
        }
        return (f.canWrite() ? 0 : 1) | (f.getName().startsWith(".") ? 2 : 0);
    }

    public void setAttributes(int value) {
        local().setWritable((value & 1) == 0);
        attributes.put(path, new Integer(value));
    }

    /**
     * The files and folders in this folder whose names match pattern ('*' any
     * characters, '?' one, case ignored; null for all), and with recursive those
     * in its sub-folders too.
     */
    public File[] listContents(boolean recursive, String pattern) throws IOException {
        if (!isDirectory()) {
            throw new IOException("not a folder: " + path);
        }
        Vector found = new Vector();
        list(this, recursive, pattern, found);
        File[] result = new File[found.size()];
        found.copyInto(result);
        return result;
    }

    private static void list(File folder, boolean recursive, String pattern, Vector found) {
        String[] names = folder.local().list();
        for (int i = 0; names != null && i < names.length; i++) {
            File f = getFile(folder, names[i]);
            if (pattern == null || matches(pattern.toLowerCase(), 0, names[i].toLowerCase(), 0)) {
                found.addElement(f);
            }
            if (recursive && f.isDirectory()) {
                list(f, true, pattern, found);
            }
        }
    }

    private static boolean matches(String p, int pi, String s, int si) {
        if (pi == p.length()) {
            return si == s.length();
        }
        char c = p.charAt(pi);
        if (c == '*') {
            for (int k = si; k <= s.length(); k++) {
                if (matches(p, pi + 1, s, k)) {
                    return true;
                }
            }
            return false;
        }
        if (si == s.length() || (c != '?' && c != s.charAt(si))) {
            return false;
        }
        return matches(p, pi + 1, s, si + 1);
    }

    /** The real file, for the streams of this package. */
    java.io.File toLocal() {
        return local();
    }
}
