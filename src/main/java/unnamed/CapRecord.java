/*
 * Holds one jid's capability bit mask and the time it was written. Bit 0x100000 set marks the
 * record invalid, and a record built with no arguments starts with bit 4096 and timestamp 0.
 */
package unnamed;

public final class CapRecord {
    public long caps = 4096L;
    public long timestamp = 0L;

    // For on-device storage format
    public static ObjectSerializer serializer = new CapRecordSerializer();
    public static CdbValueCodec versionCodec = new VuCodec();

    public CapRecord() {
    }

    /**
     * Stamps the record with the current time.
     */
    public CapRecord(long caps) {
        this(caps, System.currentTimeMillis());
    }

    public CapRecord(long caps, long time) {
        this.caps = caps;
        this.timestamp = time;
    }

    public final boolean isValid() {
        // Bit 0x100000 marks the record as invalid
        return (this.caps & 0x100000L) == 0L;
    }

    public final boolean hasFlag(long flag) {
        return 4096L > 0L && (this.caps & 4096L) == 4096L;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("cap");
        sb.append(this.caps);
        return sb.toString();
    }
}
