package unnamed;

import java.util.Hashtable;

/**
 * Media files held in memory, by path, and the bytes they take.
 */
public final class MediaCache {

    /** Bytes of the media held. */
    public long cacheBytes;

    private final Hashtable entries = new Hashtable();

    /** The number of media held. */
    public final int size() {
        return entries.size();
    }
}
