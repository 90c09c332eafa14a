/*
 * Enumerates the names of a File array produced by FileConnectionImpl.list. The index starts at -1
 * and is pre-incremented, and a null array gives no elements.
 */
package unnamed;

import com.nokia.mid.impl.jms.file.File;

import java.util.Enumeration;

final class FileNameEnumeration implements Enumeration {

    private int index;
    private final File[] files;
    private final FileConnectionImpl owner;

    FileNameEnumeration(FileConnectionImpl impl, File[] files2) {
        this.owner = impl;
        this.files = files2;
        this.index = -1;
    }

    public final boolean hasMoreElements() {
        return files != null && index < files.length - 1;
    }

    public final Object nextElement() {
        return files[++index].getName();
    }
}
