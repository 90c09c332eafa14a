/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.file.FileInputStream, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.InputStream;

/** Reads a phone file (see FileSystem). The constructor fails with an unchecked exception if it cannot open the file. */
public class FileInputStream extends InputStream {

    private final java.io.FileInputStream in;

    public FileInputStream(File file) {
        try {
            in = new java.io.FileInputStream(file.toLocal());
        } catch (IOException e) {
            throw new RuntimeException("cannot open " + file.getPath() + ": " + e.getMessage());
        }
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
