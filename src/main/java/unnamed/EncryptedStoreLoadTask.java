package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads a message with its cipher texts back from the store of encrypted
 * messages written by {@link PutEncryptedJob}. Each record there starts with
 * a flag that is set once the record was taken out.
 */
final class EncryptedStoreLoadTask extends NetTask {

    private final RemoteKey key;
    private final boolean incoming;
    private final boolean remove;

    /** The message read, or null. */
    public Message source;

    public EncryptedStoreLoadTask(RemoteKey key, boolean incoming) {
        this(key, incoming, false);
    }

    /**
     * @param remove if true, the record is marked as taken out
     */
    public EncryptedStoreLoadTask(RemoteKey key, boolean incoming, boolean remove) {
        super("load encrypted " + key, null);
        this.key = key;
        this.incoming = incoming;
        this.remove = remove;
    }

    public final boolean run() {
        String prefix = incoming ? "incoming_encrypted" : "outgoing_encrypted";
        String dataPath = AppConstants.privateDirectory + prefix + ".data_axl";
        String indexPath = AppConstants.privateDirectory + prefix + ".ndx_axl";
        MessageKey indexKey = PutEncryptedJob.withIndexSuffix(key.key, key.remoteName);

        FileConnection fc = null;
        DataInputStream din = null;
        InputStream in = null;
        OutputStream out = null;
        long offset = -1L;
        try {
            fc = AppUtils.openFileConnection(indexPath, Connector.READ);
            if (!fc.exists()) {
                return true;
            }
            long count = fc.fileSize() / 64;
            din = fc.openDataInputStream();
            // the newest record for the key is the one to use
            for (long i = 0; i < count; i++) {
                IndexRecord ir = IndexRecord.readRecord(din);
                if (ir.key.equals(indexKey.id) && ir.marked == indexKey.fromMe) {
                    offset = ir.offset;
                }
            }
            AppUtils.closeInput(din);
            din = null;
            AppUtils.closeConnection(fc);
            fc = null;
            if (offset < 0) {
                AppUtils.logEntry(-8843902371542915410L, new Object[]{String.valueOf(key)});
                return true;
            }

            fc = AppUtils.openFileConnection(dataPath, remove ? Connector.READ_WRITE : Connector.READ);
            if (!fc.exists()) {
                return true;
            }
            in = fc.openInputStream();
            AppUtils.skipFully(in, offset);
            din = new DataInputStream(in);
            if (din.readBoolean()) {
                AppUtils.logEntry(3110246713358719086L, new Object[]{String.valueOf(key)});
                return true;
            }
            Message m = MessageCodec.readFullMessage(din, true);
            if (m != null) {
                m.remoteName = key.remoteName;
            }
            source = m;
            AppUtils.closeInput(din);
            din = null;
            AppUtils.closeInput(in);
            in = null;

            if (remove && m != null) {
                // the rest of the file is written again after the flag, as
                // some connections cut a file where a write into it starts
                byte[] tail = new byte[(int) (fc.fileSize() - offset - 1)];
                in = fc.openInputStream();
                AppUtils.skipFully(in, offset + 1);
                if (AppUtils.readInto(in, tail) != tail.length) {
                    throw new EOFException();
                }
                AppUtils.closeInput(in);
                in = null;
                out = fc.openOutputStream(offset);
                out.write(1);
                out.write(tail);
                out.flush();
            }
            return true;
        } catch (Throwable e) {
            AppUtils.logEntry(5590811207429911644L, new Object[]{String.valueOf(key), String.valueOf(incoming), e.toString()});
            return false;
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeInput(din);
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }
}
