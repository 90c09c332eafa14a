/*
 * Pairs a cached session record with its stored byte length, which size() reports.
 */
package unnamed;

public final class CacheEntry implements Sizeable {
    SessionRecord blob;
    int byteSize;

    public CacheEntry(SessionRecord blob, int byteSize) {
        this.blob = blob;
        this.byteSize = byteSize;
    }

    public final int size() {
        return this.byteSize;
    }
}
