/*
 * Layers a primary Cache over an optional fallback Cache, and the fallback also starts out as the
 * write target for records. Reads go to the primary first and ask the fallback only when the
 * primary's answer counts as a miss. Errors from the fallback are logged and the primary's answer
 * is kept. Deletions hit the fallback or write target first and the primary last, while most
 * stores go to the primary alone. Calling listPrimaryIds and then pause drops the fallback;
 * calling listFallbackIds and then setWritable drops the write target.
 */
package unnamed;

import java.io.IOException;

public final class CacheChain implements Cache
{
  private final Cache primary;
  /**
   * When null, every method here uses the primary alone; pause clears it once listPrimaryIds has
   * read from it.
   */
  private Cache fallback = null;
  /**
   * Set by listPrimaryIds when it lists the fallback's directories; pause checks it to decide
   * whether to drop the fallback.
   */
  private boolean fallbackRead = false;
  /**
   * Starts as the same cache as fallback, but getRecord, deleteRecord, flushWrites, setWritable
   * and listFallbackIds use this field instead, so records stay reachable after the fallback is
   * dropped.
   */
  private Cache writeTarget = null;
  private boolean writeTargetRead = false;

  public CacheChain(Cache primary, Cache fallback)
  {
    this.primary = primary;
    this.fallback = fallback;
    this.writeTarget = fallback;
  }

  /**
   * Clears both fallback and write target, so later reads and fallback-routed operations reach
   * only the primary.
   */
  public final void detachFallbacks(Cache fallback)
  {
    this.fallback = null;
    this.writeTarget = null;
  }

  public final void start()
  {
    primary.start();

    final Cache fb = fallback;
    if(fb != null)
      fb.start();
  }

  public final void resume()
  {
    primary.resume();

    final Cache fb = fallback;
    if(fb != null)
      fb.resume();
  }

  public final void pause()
  {
    primary.pause();

    final Cache fb = fallback;
    if(fb != null)
    {
      fb.pause();

      // The fallback is dropped only after listPrimaryIds has handed out its directories; a pause
      // before that listing keeps it attached.
      if(fallbackRead)
        fallback = null;
    }
  }

  public final void flushWrites()
  {
    primary.flushWrites();

    final Cache wt = writeTarget;
    if(wt != null)
      wt.flushWrites();
  }

  public final void setWritable(boolean writable)
  {
    primary.setWritable(writable);

    final Cache  wt = writeTarget;
    if(wt != null)
    {
      wt.setWritable(writable);

      // Mirrors pause: the write target is dropped only after listFallbackIds has listed it.
      if(writeTargetRead)
        writeTarget = null;
    }
  }

  /**
   * Only the primary is closed; the fallback and write target are not.
   */
  public final void close()
  {
    primary.close();
  }

  /**
   * hasEntry and validKey consult the primary only.
   */
  public final boolean hasEntry(String key, String suffix)
  {
    return primary.hasEntry(key, suffix);
  }

  public final String validKey(String key)
  {
    return primary.validKey(key);
  }

  public final String getText(String key)
  {
    String result = primary.getText(key);

    try
    {
      final Cache fb = fallback;
      // Only a null from the primary triggers the fallback lookup; an exception from the primary
      // itself is outside the try and propagates.
      if(result == null)
      {
        if(fb != null)
        {
          result = fallback.getText(key);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(-4050648659500413054L, new Object[]{t});
    }

    return result;
  }

  public final String findSuffix(String key)
  {
    String result = primary.findSuffix(key);

    try
    {
      final Cache fb = fallback;
      if(result == null)
      {
        if(fb != null)
        {
          result = fallback.findSuffix(key);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(3406728358157483751L, new Object[]{t});
    }

    return result;
  }

  /**
   * The fallback is cleared first and its failure is only logged, so the primary deletion at the
   * end still runs.
   */
  public final void deleteKey(String key)
  {
    try
    {
      final Cache fb = fallback;
      if(fb != null)
      {
        fallback.deleteKey(key);
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(3406728358157483751L, new Object[]{t});
    }

    primary.deleteKey(key);
  }

  /**
   * With a fallback attached it answers alone and the primary is not touched; isFreshByKey and
   * deleteAllKeys route the same way.
   */
  public final boolean isFreshWithSuffix(String[] located, String key, String value)
  {
    final Cache fb = fallback;
    if(fb != null)
    {
      return fb.isFreshWithSuffix(located, key, value);
    }

    return primary.isFreshWithSuffix(located, key, value);
  }

  public final boolean isFreshByKey(String[] located, String key)
  {
    final Cache fb = fallback;
    if(fb != null)
    {
      return fb.isFreshByKey(located, key);
    }

    return primary.isFreshByKey(located, key);
  }

  public final String getValue(String key)
  {
    String result = primary.getValue(key);

    try
    {
      final Cache fb = fallback;
      if(result == null)
      {
        if(fb != null)
        {
          result = fallback.getValue(key);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(7610610594371143602L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    return result;
  }

  public final Boolean getBoolean(String key, boolean freshness)
      throws SyncException
  {
    Boolean result = primary.getBoolean(key, freshness);

    try
    {
      final Cache fb = fallback;
      // Any answer other than TRUE, whether null or FALSE, is a miss, and the fallback's answer,
      // which may itself be null, replaces it.
      if(!Boolean.TRUE.equals(result))
      {
        if(fb != null)
        {
          result = fallback.getBoolean(key, freshness);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(3053984324541970137L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    return result;
  }

  public final long getLong(String key)
  {
    long result = primary.getLong(key);

    try
    {
      final Cache fb = fallback;
      // Zero or negative is a miss: primary 0 with fallback 42 returns 42, while primary 5 skips
      // the fallback.
      if(result <= 0)
      {
        if(fb != null)
        {
          result = fallback.getLong(key);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(-8111201838609822006L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    return result;
  }

  public final CacheEntry3 getEntry(String key)
  {
    CacheEntry3 result = primary.getEntry(key);

    try
    {
      final Cache fb = fallback;
      if(result == null || result.payload == null)
      {
        if(fb != null)
        {
          CacheEntry3 fbResult = fallback.getEntry(key);
          if(fbResult != null)
          {
            // The larger value survives the merge: a primary entry with value 50 and no payload
            // plus a fallback entry with value 30 returns the fallback's object with its value
            // raised to 50.
            if(result != null && result.value > fbResult.value)
            {
              fbResult.value = result.value;
            }
            result = fbResult;
          }
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(2952135590594175686L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    return result;
  }

  public final CachedRecord getRecord(String key) throws IOException
  {
    CachedRecord result = primary.getRecord(key);

    try
    {
      // Records fall back to the write target rather than the fallback field.
      final Cache wt = writeTarget;
      if(result == null)
      {
        if(wt != null)
        {
          result = writeTarget.getRecord(key);
        }
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(-8118420000726187028L, new Object[]{"" + key, t});
    }

    return result;
  }

  public final boolean deleteAllKeys(String[] located)
  {
    final Cache fb = fallback;
    if(fb != null)
    {
      return fb.deleteAllKeys(located);
    }

    return primary.deleteAllKeys(located);
  }

  /**
   * New entries go to the primary only; putLong and putRecord do the same.
   */
  public final boolean putEntry(String key, CacheEntry3 entry)
      throws SyncException
  {
    return primary.putEntry(key, entry);
  }

  public final boolean putWithCallback(String key, Callback2 callback, boolean freshness)
      throws SyncException
  {
    try
    {
      final Cache fb = fallback;
      if(fb != null)
      {
        // The entry merged from both caches by getEntry is combined with the callback and stored
        // in the primary via putEntry. When no prior entry exists anywhere, or any step throws,
        // the primary's own putWithCallback handles it.
        final CacheEntry3 old = getEntry(key);
        final CacheEntry3 entry = new CacheEntry3(callback, freshness, old);
        if(old != null)
          return primary.putEntry(key, entry);
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(2952135590594175686L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    return primary.putWithCallback(key, callback, freshness);
  }

  public final boolean putRange(String key, long from, long to, String value)
      throws SyncException
  {
    // With a fallback attached, the range is written to the fallback only and the primary is
    // untouched; a failure is logged and reported as false.
    final Cache  fb = fallback;
    if(fb != null)
    {
      try
      {
        return fallback.putRange(key, from, to, value);
      }
      catch(Throwable t)
      {
        AppUtils.logEntry(1132688636995773668L, new Object[]{"" + AppUtils.maskJid(key), t});
      }
      return false;
    }

    return primary.putRange(key, from, to, value);
  }

  public final boolean putLong(String key, long value)
  {
    return primary.putLong(key, value);
  }

  public final void removeKey(String key)
  {
    try
    {
      final Cache fb = fallback;
      if(fb != null)
      {
        fallback.removeKey(key);
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(412726203478451048L, new Object[]{"" + AppUtils.maskJid(key), t});
    }

    primary.removeKey(key);
  }

  public final void putRecord(CachedRecord cached) throws IOException
  {
    primary.putRecord(cached);
  }

  public final void deleteRecord(String key) throws IOException
  {
    try
    {
      final Cache wt = writeTarget;
      if(wt != null)
      {
        writeTarget.deleteRecord(key);
      }
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(7373892048152360390L, new Object[]{"" + key, t});
    }

    primary.deleteRecord(key);
  }

  /**
   * Always asks the fallback with legacy true, and setting fallbackRead first arms the next pause
   * to drop the fallback.
   */
  public final String[] listPrimaryIds(boolean legacy)
  {
    if(this.fallback != null)
    {
      fallbackRead = true;
      return this.fallback.listPrimaryIds(true);
    }

    return primary.listPrimaryIds(legacy);
  }

  /**
   * Same pattern as listPrimaryIds, but with the write target and the next setWritable.
   */
  public final String[] listFallbackIds(boolean legacy)
  {
    if(this.writeTarget != null)
    {
      writeTargetRead = true;
      return this.writeTarget.listFallbackIds(true);
    }

    return primary.listFallbackIds(legacy);
  }
}
