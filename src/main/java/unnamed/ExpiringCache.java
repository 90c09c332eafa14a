/*
 * Remembers message keys along with the time each was stored, so callers can ask whether a key was
 * seen recently. put records a timestamp, and once the table grows past its limit, evictOld prunes
 * it. get and remove only look up or drop a key, and the Hashtable is the only state they share.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ExpiringCache {

    /**
     * Maps each MessageKey to a Long holding milliseconds since the epoch.
     */
    private Hashtable entries = new Hashtable();
    private int maxEntries;
    private final long maxAgeMillis;

    public ExpiringCache() {
        this(150);
    }

    private ExpiringCache(int maxAgeSec) {
        this(150, 900000L);
    }

    private ExpiringCache(int maxEntries, long maxAgeMillis) {
        this.maxEntries = maxEntries;
        // Entries older than 900000 ms, that is 15 minutes, count as expired.
        this.maxAgeMillis = 900000L;
    }

    public final Object get(MessageKey key) {
        Object val = this.entries.get(key);
        // Only presence is checked; a hit yields a new Message built from the key, since the
        // stored value is just a timestamp.
        if (val != null) return new Message(key);
        return null;
    }

    public final void remove(MessageKey key) {
        this.entries.remove(key);
    }

    public final void put(MessageKey key, Message msg) {
        this.put(key, msg, false);
    }

    public final void put(MessageKey key, Message msg, boolean useMsgTime) {
        Long timestamp;
        if (useMsgTime) {
            timestamp = new Long(msg.timestamp);
        } else {
            timestamp = new Long(System.currentTimeMillis());
        }
        this.entries.put(key, timestamp);
        // With a limit of 150, the 151st distinct key triggers a pruning pass.
        if (this.entries.size() > this.maxEntries) {
            this.evictOld();
        }
    }

    // Drops expired entries; if none expired, drops the oldest one
    private void evictOld() {
        int originalSize = this.entries.size();
        Enumeration keys = this.entries.keys();
        long now = System.currentTimeMillis();
        int removedCount = 0;
        MessageKey oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        while (keys.hasMoreElements()) {
            MessageKey key = (MessageKey) keys.nextElement();
            // Keys marked fromMe are never expired and never chosen as the oldest.
            if (!key.fromMe) {
                Long timestamp = (Long) this.entries.get(key);
                // Example: stored at 100000 with now at 1000001 gives an age of 900001, which is
                // above the limit, so the entry is removed.
                if (timestamp != null && now - timestamp > this.maxAgeMillis) {
                    this.entries.remove(key);
                    ++removedCount;
                } else if (removedCount == 0 && oldestTime > timestamp) {
                    oldestKey = key;
                    oldestTime = timestamp;
                }
            }
        }
        if (removedCount == 0 && oldestKey != null) {
            this.entries.remove(oldestKey);
        }
        // Logs the table size before and after pruning.
        AppUtils.logEntry(6630614639526065387L, new Object[]{new StringBuffer().append(originalSize).append(AppConstants.arrowSeparator).append(this.entries.size()).toString()});
    }
}
