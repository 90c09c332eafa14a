package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes a message's new status (or the whole message) into its stored record, in place.
 */
final class StatusUpdateTask extends NetTask {

    public StatusUpdateTask(final MessagingService store, final Message message, boolean isForegroundTask, boolean preserveMainStatus,
                     DoneCallback doneCallback) {
        // This form always does a full write, keeps the stored extras and uses no offset cache.
        this(store, message, true, preserveMainStatus, true, null, doneCallback);
    }

    /**
     * @param message The Message to store on disk
     * @param fullWrite If true, the whole message is written, not only its header.
     * @param preserveMainStatus if true, the main status bits of the stored message
     * are merged into the new status.
     * @param preserveExtras if true, the extra fields of the stored message are kept.
     * @param altCache Optional cache to get offsets from, and set offsets into.
     */
    public StatusUpdateTask(final MessagingService store, final Message message, boolean fullWrite,
                     boolean preserveMainStatus, boolean preserveExtras, StoredReceiptStore altCache,
                     DoneCallback doneCallback) {
        super("update of " + message.key + " to status " + message.status, doneCallback);
		this.store = store;

        // A weak reference lets the message be collected while the task waits; the status is
        // copied back only if it still exists.
        this.ref = new WeakReference(message);
        // a copy of the message, that we're going to write when the task runs.
        this.info = MessageCodec.copyMessage(message, null, fullWrite);
        if (fullWrite) {
            this.info.timestamp = message.timestamp;
        }
        this.fullWrite = fullWrite;
        this.preserveMainStatus = preserveMainStatus;
        this.preserveExtras = preserveExtras;
        this.stateStore = altCache;
    }

    /** The message being written */
    private final Message info;
    
	private final MessagingService store;

    /** optional parameters */
    private final boolean preserveMainStatus, preserveExtras;

    /**
     * If true, the whole message is written, not only its header.
     **/
    private boolean fullWrite;

    /**
     * A weak reference to the original message, whose status is updated
     * after the write if it still exists.
     */
    private final WeakReference ref;

    private StoredReceiptStore stateStore;


    @Override
    public final boolean run() {

        boolean result = writeStatus(info);

        // copy the resulting status into the original message
        Message origMsg = (Message)ref.get();
        if (origMsg != null) {
            origMsg.status = info.status;
        }

        return result;
    }

    /** @param infoMsg The Message to store on disk */
    private boolean writeStatus(Message infoMsg) {

        FileConnection fc = null;
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        InputStream ins = null;
        LimitedInputStream lis = null;
        DataInputStream dis = null;

        long offset;
        boolean isEntry = false;
        boolean cacheHit = false;

        // The data-file offset is looked up first and the entry-file offset second; isEntry is set
        // only when the second lookup finds it.
        if ((offset = (stateStore != null) ? stateStore.getTimestamp(infoMsg.key.jid, infoMsg.key.id,
                false) : -1L) == -1L
                && (offset = (stateStore != null) ? stateStore.getTimestamp(infoMsg.key.jid, infoMsg.key.id,
                true) : -1L) >= 0) {
            // the offset was cached for the entry file
            isEntry = true;
        }
        if (offset >= 0) {
            cacheHit = true; // cache hit
        }

        // A cache miss falls back to a search of the data file, then of the entry file.
        if (offset == -1L) {
            // offset isn't known.
            offset = GetMessageTask.findOffset(infoMsg.key, -1L);
        }

        if (offset == -1L) {
            offset = GetMessageTask.locateOffset(infoMsg.key, -1L, true);
            // -1 or -2 means the message could not be found: any ack waiting on it is cancelled
            // and the task counts as done.
            if (offset == -1L || offset == -2L) {
                AppUtils.logEntry(-8177707281075011701L, new Object[]{infoMsg.key.toString()});
                if (callback instanceof AckTask) {
                    ((AckTask)callback).cancel(true);
                }
                return true;
            } else if (offset < 0) {
                return false;
            }
            isEntry = true;
        } else if (offset < 0) {
            // -2 means the message is gone, so it is treated as done; -3 is a failure.
            if (offset == -2L) {
                AppUtils.logEntry(4944240606941306452L, new Object[]{infoMsg.key.toString()});
                if (callback instanceof AckTask) {
                    ((AckTask)callback).cancel(true);
                }
                return true;
            } else if (offset == -3L) {
                return false;
            }
        }

        // Caches the offset that was just found so that the next update of this message skips the
        // search.
        if (!cacheHit && offset >= 0 && stateStore != null) {
            // cache the offset at which the message of this status will be found
            stateStore.putTimestamp(infoMsg.key.jid, infoMsg.key.id, offset, isEntry);
        }

        try {
            String path;
            if (isEntry) {
                path = FileCache.shadowName(infoMsg.key.jid);
            } else {
                path = FileCache.dataPathFor(infoMsg);
            }

            fc = AppUtils.openFileConnection(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                AppUtils.logEntry(-8155934181534842839L, new Object[]{"" + infoMsg.key, path});
                return false;
            }
            ins = fc.openInputStream();
            // Moves to the start of the stored record; the header read is then limited to 350
            // bytes.
            AppUtils.skipFully(ins, offset);
            lis = new LimitedInputStream(ins, 350);

            dis = new DataInputStream(lis);
            int version = dis.readInt();
            Message orig = MessageCodec.readMessageHeader(dis, version);
            // When nothing differs, the record is not rewritten and the task succeeds.
            if (!mergeInto(orig, infoMsg)) {
                AppUtils.logEntry(454111387226486541L, new Object[]
                        {"" + infoMsg.key, "" + infoMsg.status});
                return true;
            }
            // The record is first encoded in memory, then written over the stored one from the
            // same offset; no later bytes are moved.
            bos = new ByteArrayOutputStream(100);
            dos = new DataOutputStream(bos);
            if (!fullWrite) {
                MessageCodec.writeMessageHeader(infoMsg, version, dos);
            } else {
                MessageCodec.writeMessage(infoMsg, version, dos);
            }
            dos.flush();
            bos.flush();
            final byte[] bytes = bos.toByteArray();

            os = fc.openOutputStream(offset);
            os.write(bytes);

        } catch (Throwable e) {
            AppUtils.logEntry(-3235763050030639082L, new Object[]
                    {infoMsg.key.toString(), e.toString()});
            return false;
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(bos);
            AppUtils.closeOutput(os);
            AppUtils.closeInput(dis);
            AppUtils.closeInput(lis);
            AppUtils.closeInput(ins);
            AppUtils.closeConnection(fc);
        }

        return true;
    }

    /**
     * Merges the stored message into the new status payload, according to how this message is set to be handled.
     * @param stored The message inside the receipt storage. This is used as a base for merging.
     * @param infoMsg The message to write.
     * @return true if this message still has to be written,
     * otherwise false (if it's the same as the stored one).
     */
    private boolean mergeInto(Message stored, Message infoMsg) {

        // A status of -1 means the new status is unknown, so the stored one is kept.
        if (infoMsg.status == -1) {
            // unknown status: take the stored one
            infoMsg.status = stored.status;

        } else {
            int newStatus;
            if (preserveMainStatus) {
                if ((newStatus = mergeStatusBits(
                                infoMsg.status, stored.status))
                        != infoMsg.status) {
                    AppUtils.logEntry(-8504761071446071110L, new Object[]{
                        "" + infoMsg.key, "" + newStatus, "" + infoMsg.status});
                    infoMsg.status = newStatus;
                }
            }
        }

        // keep the stored payload unless the new one is present and passes the length check
        if (infoMsg.payload == null || !Checks.check(-8714608725857429776L,
                new Object[]{"" + infoMsg.key, "" + stored.status, "" + infoMsg.status},
                (stored.payload != null
                 && infoMsg.payload.length == stored.payload.length))
                ) {
            infoMsg.payload = stored.payload;
        }

        if (preserveExtras) {
            infoMsg.extra1 = stored.extra1;
            infoMsg.extra2 = stored.extra2;
            infoMsg.extra3 = stored.extra3;
            infoMsg.extra4 = stored.extra4;
        }
        // A write is needed for a full write, a changed status, or when the extras are not
        // preserved.
        if (fullWrite || infoMsg.status != stored.status || !preserveExtras) {
            return true;
        }
        return false;
    }

    /**
     * Takes the low four status bits of the stored status, unless the new ones rank higher.
     * @param status The new status code.
     * @param newStatus The status code of the message stored on disk.
     */
    private static int mergeStatusBits(int status, int newStatus) {

        final int mainStatus = status & 0xf;
        final int otherStatus = status & ~0xf;
        final int otherNewStatus = newStatus & 0xf;
        if (Log.compareLevels(mainStatus, otherNewStatus) <= 0) {
            return otherStatus | otherNewStatus;
        }
        return status;
    }
}
