package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LruCacheTest {

    private static final class Blob implements Sizeable {
        private final int size;
        Blob(int size) { this.size = size; }
        public int size() { return size; }
    }

    @Test
    public void evictsLeastRecentlyUsedUntilTheNewValueFits() {
        LruCache cache = new LruCache(10);
        cache.put("a", new Blob(4));
        cache.put("b", new Blob(4));
        assertNotNull(cache.get("a"));          // "b" is now the eldest
        cache.put("c", new Blob(4));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(8, cache.size());
    }

    @Test
    public void aValueHeavierThanTheCacheIsNotKept() {
        LruCache cache = new LruCache(5);
        cache.put("a", new Blob(2));
        cache.put("big", new Blob(9));
        assertNull(cache.get("big"));
        assertEquals(0, cache.size());
    }

    @Test
    public void anUpdateHeavierThanTheCacheDropsTheKey() {
        LruCache cache = new LruCache(10);
        cache.put("a", new Blob(4));
        cache.put("b", new Blob(4));
        cache.put("a", new Blob(12));
        assertNull(cache.get("a"));
        assertEquals(0, cache.size());
    }

    @Test
    public void removeGivesBackTheWeight() {
        LruCache cache = new LruCache(5);
        cache.put("a", new Blob(3));
        cache.remove("a");
        assertEquals(0, cache.size());
        assertEquals(0, cache.getOrderSize());
    }
}
