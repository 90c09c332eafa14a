/*
 * Contract RecordStore uses to serialize records and to find them by id, by name or by timestamp.
 */
package unnamed;

public interface Record {

    public abstract byte[] toBytes();

    public abstract int getId();

    public abstract String getIdString();

    public abstract long getTimestamp();
}
