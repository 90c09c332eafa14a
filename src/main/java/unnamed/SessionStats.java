/*
 * Counters and timestamps for a notification session, plus two bounded id lists that match ids
 * reported sent by onSent against ids reported received or acknowledged. An id seen on one side
 * removes its match from the other. Each list keeps at most 10 unmatched ids and drops the oldest
 * first. Every mutator is synchronized on the instance. toBytes and fromBytes handle only the
 * scalar fields, in one fixed order; the id lists are not persisted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stores notification session stats.
 */
public final class SessionStats {
    public String lastId;
    public long installTime;
    public long lastSentTime;
    public long disconnectTime;
    public long connectTime;
    /**
     * Raised by each onReceived and each matched onAcked, and lowered by trimOldest.
     */
    public int pendingCount;
    public int totalCount;
    public int retries;
    /**
     * Sends since NotifySession.onSessionStart last cleared it; reset does not clear it.
     */
    public int sinceLast;

    // received ids not yet matched by a sent id
    private Vector receivedIds = new Vector();

    // sent ids not yet matched by a received id
    private Vector sentIds = new Vector();

    /**
     * connectTime, disconnectTime, retries, sinceLast, foregroundCount and both id lists survive a
     * reset.
     */
    public synchronized void reset() {
        installTime = System.currentTimeMillis();
        lastSentTime = 0L;
        lastId = null;
        pendingCount = 0;
        totalCount = 0;
    }

    public synchronized void markConnected() {
        connectTime = System.currentTimeMillis();
    }

    public synchronized void disconnect() {
        disconnectTime = System.currentTimeMillis();
    }

    public synchronized void onReceived(String id) {
        // Counted even when the id matches a pending sent id and nothing is stored.
        pendingCount++;
        if (sentIds.contains(id)) {
            sentIds.removeElement(id);
            return;
        }

        receivedIds.addElement(id);
        // Example: the eleventh unmatched id evicts the first one stored.
        if (receivedIds.size() > RECEIVED_IDS) {
            receivedIds.removeElementAt(0);
        }
    }

    /**
     * An id with no pending sent match changes nothing.
     */
    public synchronized void onAcked(String id) {
        // clean up sent ids
        if (sentIds.contains(id)) {
            sentIds.removeElement(id);
            pendingCount++;
        }
    }

    public synchronized void trimOldest() {
        if (!receivedIds.isEmpty()) {
            AppUtils.log(-2946779885576662763L, new Object[]{new StringBuffer().append(receivedIds.elementAt(0)).toString()});
            receivedIds.removeElementAt(0);
            pendingCount--;
        }
    }

    public synchronized void onSent(String id) {
        totalCount ++;
        sinceLast++;
        lastId = id;
        lastSentTime = System.currentTimeMillis();

        if (receivedIds.contains(id)) {
            receivedIds.removeElement(id);
        }

        else {
            sentIds.addElement(id);
            if (sentIds.size() > SENT_IDS) {
                sentIds.removeElementAt(0);
            }
        }

        // Logs the unmatched received ids on every 25th send, at totals 25, 50 and so on.
        if ((totalCount % 25) == 0) {
            logIds();
        }

    }

    private synchronized void logIds() {
        if (receivedIds.isEmpty()) {
            AppUtils.log(-3978570109646083539L, new Object[0]);
        } else {
            for (int i = 0; i < receivedIds.size(); i++) {
                AppUtils.log(-7003792034578194336L, new Object[]{new StringBuffer().append((String)receivedIds.elementAt(i)).toString()});
            }
        }
    }

    /**
     * Layout: three longs, the last id string, three ints, one long, one int. fromBytes must read
     * in exactly this order.
     */
    public synchronized byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(installTime);
        dos.writeLong(connectTime);
        dos.writeLong(lastSentTime);
        AppUtils.writeString(lastId, dos);
        dos.writeInt(pendingCount);
        dos.writeInt(totalCount);
        dos.writeInt(retries);
        dos.writeLong(disconnectTime);
        dos.writeInt(foregroundCount);

        byte[] out = baos.toByteArray();
        baos.close();
        return out;
    }

    /**
     * Returns a fresh instance whose id lists are empty and whose sinceLast is 0.
     */
    public static SessionStats fromBytes(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        SessionStats stats = new SessionStats();
        stats.installTime = dis.readLong();
        stats.connectTime = dis.readLong();
        stats.lastSentTime = dis.readLong();
        stats.lastId = AppUtils.readString(dis);

        stats.pendingCount = dis.readInt();
        stats.totalCount = dis.readInt();
        stats.retries = dis.readInt();
        stats.disconnectTime = dis.readLong();
        stats.foregroundCount = dis.readInt();
        return stats;
    }

    public int foregroundCount;

    // how many unmatched received ids are kept
    private final static int RECEIVED_IDS = 10;
    // how many unmatched sent ids are kept
    private final static int SENT_IDS = 10;
    // how many misses are counted before the oldest received id is dropped
    public final static int MAX_RETRIES_STORE = 5;
}
