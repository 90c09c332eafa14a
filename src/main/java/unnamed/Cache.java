package unnamed;

import java.io.IOException;

/**
 * A store of contact entries (by jid), phone keys and cached records (by
 * uid). {@link FileCache2} keeps them in files; {@link CacheChain} reads
 * through a primary store to a fallback one.
 */
public interface Cache {
    public void start();

    public void resume();

    public void pause();

    public void flushWrites();

    public void setWritable(boolean writable);

    public void close();

    public boolean hasEntry(String key, String suffix);

    public String validKey(String key);

    public String getText(String key);

    public String findSuffix(String key);

    public void deleteKey(String key);

    public boolean isFreshWithSuffix(String[] located, String key, String value);

    public boolean isFreshByKey(String[] located, String key);

    public String getValue(String key);

    public Boolean getBoolean(String key, boolean freshness) throws SyncException;

    public long getLong(String key);

    public CacheEntry3 getEntry(String key);

    public CachedRecord getRecord(String key) throws IOException;

    public boolean deleteAllKeys(String[] located);

    public boolean putEntry(String key, CacheEntry3 entry) throws SyncException;

    public boolean putWithCallback(String key, Callback2 callback, boolean freshness) throws SyncException;

    public boolean putRange(String key, long from, long to, String value) throws SyncException;

    public boolean putLong(String key, long value);

    public void removeKey(String key);

    public void putRecord(CachedRecord cached) throws IOException;

    public void deleteRecord(String key) throws IOException;

    public String[] listPrimaryIds(boolean legacy);

    public String[] listFallbackIds(boolean legacy);
}
