package unnamed;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

public final class FileConnectionImpl implements FileConnection {

    private FileConnection delegate = null;
    private File file;
    private String name;
    private String parentPath;
    private String fullPath;
    /**
     * Access mode with the flag bits masked off: 1 is read, 2 is write, 3 is read/write, as in
     * Connector.READ, WRITE and READ_WRITE.
     */
    private final int mode;
    /**
     * Set from the same mode bit (4) as secureFlag. openOutputStream consults this copy, while
     * openInputStream consults secureFlag.
     */
    private final boolean secureWrite;
    private final boolean secureFlag;
    /**
     * Bit 8 of the mode. When set, every logEntry call is skipped and wrapInput and wrapOutput
     * return streams unwrapped.
     */
    private final boolean quiet;

    public static int fallbackCount = 0;
    public static int ioErrorCount = 0;
    public static int openCount = 0;
    public static int deleteCount = 0;

    public FileConnectionImpl(String url, int mode) {
        this.file = File.getFile(normalizePath(url));
        this.secureFlag = (mode & 4) != 0;
        this.secureWrite = this.secureFlag;
        this.quiet = (mode & 8) != 0;
        this.mode = mode & 3;
    }

    private static String normalizePath(String url) {
        if (url.length() <= 8) return url;
        String path = url.substring(8).replace('/', '\\');
        if (path.substring(1).startsWith(":\\")) {
            path = path.substring(0, 1).toUpperCase() + path.substring(1);
        }
        return path;
    }

    private static String toUrl(String path) {
        return "file:///" + path.replace('\\', '/');
    }

    /**
     * Opens the fallback connection at most once per cached value and reuses it afterwards. After
     * close() the file is null, so this throws ConnectionClosedException instead of reopening.
     */
    private FileConnection getDelegate() throws IOException {
        FileConnection d = delegate;
        if (d != null) return d;
        if (file == null) throw new ConnectionClosedException("file closed");
        synchronized (this) {
            // The connection is opened with the current URL prefixed by "fc" and with the masked
            // access mode.
            d = AppUtils.openFileConnection("fc" + getURL(), mode);
            delegate = d;
        }
        return d;
    }

    /**
     * Every native path goes through here, so any native call after close() fails with
     * ConnectionClosedException.
     */
    private File requireFile() {
        File f = file;
        if (f == null) throw new ConnectionClosedException("file closed");
        return f;
    }

    public long availableSize() {
        try {
            return getDelegate().availableSize();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(4239017126143876317L, new Object[] { getURL() + "", e });
            }
            // Falls back to the free space of the whole file system when the delegate cannot
            // answer.
            return FileSystem.getFileSystem().getFreeSpaceAvailable();
        }
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public void create() throws IOException {
        FileConnection d = delegate;
        if (getURL().indexOf("//", 7) != -1) {
            d = getDelegate();
        }
        if (d != null) {
            d.create();
            return;
        }
        FileOutputStream fos = null;
        try {
            // Creates the file by opening and closing a native output stream. On success the
            // method returns here; the finally block still hands fos to closeOutput.
            fos = new FileOutputStream(requireFile(), true, false);
            fos.close();
            return;
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-8565642110787488184L, new Object[] { getURL() + "", e });
            }
        } finally {
            AppUtils.closeOutput(fos);
        }
        // Native creation failed, so the delegate is asked, and it creates the file only if the
        // file does not already exist.
        FileConnection fc = getDelegate();
        if (!fc.exists()) {
            fc.create();
        }
    }

    /**
     * Uses an already open delegate if there is one, then the native file, then a newly opened
     * delegate.
     */
    public void delete() throws IOException {
        FileConnection d = delegate;
        if (d != null) {
            d.delete();
            return;
        }
        try {
            requireFile().delete();
            return;
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-840470554013838615L, new Object[] { getURL() + "", e });
            }
        }
        getDelegate().delete();
    }

    public long directorySize(boolean deep) {
        try {
            FileConnection d = getDelegate();
            if (d != null) return d.directorySize(deep);
            File f = requireFile();
            if (f.isDirectory()) {
                throw new IOException("directorySize on a file: " + f.getPath());
            }
            return f.getSize(true);
        } catch (Throwable t) {
            // rethrow lets a checked exception such as IOException leave this method even though
            // the method declares no throws clause.
            throw rethrow(t);
        }
    }

    /**
     * Tries the delegate, then the native file, then a newly opened delegate. It answers false
     * when opening the delegate fails with an IOException.
     */
    public boolean exists() {
        FileConnection d = delegate;
        if (d != null) return d.exists();
        try {
            return requireFile().exists();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-6754898209472258456L, new Object[] { getURL() + "", e });
            }
        }
        try {
            return getDelegate().exists();
        } catch (IOException e2) {
            if (!quiet) {
                AppUtils.logEntry(-7146219474277320995L, new Object[] { getURL() + "", e2 });
            }
            return false;
        }
    }

    public long fileSize() throws IOException {
        FileConnection d = delegate;
        if (d != null) return d.fileSize();
        // A missing file reports size -1 before any native size call is made.
        if (!exists()) return -1;
        try {
            return requireFile().getSize();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(6425657308353773251L, new Object[] { getURL() + "", e });
            }
        }
        return getDelegate().fileSize();
    }

    /**
     * After close() the file is null, so the name cached by close() is returned.
     */
    public String getName() {
        File f = file;
        return f != null ? f.getName() : name;
    }

    public String getPath() {
        String p = file != null ? file.getParent() : parentPath;
        return toUrl(p);
    }

    public String getURL() {
        String p = file != null ? file.getPath() : fullPath;
        return toUrl(p);
    }

    public boolean isDirectory() {
        try {
            return requireFile().isDirectory();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-4285307563089308056L, new Object[] { getURL() + "", e });
            }
        }
        try {
            return getDelegate().isDirectory();
        } catch (Throwable e2) {
            if (!quiet) {
                AppUtils.logEntry(-7146219474277320995L, new Object[] { getURL() + "", e2 });
            }
            return false;
        }
    }

    public boolean isHidden() {
        try {
            // Reads bit 0x2 of the native attribute word as the hidden flag.
            return (requireFile().getAttributes() & 0x2) != 0;
        } catch (IOException e) {
            if (!quiet) {
                AppUtils.logEntry(6210521485911192434L, new Object[] { getURL() + "", e });
            }
        }
        try {
            return getDelegate().isHidden();
        } catch (Throwable e2) {
            if (!quiet) {
                AppUtils.logEntry(-7020748321196668353L, new Object[] { getURL() + "", e2 });
            }
            return false;
        }
    }

    public boolean isOpen() {
        return file != null;
    }

    public long lastModified() {
        try {
            return getDelegate().lastModified();
        } catch (IOException e) {
            if (!quiet) {
                AppUtils.logEntry(1563867470788522722L, new Object[] { getURL() + "", e });
            }
            // Returns 0 when the delegate cannot be opened or cannot answer.
            return 0;
        }
    }

    public Enumeration list() throws IOException {
        return list("*", true);
    }

    public Enumeration list(String filter, boolean recursive) throws IOException {
        try {
            // The native listing uses only the filter; the recursive argument reaches the delegate
            // only on the fallback path.
            File[] contents = requireFile().listContents(false, filter);
            return new FileNameEnumeration(this, contents);
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-338493469402193988L, new Object[] { getURL() + "", e });
            }
            return getDelegate().list(filter, recursive);
        }
    }

    public void mkdir() throws IOException {
        FileConnection d = delegate;
        if (d != null) {
            d.mkdir();
            return;
        }
        try {
            FileSystem.getFileSystem().mkdir(requireFile().getPath());
            return;
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(7274221038562457317L, new Object[] { getURL() + "", e });
            }
        }
        getDelegate().mkdir();
    }

    public DataInputStream openDataInputStream() throws IOException {
        InputStream is = null;
        // The ok flag closes the raw stream only if wrapping it fails; on success the caller owns
        // the returned stream.
        boolean ok = false;
        try {
            is = openInputStream();
            DataInputStream dis = new DataInputStream(is);
            ok = true;
            return dis;
        } finally {
            if (!ok) AppUtils.closeInput(is);
        }
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        OutputStream os = null;
        boolean ok = false;
        try {
            os = openOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            ok = true;
            return dos;
        } finally {
            if (!ok) AppUtils.closeOutput(os);
        }
    }

    public InputStream openInputStream() throws IOException {
        // The native stream is used unless the mode is read/write without the secure flag. For
        // example, mode 1 goes native, while mode 3 without bit 4 goes straight to the delegate.
        if (mode != 3 || secureFlag) {
            if (mode == 2) {
                throw new IllegalModeException("write-only conn opening for read: " + requireFile().getPath());
            }
            try {
                return wrapInput(new FileInputStream(requireFile()));
            } catch (Throwable e) {
                if (!quiet) {
                    AppUtils.logEntry(1246026224153947617L, new Object[] { getURL() + "", e });
                }
                return wrapInput(getDelegate().openInputStream());
            }
        }
        return wrapInput(getDelegate().openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        // Native output is used only when the secure bit is set. Otherwise both branches go to the
        // delegate, and the mode check below is never reached.
        if (mode == 3 && !secureFlag) {
            return wrapOutput(getDelegate().openOutputStream());
        }
        if (!secureWrite) {
            return wrapOutput(getDelegate().openOutputStream());
        }
        if (mode == 1) {
            throw new IllegalModeException("read-only conn opening for write: " + requireFile().getPath());
        }
        // Writing from the start of the file is the offset-0 case of the overload below.
        return openOutputStream(0L);
    }

    public OutputStream openOutputStream(long offset) throws IOException {
        if (mode == 3 && !secureFlag) {
            return wrapOutput(getDelegate().openOutputStream(offset));
        }
        if (!secureWrite) {
            return wrapOutput(getDelegate().openOutputStream(offset));
        }
        if (mode == 1) {
            throw new IllegalModeException("read-only conn opening for write: " + requireFile().getPath());
        }
        boolean ok = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(requireFile(), false, false);
            // FileOutputStream.seek takes an int, so the long offset is narrowed before seeking.
            fos.seek((int) offset);
            ok = true;
            return wrapOutput(fos);
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(8286050838475120722L, new Object[] { getURL() + "", e });
            }
        } finally {
            // Closes the native stream only when opening or seeking failed; the method then falls
            // through to the delegate below.
            if (!ok) AppUtils.closeOutput(fos);
        }
        return wrapOutput(getDelegate().openOutputStream(offset));
    }

    private OutputStream wrapOutput(OutputStream os) {
        if (!quiet) {
            try {
                // The tracking wrapper is tied to the current URL. If building it throws, the raw
                // stream is returned.
                return new TrackedOutputStream(os, getURL());
            } catch (Throwable t) {
                return os;
            }
        }
        return os;
    }

    private InputStream wrapInput(InputStream is) {
        if (!quiet) {
            try {
                return new TrackedInputStream(is, getURL());
            } catch (Throwable t) {
                return is;
            }
        }
        return is;
    }

    public void rename(String newName) throws IOException {
        getDelegate().rename(newName);
    }

    /**
     * Moves the open delegate first, then re-points the native file: ".." goes to the parent, and
     * any other name goes to a child of the current file.
     */
    public void setFileConnection(String name) throws IOException {
        FileConnection d = delegate;
        if (d != null) d.setFileConnection(name);
        if ("..".equals(name)) {
            file = File.getFile(requireFile().getParent());
        } else {
            file = File.getFile(requireFile(), name);
        }
    }

    public void setHidden(boolean hidden) throws IOException {
        getDelegate().setHidden(hidden);
    }

    /**
     * Only logs the requested value and URL; no attribute is changed.
     */
    public void setReadable(boolean readable) {
        if (!quiet) {
            AppUtils.logEntry(5939065287472727828L, new Object[] { readable + "", getURL() + "" });
        }
    }

    public void setWritable(boolean writable) {
        if (!quiet) {
            AppUtils.logEntry(6481351636813244200L, new Object[] { writable + "", getURL() + "" });
        }
    }

    public long totalSize() {
        try {
            return getDelegate().totalSize();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(8462153045157280163L, new Object[] { getURL() + "", e });
            }
            return FileSystem.getFileSystem().getTotalSpace();
        }
    }

    public void truncate(long size) throws IOException {
        getDelegate().truncate(size);
    }

    public long usedSize() {
        try {
            return getDelegate().usedSize();
        } catch (Throwable e) {
            if (!quiet) {
                AppUtils.logEntry(-5621651480953750107L, new Object[] { getURL() + "", e });
            }
        }
        // Used space is total minus free. For example, a total of 1000 with 300 free gives 700.
        return FileSystem.getFileSystem().getTotalSpace() - FileSystem.getFileSystem().getFreeSpaceAvailable();
    }

    /**
     * The file is cleared before the delegate is closed, so from this point getDelegate and
     * requireFile refuse further work.
     */
    public void close() {
        File f = file;
        file = null;
        AppUtils.closeConnection(delegate);
        delegate = null;
        // The snapshot is taken only when a file was present, so a second close() keeps the values
        // saved by the first.
        if (f != null) {
            name = f.getName();
            parentPath = f.getParent();
            fullPath = f.getPath();
        }
    }

    /**
     * Returns a RuntimeException type so that callers can write "throw rethrow(t)" and the
     * compiler sees the path end. In fact the call itself throws t.
     */
    private static RuntimeException rethrow(Throwable t) {
        return FileConnectionImpl.<RuntimeException>rethrowUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
