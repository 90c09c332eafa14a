/*
 * Stores cache entries as individual files under a private cache directory through Java ME
 * FileConnection. Entries keyed by name live in one directory, key_suffix marker files in another,
 * and records in a third. accessFile is the single read-modify-write path: it opens the file,
 * optionally decodes it through a StreamSerializer, re-encodes, and then rewrites or deletes the
 * file. ioOperation and readOrWriteFile wrap it to turn failures into booleans, nulls or a
 * SyncException. The listing and freshness methods delete files and directories, and the lifecycle
 * calls other than close do nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileCache2 implements Cache
{
  public static String getRootDir()
  {
    return new StringBuffer().append(AppConstants.privateDirectory).append("cache/").toString();
  }

  private static String getPhoneDir()
  {
    return new StringBuffer().append(getRootDir()).append("byPhone2/").toString();
  }

  private static String getJidDir()
  {
    return new StringBuffer().append(getRootDir()).append("byJid3/").toString();
  }

  private static String getUidDir()
  {
    return new StringBuffer().append(getRootDir()).append("allCIDByUID/").toString();
  }

  public static boolean hasUidDir() throws IOException
  {
    return AppUtils.fileExists(getUidDir());
  }

  public static boolean hasIndexDirs() throws IOException
  {
    return AppUtils.fileExists(getJidDir()) && AppUtils.fileExists(getPhoneDir());
  }

  /**
   * Ensures the root and the three index directories through AppUtils.ensureFileOrDir.
   */
  public void close()
  {
    AppUtils.ensureFileOrDir(getRootDir());
    AppUtils.ensureFileOrDir(getPhoneDir());
    AppUtils.ensureFileOrDir(getJidDir());
    AppUtils.ensureFileOrDir(getUidDir());
  }

  public void start()
  {
  }

  public void resume()
  {
  }

  public void pause()
  {
  }

  public void flushWrites()
  {
  }

  public void setWritable(boolean writable)
  {
  }

  /**
   * cmd uses Connector mode values. READ (1) only decodes and returns; WRITE (2) skips reading and
   * only encodes the given value; READ_WRITE (3) decodes and then re-encodes through the same
   * serializer. The return value is the decoded object, or null when nothing was read.
   */
  private static Object accessFile(String key, Object value, int cmd, StreamSerializer serializer)
      throws IOException, OutOfSpaceException
  {
    FileConnection fc = null;

    InputStream in = null;
    LimitedInputStream lin = null;
    DataInputStream di = null;

    OutputStream out = null;
    DataOutputStream output = null;
    try
    {
      final int realFileType = ((cmd == 2) ? Connector.READ_WRITE : cmd);
      try
      {
        fc = AppUtils.openFileConnection(key, realFileType);
      }
      catch(IllegalArgumentException ex)
      {
        AppUtils.logEntry(-7516894171973738105L, new Object[]{"" + key, ex});
        // A path the connector rejects counts as a miss and returns null.
        Checks.logFailure(-3874748215278704846L, new Object[]{"" + key}, (cmd == 1));
        return null;
      }

      // FileConnection.fileSize gives -1 for a missing file; the write step below uses that to
      // choose between create and delete.
      final long length = fc.fileSize();

      Object result = null;

      if(cmd != 2)
      {
        if(length > 0)
        {
          // At most 1024 bytes are read: a 300-byte file gives a limit of 300, and a 5000-byte
          // file gives 1024.
          int bufferSize = Math.min((int) length, 1024);
          boolean processFailed = true;

          in = fc.openInputStream();
          lin = new LimitedInputStream(in, bufferSize);
          di = new DataInputStream(lin);
          try
          {
            result = serializer.readFrom(di);
            processFailed = false;
          }
          catch(IOException ioe)
          {
            // IOExceptions go to the outer handler; any other decoding failure is logged and the
            // write step still runs, with a null result.
            throw ioe;
          }
          catch(Throwable ex)
          {
            Checks.logFailure(1988014315808212702L, new Object[]{"" + key, "" + ex}, ex);
          }
          di.close();
          lin.close();
          in.close();
          // The serializer reports an unchanged entry by returning null
          if(!processFailed && result == null)
          {
            return null;
          }
        }

        // Pure reads return here, so a missing or empty file yields null.
        if(cmd == 1)
        {
          return result;
        }
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      output = new DataOutputStream(bos);

      if(serializer != null)
        serializer.writeTo(value, output);

      output.flush();
      output.close();
      output = null;

      byte[] serialized = bos.toByteArray();
      bos.close();

      // Non-empty output replaces the file from offset 0 after truncating it to the new length,
      // creating it if missing. Empty output deletes an existing file, which is how a serializer
      // that writes nothing removes the entry.
      if(serialized.length > 0)
      {
        if(length == -1)
          fc.create();
        fc.truncate(serialized.length);

        out = fc.openOutputStream(0);
        out.write(serialized);
        out.flush();
        out.close();
        out = null;
      }
      else
      {
        if(length != -1)
        {
          fc.delete();
        }
      }

      AppUtils.closeConnection(fc);
      fc = null;

      return result;
    }
    catch(IOException ioe)
    {
      // An I/O failure with under 100000 bytes free becomes OutOfSpaceException, which ioOperation
      // turns into a SyncException; other I/O failures propagate unchanged.
      if(fc != null && fc.availableSize() < 100000)
      {
        AppUtils.logEntry(2056792714137353696L, new Object[]{new StringBuffer().append(fc.availableSize()).toString()});
        throw new OutOfSpaceException();
      }

      throw ioe;
    }
    finally
    {
      AppUtils.closeOutput(output);
      AppUtils.closeOutput(out);

      AppUtils.closeInput(di);
      AppUtils.closeInput(lin);
      AppUtils.closeInput(in);

      AppUtils.closeConnection(fc);
    }
  }

  public String[] listPrimaryIds(boolean legacy)
  {
    // Four slots in a fixed order that isFreshWithSuffix reads by position; the two legacy index
    // directories are included only when legacy is true.
    String[] located = {
      new StringBuffer().append(getRootDir()).append("byJid2/").toString(),
      ((legacy) ? getPhoneDir() : null),
      ((legacy) ? getJidDir() : null),
      new StringBuffer().append(getRootDir()).append("tempDetails3/").toString()};

    clearMissing(located);

    return located;
  }

  public String[] listFallbackIds(boolean legacy)
  {
    // One slot, holding the record directory only when legacy is true and it exists.
    String[] fc = {((legacy) ? getUidDir() : null)};

    clearMissing(fc);

    return fc;
  }

  /**
   * A path whose existence check throws is treated as missing and nulled.
   */
  private static void clearMissing(String[] located)
  {
    for(int i = 0; i < located.length; ++i)
    {
      if(located[i] != null)
      {
        boolean detailExists = false;
        try
        {
          detailExists = AppUtils.fileExists(located[i]);
        }
        catch(Throwable t)
        {
          AppUtils.logEntry(3313062996102043056L, new Object[]{t});
        }
        if(detailExists)
        {
          AppUtils.logEntry(-9188858499153904297L, new Object[]{"" + located[i]});
        }
        else
        {
          located[i] = null;
        }
      }
    }
  }

  /**
   * Deletes the key's file in each listed directory, naming it by slot: slots 0 and 2 use the key,
   * slot 1 uses value_key, and slot 3 uses the value. For key "k" and value "v", slot 1 removes
   * "v_k". Every slot is tried, and the result is false if any delete fails; a null array counts
   * as success.
   */
  public boolean isFreshWithSuffix(String[] located, String key, String value)
  {
    if(located == null)
    {
      return true;
    }

    boolean result = true;

    if(located.length > 0 && located[0] != null)
    {
      if(AppUtils.deleteFile(new StringBuffer().append(located[0]).append(key).toString()) == false)
      {
        result = false;
      }
    }
    if(located.length > 1 && located[1] != null)
    {
      if(AppUtils.deleteFile(new StringBuffer().append(located[1]).append(value).append('_').append(key).toString()) == false)
      {
        result = false;
      }
    }
    if(located.length > 2 && located[2] != null)
    {
      if(AppUtils.deleteFile(new StringBuffer().append(located[2]).append(key).toString()) == false)
      {
        result = false;
      }
    }
    if(located.length > 3 && located[3] != null)
    {
      if(AppUtils.deleteFile(new StringBuffer().append(located[3]).append(value).toString()) == false)
      {
        result = false;
      }
    }

    return result;
  }

  /**
   * Deletes each listed directory through AppUtils.deleteDirectory, continuing past failures and
   * returning false if any failed.
   */
  public boolean deleteAllKeys(String[] located)
  {
    if(located == null)
    {
      return true;
    }

    boolean result = true;

    for(int i = 0; i < located.length; ++i)
    {
      final String dir = located[i];
      if(dir != null)
      {
        if(AppUtils.deleteDirectory(dir, true))
        {
          AppUtils.logEntry(4948161123270163798L, new Object[]{"" + located[i]});
        }
        else
        {
          AppUtils.logEntry(1508959983783359785L, new Object[]{"" + located[i]});
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Like isFreshWithSuffix, but only slot 0, named by the key.
   */
  public boolean isFreshByKey(String[] located, String key)
  {
    if(located == null)
    {
      return true;
    }

    boolean result = true;

    if(located.length > 0 && located[0] != null)
    {
      if(AppUtils.deleteFile(new StringBuffer().append(located[0]).append(key).toString()) == false)
      {
        result = false;
      }
    }

    return result;
  }

  /**
   * Write-only: the entry is encoded without reading the old file.
   */
  public boolean putEntry(String key, CacheEntry3 value)
      throws SyncException
  {
    return ioOperation(new StringBuffer().append(getJidDir()).append(key).toString(), value, 2, null, CacheEntry3.serializer);
  }

  public boolean putWithCallback(String key, Callback2 callback, boolean freshness)
      throws SyncException
  {
    // Read-modify-write through a callback codec; the file is left alone when the codec finds the
    // result equal to the stored entry.
    return ioOperation(new StringBuffer().append(getJidDir()).append(key).toString(), null, 3, null, new EntryCodec(callback, freshness));
  }

  public CacheEntry3 getEntry(String key)
  {
    return (CacheEntry3) readOrWriteFile(new StringBuffer().append(getJidDir()).append(key).toString(), null, 1, CacheEntry3.serializer);
  }

  /**
   * Reads the entry and rewrites it with the given flag in one pass. Returns null when the file
   * operation fails, TRUE when the stored entry has a payload, and FALSE otherwise, including for
   * a missing file.
   */
  public Boolean getBoolean(String key, boolean freshness)
      throws SyncException
  {
    String path = new StringBuffer().append(getJidDir()).append(key).toString();
    EntryCodec checker = new EntryCodec(freshness);

    if(!ioOperation(path, null, 3, null, checker))
      return null;
    else
      return (EntryCodec.entryOf(checker) != null && EntryCodec.entryOf(checker).payload != null) ? Boolean.TRUE : Boolean.FALSE;
  }

  public long getLong(String key)
  {
    // A missing entry reads as 0, which CacheChain.getLong treats as a miss.
    CacheEntry3 entry = getEntry(key);
    if(entry == null)
      return 0;
    else
      return entry.value;
  }

  public boolean putRange(String key, long start, long end, String value)
      throws SyncException
  {
    return ioOperation(new StringBuffer().append(getJidDir()).append(key).toString(), null, 3, null, new EntryCodec(start, end, value));
  }

  /**
   * With at least 4 bytes on file, only the value is overwritten in place, starting at byte offset
   * 4. A shorter or missing file is replaced by a fresh range entry with start arrivalTime, end 0
   * and no value. Failures are logged and return false.
   */
  public boolean putLong(String jid, long arrivalTime)
  {
    String path = new StringBuffer().append(getJidDir()).append(jid).toString();
    FileConnection fc = null;

    OutputStream out = null;
    DataOutputStream dout = null;

    try
    {
      fc = AppUtils.openFileConnection(path, Connector.READ_WRITE);
      long size = fc.fileSize();
      if(size < 4)
      {
        AppUtils.logEntry(8674084415361417866L, new Object[]{"" + AppUtils.maskJid(jid), new StringBuffer().append(size).toString()});
        if(size == -1)
          fc.create();
        else
          fc.truncate(0);
        out = fc.openOutputStream();
        dout = new DataOutputStream(out);
        EntryCodec codec = new EntryCodec(arrivalTime, 0, null);
        codec.writeTo(null, dout);
      }
      else
      {
        out = fc.openOutputStream(4);
        dout = new DataOutputStream(out);
        CacheEntry3.writeValue(arrivalTime, dout);
      }

      dout.flush();
      out.flush();

      return true;
    }
    catch(Throwable t)
    {
      AppUtils.logEntry(3293326611615273799L, new Object[]{"" + path, t});
      return false;
    }
    finally
    {
      AppUtils.closeOutput(dout);
      AppUtils.closeOutput(out);

      AppUtils.closeConnection(fc);
    }
  }

  /**
   * Rejects keys containing '*', then returns AppUtils.ensureFile's result for the phone-index
   * file named key_suffix.
   */
  public boolean hasEntry(String key, String suffix)
  {
    key = validKey(key);
    if(key == null)
      return false;

    final String pk = getPhoneDir();
    final String file = new StringBuffer().append(key).append('_').append('*').toString();
    final String searchedPath = new StringBuffer().append(key).append('_').append(suffix).toString();
    return AppUtils.ensureFile(new StringBuffer().append(pk).append(searchedPath).toString());
  }

  public String getText(String key)
  {
    try
    {
      if(false)
        throw (IOException) null;
      // Returns the same suffix as findSuffix.
      return findSuffix(key);
    }
    catch(IOException e)
    {
      AppUtils.logEntry(4224205011231646561L, new Object[]{e});
      return null;
    }
  }

  public void deleteKey(String key)
  {
    key = validKey(key);
    if(key == null)
      return;

    // Removes every key_* file in the phone index; validKey has already refused keys that contain
    // '*' themselves.
    AppUtils.deleteMatchingFiles(getPhoneDir(),
        new StringBuffer().append(key).append('_').append('*').toString());
  }

  public String findSuffix(String key)
  {
    key = validKey(key);
    if(key == null)
    {
      return null;
    }

    final String pk = getPhoneDir();
    final String file = new StringBuffer().append(key).append('_').append('*').toString();
    final String searchedPath = file;
    final String filename = AppUtils.findFirstFile(pk, searchedPath);
    if(filename == null)
      return null;

    // The pattern length minus one is the index just after the underscore: for key "123" the
    // pattern "123_*" has length 5, so a file "123_abc" yields "abc".
    final String value = filename.substring(searchedPath.length() - 1);
    return AppUtils.internString(value);
  }

  public String getValue(String phone)
  {
    final String path = new StringBuffer().append(getJidDir()).append(phone).toString();
    return (String) readOrWriteFile(path, null, 1, CacheEntry3.stringSerializer);
  }

  public void removeKey(String phone)
  {
    final String path = new StringBuffer().append(getJidDir()).append(phone).toString();
    AppUtils.deleteFile(path);
  }

  /**
   * Null for a null key or any key with '*', the wildcard used in the phone-index patterns.
   */
  public String validKey(String key)
  {
    if(key == null)
      return null;

    int i = key.indexOf('*');
    if(i != -1)
    {
      return null;
    }

    return key;
  }

  public void putRecord(CachedRecord cached) throws IOException
  {
    try
    {
      // Record files are named by the record's key in the record directory and written without
      // reading.
      accessFile(new StringBuffer().append(getUidDir()).append(cached.key).toString(), cached, 2, CachedRecord.serializer);
    }
    catch(Throwable t)
    {
      // sneakyThrow never returns; the throw keyword satisfies the compiler, and whatever
      // accessFile threw reaches the caller unchanged.
      throw sneakyThrow(t);
    }
  }

  public CachedRecord getRecord(String key) throws IOException
  {
    try
    {
      return (CachedRecord) accessFile(new StringBuffer().append(getUidDir()).append(key).toString(), null, 1, CachedRecord.serializer);
    }
    catch(Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  public void deleteRecord(String key) throws IOException
  {
    try
    {
      // A null serializer writes nothing, so accessFile deletes the record file if present.
      accessFile(new StringBuffer().append(getUidDir()).append(key).toString(), null, 2, null);
    }
    catch(Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns true when accessFile completes and copies its result into readContext[0] when that
   * array is given. Out-of-space becomes a SyncException with code 1. Other failures are logged
   * and return false, with write modes (bit 2 set) logged apart from reads.
   */
  private static boolean ioOperation(String key, Object value, int fileType, Object[] readContext, StreamSerializer ess)
      throws SyncException
  {
    try
    {
      final Object result = accessFile(key, value, fileType, ess);
      if(readContext != null && readContext.length != 0)
      {
        readContext[0] = result;
      }
      return true;
    }
    catch(OutOfSpaceException ex)
    {
        throw new SyncException((byte) 1, "");
    }
    catch(IOException e)
    {
      if((fileType & 2) != 0)
        AppUtils.logEntry(3028547445889421247L, new Object[]{"" + key, e});
      else
        AppUtils.logEntry(7656247253330789173L, new Object[]{"" + key, e});
    }
    catch(Throwable e)
    {
      if((fileType & 2) != 0)
        Checks.logFailure(-4583505666042903206L, new Object[]{"" + key, "" + e}, e);
      else
        Checks.logFailure(-7743730854284216916L, new Object[]{"" + key, "" + e}, e);
    }

    return false;
  }

  /**
   * Always does a plain Connector.READ; the result slot stays null on any failure, so callers get
   * null for missing, unreadable or failing files.
   */
  private static Object readOrWriteFile(String key, Object value, int fileType, StreamSerializer ess)
  {
    try
    {
      final Object[] oa = new Object[1];
      ioOperation(key, null, Connector.READ, oa, ess);
      return oa[0];
    }
    catch(SyncException t)
    {
      AppUtils.logEntry(8840451582412462995L, new Object[]{t});
    }
    return null;
  }

  // Rethrows any throwable, including checked ones, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
