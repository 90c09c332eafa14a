/* Stand-in for MicroEmulator's JSR-75 FileConnection (org.microemu.cldc.file.FileSystemFileConnection): the same,
 * but its output streams follow JSR-75: openOutputStream() writes from the start of the file and
 * openOutputStream(offset) from that offset, overwriting what is there and extending the file past its end, without
 * cutting off the rest (MicroEmulator's own cut the file at the write position); list(filter, hidden) keeps only the
 * names that match the filter, '*' standing for any run of characters, as JSR-75 says (MicroEmulator's gave all);
 * after rename(newName) the connection refers to the file by its new name, as JSR-75 says (MicroEmulator's kept its
 * old file, so a delete() that followed removed whatever file took the old name). */
package org.microemu.cldc.file;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.ConnectionClosedException;

public class InPlaceFileConnection extends FileSystemFileConnection {
    private final String fsRoot;

    InPlaceFileConnection(String fsRoot, String name, FileSystemConnectorImpl connector) throws IOException {
        super(fsRoot, name, connector);
        this.fsRoot = fsRoot;
    }

    /** -1 for a file that does not exist, as JSR-75 says (MicroEmulator's gave 0). */
    public long fileSize() throws IOException {
        return exists() ? super.fileSize() : -1L;
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0L);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream(0L));
    }

    public OutputStream openOutputStream(long byteOffset) throws IOException {
        if (byteOffset < 0L) {
            throw new IllegalArgumentException("offset " + byteOffset);
        }
        if (!isOpen()) {
            throw new ConnectionClosedException("Connection is closed");
        }
        if (isDirectory()) {
            throw new IOException("Unable to open stream on directory");
        }
        if (!exists()) {
            throw new IOException("File does not exist: " + getURL());
        }
        final RandomAccessFile file = new RandomAccessFile(new File(getRoot(fsRoot), getPath() + getName()), "rw");
        file.seek(byteOffset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                file.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
            }

            public void close() throws IOException {
                file.close();
            }
        };
    }

    public void rename(String newName) throws IOException {
        super.rename(newName);
        try {
            Field file = FileSystemFileConnection.class.getDeclaredField("file");
            file.setAccessible(true);
            file.set(this, new File(((File) file.get(this)).getParentFile(), newName));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e.toString());
        }
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        Enumeration all = super.list(filter, includeHidden);
        if (filter == null) {
            return all;
        }
        Vector kept = new Vector();
        while (all.hasMoreElements()) {
            String name = (String) all.nextElement();
            String plain = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            if (matches(filter, 0, plain, 0)) {
                kept.addElement(name);
            }
        }
        return kept.elements();
    }

    private static boolean matches(String filter, int f, String name, int n) {
        if (f == filter.length()) {
            return n == name.length();
        }
        if (filter.charAt(f) == '*') {
            for (int i = n; i <= name.length(); i++) {
                if (matches(filter, f + 1, name, i)) {
                    return true;
                }
            }
            return false;
        }
        return n < name.length() && filter.charAt(f) == name.charAt(n) && matches(filter, f + 1, name, n + 1);
    }
}
