package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExpiringCacheTest {

    static {
        PhoneTestSetup.install();   // the phone's folder properties, before AppPaths loads
    }

    private static Message at(MessageKey key, long time) {
        Message m = new Message(key);
        m.timestamp = time;
        return m;
    }

    @Test
    public void whenFullExpiredEntriesGoFirstElseTheOldestNotFromMe() {
        long now = System.currentTimeMillis();
        ExpiringCache cache = new ExpiringCache();
        MessageKey old1 = new MessageKey("a@s", false, "old1");
        MessageKey old2 = new MessageKey("b@s", false, "old2");
        MessageKey mine = new MessageKey("c@s", true, "mine");
        cache.put(old1, at(old1, now - 1000000L), true);      // older than 15 minutes
        cache.put(old2, at(old2, now - 2000000L), true);
        cache.put(mine, at(mine, now - 3000000L), true);     // own messages are never dropped
        for (int i = 0; i < 147; i++) {
            MessageKey k = new MessageKey("x@s", false, "n" + i);
            cache.put(k, at(k, now - 1000L * (i + 1)), true);
        }
        assertNotNull(cache.get(old1));                       // 150 entries: not full yet

        MessageKey next = new MessageKey("x@s", false, "next");
        cache.put(next, at(next, now), true);                 // 151: both expired ones go
        assertNull(cache.get(old1));
        assertNull(cache.get(old2));
        assertNotNull(cache.get(mine));
        assertNotNull(cache.get(next));

        MessageKey a = new MessageKey("x@s", false, "a");
        MessageKey b = new MessageKey("x@s", false, "b");
        cache.put(a, at(a, now), true);                       // 150
        cache.put(b, at(b, now), true);                       // 151, none expired: the oldest (n146) goes
        assertNull(cache.get(new MessageKey("x@s", false, "n146")));
        assertNotNull(cache.get(new MessageKey("x@s", false, "n145")));
        assertNotNull(cache.get(mine));
        assertNotNull(cache.get(b));
    }
}
