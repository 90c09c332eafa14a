/* Stand-in for MicroEmulator's file record store manager (the same name, ahead of MicroEmulator on the class path, so
 * that MicroEmulator makes this one): the suite's record stores are the same files (suite-NAME/STORE.rs under
 * MicroEmulator's folder), but shared by the suite's MIDlets in two processes (a phone's main and background MIDlet)
 * as one store: each operation holds a lock on the store's file, reads the file again and writes a change back before
 * the lock is let go. (MicroEmulator's read a store once at its opening and wrote it back whole, so each process lost
 * the other's changes and read the file while the other wrote it.) */
package org.microemu.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Config;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

public class FileRecordStoreManager implements RecordStoreManager {

    private MicroEmulator emulator;

    public void init(MicroEmulator emulator) {
        this.emulator = emulator;
    }

    public String getName() {
        return "File record store";
    }

    private File folder() {
        return new File(Config.getConfigPath(), "suite-" + emulator.getLauncher().getSuiteName());
    }

    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        File file = new File(folder(), name + ".rs");
        if (!createIfNecessary && !file.exists()) {
            throw new RecordStoreNotFoundException(name);
        }
        file.getParentFile().mkdirs();
        Shared store = new Shared(file, name);
        store.locked(s -> null);
        return store;
    }

    public String[] listRecordStores() {
        String[] files = folder().list((dir, n) -> n.endsWith(".rs"));
        if (files == null || files.length == 0) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].substring(0, files[i].length() - 3);
        }
        return files;
    }

    public void deleteRecordStore(String name) throws RecordStoreException {
        if (!new File(folder(), name + ".rs").delete()) {
            throw new RecordStoreNotFoundException(name);
        }
    }

    public void deleteStores() {
        String[] names = listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            new File(folder(), names[i] + ".rs").delete();
        }
    }

    /** A change is written by the store that made it, while it holds the file's lock. */
    public void saveChanges(RecordStoreImpl store) {
    }

    public int getSizeAvailable(RecordStoreImpl store) {
        return 1024 * 1024;
    }

    public void setRecordListener(ExtendedRecordListener listener) {
    }

    public void fireRecordStoreListener(int type, String name) {
    }

    interface Operation<T> {
        T on(RecordStoreImpl store) throws RecordStoreException;
    }

    /** An open record store: each of its operations works on the file's current content. */
    final class Shared extends RecordStore {
        private final File file;
        private final String name;

        Shared(File file, String name) {
            this.file = file;
            this.name = name;
        }

        /** Runs the operation on the store read from its locked file and writes the file when the store changed. */
        <T> T locked(Operation<T> operation) throws RecordStoreException {
            // a process holds one lock on a file at a time: its threads take turns
            synchronized (FileRecordStoreManager.class) {
                try (RandomAccessFile f = new RandomAccessFile(file, "rw"); FileLock lock = f.getChannel().lock()) {
                    byte[] content = new byte[(int) f.length()];
                    f.readFully(content);
                    RecordStoreImpl store = content.length == 0 ? new RecordStoreImpl(FileRecordStoreManager.this, name)
                            : new RecordStoreImpl(FileRecordStoreManager.this, new DataInputStream(new ByteArrayInputStream(content)));
                    store.setOpen(true);
                    int version = store.getVersion();
                    T result = operation.on(store);
                    if (content.length == 0 || store.getVersion() != version) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        store.write(new DataOutputStream(out));
                        f.seek(0);
                        f.write(out.toByteArray());
                        f.setLength(out.size());
                    }
                    return result;
                } catch (IOException e) {
                    throw new RecordStoreException(file + ": " + e);
                }
            }
        }

        public void closeRecordStore() {
        }

        public String getName() {
            return name;
        }

        public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
            return locked(s -> s.addRecord(data, offset, numBytes));
        }

        public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
            locked(s -> {
                s.setRecord(recordId, data, offset, numBytes);
                return null;
            });
        }

        public void deleteRecord(int recordId) throws RecordStoreException {
            locked(s -> {
                s.deleteRecord(recordId);
                return null;
            });
        }

        public byte[] getRecord(int recordId) throws RecordStoreException {
            return locked(s -> s.getRecord(recordId));
        }

        /** The records as they are now (the enumeration is not kept up to date). */
        public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
                throws RecordStoreNotOpenException {
            try {
                return locked(s -> s.enumerateRecords(filter, comparator, false));
            } catch (RecordStoreException e) {
                throw new RecordStoreNotOpenException(e.getMessage());
            }
        }
    }
}
