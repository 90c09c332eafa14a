/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.file.FileOutputStream, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a phone file (see FileSystem) from its start, or from where seek puts it,
 * over what is there. The constructor fails with an unchecked exception if it
 * cannot open the file.
 */
public class FileOutputStream extends OutputStream {

    private final RandomAccessFile out;

    /** create: make the file (and its folders) if missing; truncate: empty it first. */
    public FileOutputStream(File file, boolean create, boolean truncate) {
        java.io.File f = file.toLocal();
        try {
            if (!f.exists()) {
                if (!create) {
                    throw new IOException("no file");
                }
                java.io.File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
            }
            out = new RandomAccessFile(f, "rw");
            if (truncate) {
                out.setLength(0);
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot open " + file.getPath() + ": " + e.getMessage());
        }
    }

    public void seek(int position) throws IOException {
        out.seek(position);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        out.close();
    }
}
