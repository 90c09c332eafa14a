package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads one message of a chat. The offset of its record in the chat's data
 * file is taken from the index file (or given by the caller).
 */
final class GetMessageTask extends NetTask {

    /** The message was not found in the index. */
    public static final long NOT_FOUND = -1L;
    /** The chat has no such files. */
    public static final long NO_FILE = -2L;
    /** The files could not be read. */
    public static final long READ_ERROR = -3L;

    private final MessageKey key;
    private final long offset;

    /** The message read, or null. */
    public Message message;

    public GetMessageTask(MessageKey key, long offset) {
        super("get message " + key, null);
        this.key = key;
        this.offset = offset;
    }

    public final boolean run() {
        message = loadMessage(key, offset);
        return true;
    }

    /**
     * @param offset the offset of the record in the data file, or -1 to look it up
     * @return the message, from the data file or else from the shadow file, or null
     */
    public static Message loadMessage(MessageKey key, long offset) {
        if (offset < 0) {
            offset = findOffset(key, -1L);
        }
        if (offset >= 0) {
            Message m = readMessageAt(FileCache.dataFilePath(key.jid), offset, key);
            if (m != null) {
                return m;
            }
        }
        if ((offset = locateOffset(key, -1L, true)) >= 0) {
            return readMessageAt(FileCache.shadowName(key.jid), offset, key);
        }
        return null;
    }

    /** The offset of the message's record in the chat's data file. */
    public static long findOffset(MessageKey key, long hint) {
        return locateOffset(key, hint, false);
    }

    /**
     * Looks the message up in the index of the chat's data file, or of its
     * shadow file; the newest records are looked at first.
     *
     * @param hint a known offset, returned as it is if not negative
     * @return the offset, or NOT_FOUND, NO_FILE or READ_ERROR
     */
    public static long locateOffset(MessageKey key, long hint, boolean shadow) {
        if (hint >= 0) {
            return hint;
        }
        if (!shadow) {
            HistoryFileReader reader = new HistoryFileReader(key.jid, 1);
            try {
                if (!reader.hasMoreElements()) {
                    return NO_FILE;
                }
                while (reader.hasMoreElements()) {
                    IndexRecord ir;
                    if ((ir = reader.readEntry()) == null) {
                        return READ_ERROR;
                    }
                    if (ir.key.equals(key.id) && ir.marked == key.fromMe) {
                        return ir.offset;
                    }
                }
                return NOT_FOUND;
            } finally {
                reader.close();
            }
        }

        FileConnection fc = null;
        DataInputStream in = null;
        try {
            fc = AppUtils.openFileConnection(FileCache.shadowIndexName(key.jid), Connector.READ);
            if (!fc.exists()) {
                return NO_FILE;
            }
            long count = fc.fileSize() / 64;
            in = fc.openDataInputStream();
            long found = NOT_FOUND;
            // the last record for the key is the valid one
            for (long i = 0; i < count; i++) {
                IndexRecord ir = IndexRecord.readRecord(in);
                if (ir.key.equals(key.id) && ir.marked == key.fromMe) {
                    found = ir.offset;
                }
            }
            return found;
        } catch (Throwable e) {
            AppUtils.logEntry(-6931530184237409519L, new Object[]{String.valueOf(key), e.toString()});
            return READ_ERROR;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }

    /** Reads the record at the offset; null if it is not the message of the key. */
    static Message readMessageAt(String path, long offset, MessageKey key) {
        FileConnection fc = null;
        InputStream in = null;
        DataInputStream din = null;
        try {
            fc = AppUtils.openFileConnection(path, Connector.READ);
            if (!fc.exists()) {
                return null;
            }
            in = fc.openInputStream();
            AppUtils.skipFully(in, offset);
            din = new DataInputStream(in);
            Message m = MessageCodec.readFullMessage(din, false);
            if (m == null || (key != null && !m.key.equals(key))) {
                AppUtils.logEntry(2561749907012785583L, new Object[]{String.valueOf(key), String.valueOf(offset)});
                return null;
            }
            return m;
        } catch (Throwable e) {
            AppUtils.logEntry(-4126417702093317412L, new Object[]{String.valueOf(key), String.valueOf(offset), e.toString()});
            return null;
        } finally {
            AppUtils.closeInput(din);
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }
}
