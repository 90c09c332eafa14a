/*
 * Serializes a CacheEntry3 for FileCache2's file access in one of three modes chosen by the
 * constructor: applying a callback with a flag, applying a range, or only rewriting the flag.
 * readFrom keeps the entry it decoded. writeTo builds its output on that kept entry, which is null
 * when nothing was read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class EntryCodec implements StreamSerializer
{
  private boolean hasCallback = false;
  private Callback2 callback;
  private boolean flag;

  private boolean hasRange = false;
  private long start;
  private long end;
  private String rangeValue;

  private CacheEntry3 entry = null;

  public EntryCodec(Callback2 callback, boolean flag)
  {
    this.hasCallback = true;
    this.callback = callback;
    this.flag = flag;
  }

  public EntryCodec(long start, long end, String rangeValue)
  {
    this.hasRange = true;
    this.start = start;
    this.end = end;
    this.rangeValue = rangeValue;
  }

  public EntryCodec(boolean flag)
  {
    this.flag = flag;
  }

  static CacheEntry3 entryOf(EntryCodec checker)
  {
    return checker.entry;
  }

  public Object readFrom(DataInputStream input) throws IOException
  {
    entry = CacheEntry3.readFrom(input);
    if(hasCallback)
    {
      final CacheEntry3 next = new CacheEntry3(callback, flag, entry);
      // Returning null when the callback leaves the entry unchanged makes accessFile return
      // without rewriting the file.
      if(entry.equals(next))
      {
        return null;
      }
    }

    return entry;
  }

  public void writeTo(Object value, DataOutputStream output) throws IOException
  {
    CacheEntry3 target;
    if(hasCallback)
    {
      target = new CacheEntry3(callback, flag, entry);
    }
    else if(hasRange)
    {
      target = new CacheEntry3(start, end, rangeValue, entry);
    }
    else
    {
      // With no entry read, nothing is written, and accessFile then deletes an existing file.
      if(this.entry == null)
      {
        return;
      }
      target = this.entry;
      this.entry.flag = flag;
    }
    target.writeTo(output);
  }
}
