/*
 * Merges a set of incoming receipts into one stored outgoing message and rewrites that message's
 * header in the chat's data file. run finds the message's byte offset, first in the receipt cache
 * and then through GetMessageTask.locateOffset. It picks the shadow file when the offset came from
 * the read list, and the main data file otherwise. readCacheFile decodes the stored message at
 * that offset. applyResult then folds the stored counters and the receipt vectors in data into
 * item through resolve, and the re-encoded header is written back at the same offset. item, data
 * and the cache are shared across these steps, so they run in that order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DecrementRecipientCountTask extends NetTask {

    /** Cached indices snapshot for fast timestamp resolution. */
    private StoredReceiptStore _cache;

    /** The message focused by the current receipt operation. */
    private Message item;

    /** Receipt payload applied to the current update. */
    private MessageReceipts data;

    /** Create a receipt-update task for an outgoing message. */
    public DecrementRecipientCountTask(Message msg, StoredReceiptStore cache, MessageReceipts data, StoredReceiptTask listener) {
        super("decr recipient count task for jid: " + msg.key.jid, listener);
        this._cache = cache;
        this.item = msg;
        this.data = data;
    }

    /** Apply one receipt update. */
    public boolean run() {
        long timestamp; boolean isRead = false; boolean isSent = false;
        // With no cache both lookups yield -1. The first lookup passes false and the second passes
        // true, and a hit in the second one sets isRead.
        if ((timestamp = (_cache != null) ? _cache.getTimestamp(item.key.jid, item.key.id, false) : -1) == -1) {
            if ((timestamp = (_cache != null) ? _cache.getTimestamp(item.key.jid, item.key.id, true) : -1) >= 0) {
                isRead = true;
            }
        }
        // isSent only records whether the cache already held the offset, and it decides whether
        // the offset is written back to the cache below.
        isSent = (timestamp >= 0);

        // -1 means the cache had no offset, so the index is scanned with locateOffset, passing
        // false first.
        if (timestamp == -1) { // not found

            // index not found, find data offset by scanning from the real index
            timestamp = GetMessageTask.locateOffset(item.key, -1L, false);
        }

        // After a second scan with true: -1 or -2 end the task with true, any other negative value
        // returns false, and an offset of zero or more marks the message as coming from the read
        // list.
        if (timestamp == -1) {
            // keep trying in read list
            if ((timestamp = GetMessageTask.locateOffset(item.key, -1L, true)) == -1 || timestamp == -2) {
                return true; // no point in reading data file
            } else if (timestamp < 0) {
                return false;
            } else { // found in read list
                isRead = true;
            }
        } else if (timestamp < 0) {
            // A negative result from the first lookup: -2 is logged and treated as done, and -3
            // returns false.
            if (timestamp == -2) {
                AppUtils.logEntry(-7804892666536619592L, new Object[] {
                                      "" + item.key.toString()});
                return true;
            } else if (timestamp == -3) {
                return false;
            }
        }

        // A newly located offset is saved in the cache under the list it was found in, so the next
        // receipt for this message skips the scan. Offsets that came from the cache are not saved
        // again.
        if (!isSent && timestamp >= 0 && _cache != null) {
            _cache.putTimestamp(item.key.jid, item.key.id, timestamp, isRead);
        }

        // found message offset, open data file
        FileConnection data = null;
        String path;
        try {
            if (isRead) {
                path = FileCache.shadowName(item.key.jid);
            } else {
                path = FileCache.dataFilePath(item.key.jid);
            }

            // The connection is opened read-write because readCacheFile writes the merged header
            // back through it.
            data = AppUtils.openFileConnection(path, Connector.READ_WRITE);
            if (!data.exists()) {
                AppUtils.logEntry(-289921905908561747L, new Object[] {
                                      "" + item.key.jid, "" + path
                                  });
                return false;
            }

            readCacheFile(data, timestamp);
            AppUtils.closeConnection(data); data = null;
            return true;

        } catch (Throwable e) {
            // Unexpected errors are logged but still return true, the same value as a successful
            // update.
            AppUtils.logEntry(7421330617109858330L, new Object[] {
                                  "" + item.key.jid, "" + e
                              });
            return true;
        } finally {
            AppUtils.closeConnection(data);
        }
    }

    /** Re-read the stored message at the given offset and rewrite its header with the merged receipts. */
    private void readCacheFile(FileConnection data, long offset) {

        InputStream is = null;
        LimitedInputStream limitedis = null;
        DataInputStream dis = null;

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        OutputStream os = null;

        try {
            is = data.openInputStream();
            // skipFully positions the stream at the message's start offset inside the chosen file.
            AppUtils.skipFully(is, offset);
            limitedis = new LimitedInputStream(is, 350);
            dis = new DataInputStream(limitedis);

            int version;
            // Stored messages whose leading version int is below 18 are left untouched. Only newer
            // ones are decoded, merged and rewritten.
            if ((version = dis.readInt()) >= 18) {
                Message toApply = MessageCodec.readMessage(dis, version);
                applyResult(toApply);

                baos = new ByteArrayOutputStream(100);
                dos = new DataOutputStream(baos);
                // item's header, now carrying the merged receipts, is encoded with the stored
                // version into memory first, so the whole byte array is written with a single
                // call.
                MessageCodec.writeMessageHeader(item, version, dos);
                dos.flush();
                baos.flush();
                byte[] message = baos.toByteArray();

                // openOutputStream(offset) starts writing at the message's offset, overwriting the
                // old header bytes in place. Bytes past the new header's length stay as they were.
                os = data.openOutputStream(offset);
                os.write(message);
                // LATER: truncate the rest?
                AppUtils.closeOutput(dos); dos = null;
                AppUtils.closeOutput(baos); baos = null;
                AppUtils.closeOutput(os); os = null;
            }

            AppUtils.closeInput(dis); dis = null;
            AppUtils.closeInput(limitedis); limitedis = null;
            AppUtils.closeInput(is); is = null;

            return;

        } catch (IOException e) {
            // IOExceptions are logged here and not rethrown, so run still returns true after them.
            AppUtils.logEntry(-1842875829374892558L, new Object[] {
                                  "" + item.key.jid, "" + e
                              });
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(baos);
            AppUtils.closeOutput(os);
            AppUtils.closeInput(dis);
            AppUtils.closeInput(limitedis);
            AppUtils.closeInput(is);
        }
    }

    /** Apply receipt fields from a stored message to the current message. */
    private void applyResult(Message stored) {
        // LATER: how to deal with a message version mismatch?
        item.pendingDelivered = resolve(stored.pendingDelivered, stored.recipientCount, stored.status, data != null ? data.deliveredIds : null, data != null ? data.deliveredTimes : null, 1);
        // Each resolve call takes the stored pending count and recipient count, plus the matching
        // id and time vectors from data (null when data is null). Kind 1, 2 and 3 handle the
        // delivered, read and played sets. The first call passes the stored status; the later
        // calls pass item.status, which the earlier call may have changed.
        item.pendingRead = resolve(stored.pendingRead, stored.recipientCount, item.status, data != null ? data.readIds : null, data != null ? data.readTimes : null, 2);
        item.pendingPlayed = resolve(stored.pendingPlayed, stored.recipientCount, item.status, data != null ? data.playedIds : null, data != null ? data.playedTimes : null, 3);

        // Media info is copied from the stored message only when it is present, while extras are
        // always replaced, even with null.
        if (stored.mediaInfo != null) item.mediaInfo = stored.mediaInfo;
        item.extras = stored.extras;
    }

    /** Count entries of the current receipt set that are missing from the old one. */
    private static int countMissing(Vector old, Vector current) {
        // Counts entries of current that are absent from old. A null current gives 0 and a null
        // old counts every entry; for example, old [a,b] and current [b,c,d] give 2.
        int result = 0;
        if (current != null) {
            for (int i = 0; i < current.size(); i++) {
                if (old == null || !old.contains((String)current.elementAt(i))) {
                    result++;
                }
            }
        }
        return result;
    }

    /** Add delivered receipts that are not yet recorded. */
    private void addNames(MessageReceipts old, Vector names, Vector timestamps, int txtType) {
        // Names and timestamps are paired by index, so both vectors need the same length and
        // timestamps must hold Long values.
        for (int i = 0; i < names.size(); i++) {
            String s = (String)names.elementAt(i);
            Long l = (Long)timestamps.elementAt(i);

            // A name is added only when it is in neither the cached receipts nor data, and the
            // delivered vectors in data are created lazily on the first addition.
            if (old == null || old.deliveredIds == null || !old.deliveredIds.contains(s)) {
                if (data.deliveredIds == null || !data.deliveredIds.contains(s)) {
                    if (data.deliveredIds == null) data.deliveredIds = new Vector();
                    if (data.deliveredTimes == null) data.deliveredTimes = new Vector();

                    data.deliveredIds.addElement(s);
                    data.deliveredTimes.addElement(l);

                    // With a positive recipient count, the pending delivered count is recomputed
                    // after each addition, and reaching zero sets status 5.
                    if (txtType > 0) {
                        item.pendingDelivered = missingCount(old != null ? old.deliveredIds : null, data.deliveredIds, txtType);
                        if (item.pendingDelivered == 0) {
                            item.status = 5;
                        }
                    }
                }
            }
        }
    }

    /** Add read receipts that are not yet recorded. */
    private void addGroups(MessageReceipts old, Vector names, Vector timestamps, int txtType) {
        for (int i = 0; i < names.size(); i++) {
            String s = (String)names.elementAt(i);
            Long l = (Long)timestamps.elementAt(i);

            if (old == null || old.readIds == null || !old.readIds.contains(s)) {
                // As in addNames but for the read set: a new name is appended to readIds with its
                // time, and a pending read count of zero sets status 13.
                if (data.readIds == null || !data.readIds.contains(s)) {
                    if (data.readIds == null) data.readIds = new Vector();
                    if (data.readTimes == null) data.readTimes = new Vector();

                    data.readIds.addElement(s);
                    data.readTimes.addElement(l);

                    if (txtType > 0) {
                        item.pendingRead = missingCount(old != null ? old.readIds : null, data.readIds, txtType);
                        if (item.pendingRead == 0) {
                            item.status = 13;
                        }
                    }
                }
            }
        }
    }

    /** Return how many required recipients are still outstanding. */
    private int missingCount(Vector old, Vector current, int txtType) {
        // The result is txtType minus the recipients known so far: the size of current when old is
        // null, otherwise old's size plus the entries of current not in old. For example, txtType
        // 5, old [a,b] and current [b,c] give 5 - (2 + 1) = 2.
        int result = current != null ? current.size() : 0;
        if (old != null) {
            result = old.size() + countMissing(old, current);
        }

        return txtType - result;
    }

    /** Merge stored and current receipt sets for one receipt kind. */
    private int resolve(int original, int newType, int defaultB, Vector items, Vector when, int kind) {
        // Status and recipient count are reset from the passed values on every call, before any
        // early return.
        item.status = defaultB;
        item.recipientCount = newType;

        // The stored count comes back unchanged when there are no new receipts, or when it is 0
        // while the recipient count is not.
        if ((original == 0 && newType != 0) || items == null || items.isEmpty()) return original;

        MessageReceipts old = (_cache != null) ? _cache.getCached(item.key.jid, item.key.id) : null; // TODO: optimize this by returning index as well
        if (kind == 2) { addNames(old, items, when, newType);
        } else if (kind == 3) { addNames(old, items, when, newType);
            addGroups(old, items, when, newType); }

        // When both counts are zero, no recount happens and the stored count is returned
        // unchanged.
        if (!(original == 0 && newType == 0)) { // ok to proceed
            // The stored count is first reduced by the number of new receipts; for example, 7
            // pending with 3 new leaves 4.
            original -= items.size();

            // Below 5, a message with more than one recipient and a cached receipt set is
            // recounted with missingCount against the cached ids of this kind. A single-recipient
            // message drops straight to 0.
            if (original < 5) {
                if (newType > 1) {
                    Vector intended = null;
                    if (old != null) {
                        switch (kind) {
                        case 1: intended = old.deliveredIds; break;
                        case 2: intended = old.readIds; break;
                        case 3: intended = old.playedIds; break;
                        default: break;
                        }

                        original = missingCount(intended, items, newType);
                    }
                } else {
                    original = 0;
                }
            }

            // A pending count of zero moves the status to 5, 13 or 8 for the delivered, read or
            // played kind.
            if (original == 0) {
                switch (kind) {
                case 1: item.status = 5; break;
                case 2: item.status = 13; break;
                case 3: item.status = 8; break;
                }
            }

            return original;
        }
        return original;
    }
}
